/*
 * Robolectric tests that open the app on HomeView, press home_button_4 and follow it into either
 * the shop homepage list or the menu list, served by a local BackendServer that records every
 * request. The settings reply picks the screen: with MainMenuType swapped from 12 to 2 the button
 * opens ShopHPListView, and with the sample settings it opens MenuListView. Each test checks the
 * texts shown and the parameters of the last recorded request, then taps a row and compares the
 * URL the MMWebView loaded with one built from the server's getUrl.
 */
package com.ralvotro.creatore.shop;

import static com.ralvotro.creatore.TestBackend.currentScreen;
import static com.ralvotro.creatore.TestBackend.idleUntil;
import static com.ralvotro.creatore.shop.ShopTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.MenuListView;
import com.ralvotro.creatore.fragments.ShopHPListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.BackendServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 13 and 14: the shop homepage list and the menu list with its menu pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ShopPagesAndMenuTest {
	/**
	 * Started fresh for each test; lastRequest reads the parameters the app sent, and getUrl
	 * supplies the address expected in loaded URLs.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	@Test
	public void shopHomepageListOpensTheChosenPage() throws Exception {
		// This must run before launchApp so the app reads the changed value; with the sample value
		// the same button leads to MenuListView instead, as the next test shows.
		ShopTest.replySetting("\"MainMenuType\": 12", "\"MainMenuType\": 2");
		final MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_4).performClick();
		// Waiting on a row text as well as the screen type means the list reply has been shown,
		// not just the fragment attached.
		idleUntil(() -> currentScreen(main) instanceof ShopHPListView && texts(main).contains("横浜店のご案内"));
		assertTrue(texts(main).containsAll(List.of("渋谷店のご案内", "新宿店のご案内")));
		// lastRequest merges query and body parameters, so bid is found however the app sent it.
		assertEquals("0", mServer.lastRequest("APIHP.php").params.get("bid"));

		ListView list = (ListView) main.findViewById(R.id.shopHPListView);
		// Position 1 is the second row, which is expected to open CustomerHP.php with bid 0, seq
		// 202 and c C51600.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Waiting for isResumed makes sure the web view exists and has loaded before its last URL
		// is read.
		idleUntil(() -> currentScreen(main) instanceof MMWebView && currentScreen(main).isResumed());
		assertEquals(mServer.getUrl() + "customer/sv/CustomerHP.php?bid=0&seq=202&c=C51600",
				shadowOf(((MMWebView) currentScreen(main)).getWebView()).getLastLoadedUrl());
	}

	@Test
	public void menuListShowsMenusByCategoryAndOpensAMenuPage() throws Exception {
		final MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_4).performClick();
		idleUntil(() -> currentScreen(main) instanceof MenuListView && texts(main).contains("自家製レモネード"));
		List<String> texts = texts(main);
		assertTrue(texts.containsAll(List.of("お食事", "特製ハンバーグ定食", "1,500円", "国産牛100%のハンバーグ", "ドリンク", "980円")));
		assertFalse(texts.contains("ライス・スープ付き"));
		// The first load asks for category 0, which goes with the default label checked below.
		assertEquals("0", mServer.lastRequest("APIMenuList2.php").params.get("CaId"));
		// The thumbnail request of the first load has happened before the category is changed.
		idleUntil(() -> mServer.lastRequest("menuitem3.png") != null);

		TextView categoryButton = (TextView) main.findViewById(R.id.main_title_rightBtn);
		assertEquals("すべて▼", categoryButton.getText().toString());
		categoryButton.performClick();
		// Choosing dialog item 2 should send CaId 2 and change the title button to that category's
		// name followed by ▼.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idleUntil(() -> "2".equals(mServer.lastRequest("APIMenuList2.php").params.get("CaId")));
		assertEquals("ドリンク▼", categoryButton.getText().toString());

		// Rows and item clicks belong to the plain ListView that StickyListHeadersListView wraps,
		// not to the wrapper.
		ListView list = ((StickyListHeadersListView) main.findViewById(R.id.menuListView)).getWrappedList();
		// With three children laid out, getChildAt(2) is not null for the click below.
		idleUntil(() -> list.getChildCount() == 3);
		list.performItemClick(list.getChildAt(2), 2, 2);
		idleUntil(() -> currentScreen(main) instanceof MMWebView && currentScreen(main).isResumed());
		assertEquals(mServer.getUrl() + "app/AppMenu.php?MenuId=41",
				shadowOf(((MMWebView) currentScreen(main)).getWebView()).getLastLoadedUrl());
	}

	@Test
	public void menuPricesAreGroupedWithYenAndAMissingPriceShowsNothing() throws Exception {
		// One category with two items: the first has Price "12000", the second has no Price key at
		// all. BackendServer replaces ${server} with its own address, so the thumbnails and pages
		// point back to it.
		TestBackend.reply("APIMenuList2.php", "[{\"Category\": \"お食事\", \"CategoryId\": \"1\", \"MenuList\": ["
				+ "{\"MenuId\": \"1\", \"MenuName\": \"コース料理\", \"Guide\": \"\", \"Price\": \"12000\", \"ThumbImage\": \"${server}menuitem1.png\","
				+ " \"ThumbImageWidth\": 120, \"ThumbImageHeight\": 120, \"MenuPage\": \"${server}app/AppMenu.php?MenuId=1\"},"
				+ "{\"MenuId\": \"2\", \"MenuName\": \"時価の鮮魚\", \"Guide\": \"\", \"ThumbImage\": \"${server}menuitem2.png\","
				+ " \"ThumbImageWidth\": 120, \"ThumbImageHeight\": 120, \"MenuPage\": \"${server}app/AppMenu.php?MenuId=2\"}]}]");
		final MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_4).performClick();
		idleUntil(() -> currentScreen(main) instanceof MenuListView && texts(main).contains("時価の鮮魚"));
		// 12000 is shown with thousands grouping and a yen suffix.
		assertTrue(texts(main).contains("12,000円"));
		ListView list = ((StickyListHeadersListView) main.findViewById(R.id.menuListView)).getWrappedList();
		// Child 1 is the item without a Price, and its price view holds the empty string rather
		// than a placeholder.
		assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.price)).getText().toString());
	}
}
