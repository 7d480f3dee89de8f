/*
 * Checks the account tab, the point exchange, member edit and start-up registration against the
 * stub backend. Tests override a stub reply with TestBackend.reply before launching, act through
 * clicks or the WebView client's callbacks, and then wait with TestBackend.idleUntil for the
 * screen or request they expect. openAccount launches on home and switches to the account tab.
 * count reads the server's request log to show how often a page was fetched.
 * assertLinksLoadOnceOrTellOfNoApp checks the link handling shared by the edit and registration
 * forms, and CouponTest.setting supplies settings replies with one flag changed.
 */
package com.ralvotro.creatore.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.AccountView;
import com.ralvotro.creatore.fragments.ExchangeListView;
import com.ralvotro.creatore.fragments.ExchangeShopListView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.MemberEditWebView;
import com.ralvotro.creatore.fragments.MemberRegistWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

/**
 * The account tab (101): member card, barcode, the exchange through shops and items (402, 401),
 * member edit (400); and registration (900) at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.start();
	}

	@Test
	public void accountShowsTheCachedCardWithNumbersBarcodeAndFlags() throws Exception {
		// The reply turns on the card and the exchange button, turns off the input button, and
		// gives a 1024 by 640 card image whose ratio sizes the card view below.
		TestBackend.reply("APIMemberCard2.php", "{\"MemberCardFlag\": 1, \"ExchangeButtonFlag\": 1, \"InputButtonFlag\": 0,"
				+ " \"CardImageWidth\": 1024, \"CardImageHeight\": 640}");
		MainActivity main = openAccount();
		WebView card = (WebView) main.findViewById(R.id.webMembersCard);
		// The card arrives as HTML data rather than as a URL, so cardHtml waits for
		// loadDataWithBaseURL; the points, visits and total come from the sample card page.
		String html = cardHtml(card);
		assertTrue(html, html.contains("保有ポイント 6 ポイント") && html.contains("ご来店回数 12 回") && html.contains("お買い上げ累計 15400 円"));
		// The flags take effect only after the card reply, hence the wait; InputButtonFlag 0 hides
		// the edit button as INVISIBLE, not GONE.
		TestBackend.idleUntil(() -> main.findViewById(R.id.membereditBtn).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.pointExchangeBtn).getVisibility());
		// Robolectric's WebView is never laid out: give the card the width a device would, 288 px.
		card.setRight(card.getLeft() + 288);
		card.getViewTreeObserver().dispatchOnGlobalLayout();
		// The global layout pass scales the height to the image ratio: 288 * 640 / 1024 = 180 px.
		assertEquals(288 * 640 / 1024, card.getLayoutParams().height);

		ImageView barcode = (ImageView) main.findViewById(R.id.barcode);
		assertEquals(View.VISIBLE, barcode.getVisibility());
		// Barcode.php is the sample's one 200 px wide image (Picasso may have it cached from an earlier test).
		TestBackend.idleUntil(() -> barcode.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth() == 200);

		// The card page is fetched once and kept: the next visit shows it from the cache.
		assertTrue(main.getSharedPreferences("MemberCard", Context.MODE_PRIVATE).getString("MemberCardKey", "")
				.contains("<span id=\"unit\"></span>"));
		// Leaving for home and coming back checks that the second visit reads the stored page.
		main.findViewById(R.id.buttonHome).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof HomeView);
		main.findViewById(R.id.buttonAccount).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof AccountView && TestBackend.currentScreen(main).getView() != null);
		assertTrue(cardHtml((WebView) main.findViewById(R.id.webMembersCard)).contains("保有ポイント 6 ポイント"));
		// Two visits and one fetch, so the count stays at 1.
		assertEquals(1, count("AppMemberCard.php"));
	}

	@Test
	public void exchangeGoesThroughShopsAndItemsToTheExchangePage() throws Exception {
		// BranchFlag 1 makes the exchange button pass through the shop list first.
		TestBackend.reply("APISetting.php", CouponTest.setting("\"BranchFlag\": 0", "\"BranchFlag\": 1"));
		MainActivity main = openAccount();
		main.findViewById(R.id.pointExchangeBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ExchangeShopListView
				&& ((ListView) main.findViewById(R.id.branchListView)).getCount() == 2);
		// The exchange check and the branch list must be requested with tp 1 and svcid 9; the two
		// shops come from the sample branch list.
		assertEquals("1", server.lastRequest("APIExchangeCheck.php").params.get("tp"));
		assertEquals("9", server.lastRequest("APIBranchList.php").params.get("svcid"));

		((ListView) main.findViewById(R.id.branchListView)).performItemClick(null, 1, 1);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ExchangeListView
				&& ((ListView) main.findViewById(R.id.exchangeListView)).getCount() == 2);
		assertEquals("12", server.lastRequest("APIExchangeItemList.php").params.get("BranchId"));
		assertEquals("1", server.lastRequest("APIExchangeItemList.php").params.get("tp"));

		((ListView) main.findViewById(R.id.exchangeListView)).performItemClick(null, 0, 0);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof MMWebView && TestBackend.currentScreen(main).getView() != null);
		assertEquals(server.getUrl() + "customer/sv/CustomerExchangeInput.php?bid=12&type=1&exid=7&c=C51600",
				shadowOf(((MMWebView) TestBackend.currentScreen(main)).getWebView()).getLastLoadedUrl());
	}

	@Test
	public void exchangeWithOneShopGoesStraightToItsItems() throws Exception {
		TestBackend.reply("APISetting.php", CouponTest.setting("\"BranchFlag\": 0", "\"BranchFlag\": 1"));
		// A branch list of one shop lets the exchange skip the choice.
		TestBackend.reply("APIBranchList.php", "[{\"BranchId\": \"21\", \"BranchName\": \"池袋店\", \"Address\": \"東京都豊島区南池袋3-3\","
				+ " \"BranchImage\": \"${server}menu2.png\", \"ThumbImage\": \"${server}menu2.png\"}]");
		MainActivity main = openAccount();
		main.findViewById(R.id.pointExchangeBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ExchangeListView
				&& server.lastRequest("APIExchangeItemList.php") != null);
		assertEquals("21", server.lastRequest("APIExchangeItemList.php").params.get("BranchId"));
		// A single entry on the current tab's back stack shows that no shop list was pushed under
		// the items.
		assertEquals(1, main.getBackStack().size(main.getCurrentTabID()));
	}

	@Test
	public void memberEditFinishReturnsToTheAccountWithTheUpdateMessage() throws Exception {
		MainActivity main = openAccount();
		main.findViewById(R.id.membereditBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof MemberEditWebView && TestBackend.currentScreen(main).getView() != null);
		WebView web = (WebView) TestBackend.currentScreen(main).getView();
		// The edit form opens on the customer input page, and the link rules are then checked on
		// it.
		assertEquals("https://www.appserver.example/app/AppCustomerInput.php?c=C51600", shadowOf(web).getLastLoadedUrl());
		assertLinksLoadOnceOrTellOfNoApp(web, "https://www.appserver.example/app/AppCustomerConfirm.php");

		// Calling onPageFinished with the finish page is what ends the edit: the app must return
		// to the account and show the update message.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.appserver.example/app/AppCustomerFinish.php");
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof AccountView && TestBackend.currentScreen(main).getView() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("会員情報を更新しました。", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog reloads the card, so the card request count goes from 1 to 2.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.idleUntil(() -> count("AppMemberCard.php") == 2);
	}

	@Test
	public void registrationAtStartReloadsSettingsAndGoesHomeWhenDone() throws Exception {
		// Kept so that the unchanged settings reply can be restored before the finish, when the
		// reload must see RegistFlag 0.
		String sample = new String(Files.readAllBytes(Paths.get("stubs/backend/data/APISetting.php")), "UTF-8");
		// RegistFlag 1 makes the app start on the registration form.
		TestBackend.reply("APISetting.php", CouponTest.setting("\"RegistFlag\": 0", "\"RegistFlag\": 1"));
		MainActivity main = TestBackend.launchApp(MemberRegistWebView.class);
		WebView web = (WebView) TestBackend.currentScreen(main).getView();
		assertEquals("https://www.appserver.example/app/AppRegistStart.php?c=C51600", shadowOf(web).getLastLoadedUrl());
		assertLinksLoadOnceOrTellOfNoApp(web, "https://www.appserver.example/app/AppRegistConfirm.php");
		// Neither back nor the account tab may leave registration while it is required; after 200
		// ms the form must still be in front.
		main.onBackPressed();
		main.findViewById(R.id.buttonAccount).performClick();
		TestBackend.idle(200);
		assertTrue(TestBackend.currentScreen(main) instanceof MemberRegistWebView);

		TestBackend.reply("APISetting.php", sample);
		// Finishing registration refetches the settings, now the sample, and goes home.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.appserver.example/app/AppRegistFinish.php");
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof HomeView);
		// Two settings requests are expected: one at launch and one after the finish page.
		assertEquals(2, count("APISetting.php"));
		assertFalse(main.getMMApplication().memberRegistration);
		// With the flag cleared, the account tab now opens the account screen instead of
		// registration.
		main.findViewById(R.id.buttonAccount).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof AccountView);
	}

	@Test
	public void registrationLeftBeforeTheSettingsReplyEndsQuietly() throws Exception {
		TestBackend.reply("APISetting.php", CouponTest.setting("\"RegistFlag\": 0", "\"RegistFlag\": 1"));
		MainActivity main = TestBackend.launchApp(MemberRegistWebView.class);
		WebView web = (WebView) TestBackend.currentScreen(main).getView();
		SharedPreferences colors = main.getSharedPreferences("CustomColor", Context.MODE_PRIVATE);
		// Clearing the stored colours makes the return of HeaderColorKey a sign that the settings
		// reply asked for by the finish page has been handled.
		colors.edit().clear().commit();
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.appserver.example/app/AppRegistFinish.php");
		// Changing the screen and running the pending transactions at once leaves the registration
		// form before that reply comes back.
		main.changeScreen(Screen.BottomHome);
		main.getSupportFragmentManager().executePendingTransactions();
		// the screen has changed before the reply; it is handled once the colours it stores are back
		TestBackend.idleUntil(() -> colors.contains("HeaderColorKey"));
		assertTrue(TestBackend.currentScreen(main) instanceof HomeView);
	}

	/** A web link is loaded by the form's client alone, with the page before as Referer; no app for a scheme is told. */
	private static void assertLinksLoadOnceOrTellOfNoApp(WebView web, String link) {
		// Both the link and its step=2 variant must be taken over by the client, which then loads
		// them itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link + "?step=2"));
		// The Referer sent with the second load must be the page loaded before it.
		assertEquals(link, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
		// With activity checks on, Robolectric throws when an activity start resolves to nothing,
		// so the unknown scheme finds no app and the client must show the install toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknown:page"));
		assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
	}

	private MainActivity openAccount() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.buttonAccount).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof AccountView && TestBackend.currentScreen(main).getView() != null);
		return main;
	}

	private static String cardHtml(WebView card) throws Exception {
		// Waits until the card has been given its HTML, then returns that HTML.
		TestBackend.idleUntil(() -> shadowOf(card).getLastLoadDataWithBaseURL() != null);
		return shadowOf(card).getLastLoadDataWithBaseURL().data;
	}

	private int count(String name) {
		// Counts each recorded request with the given name, and returns 0 when none was made.
		int count = 0;
		for (BackendServer.Request request : server.getRequests()) {
			if (request.name().equals(name)) {
				count++;
			}
		}
		return count;
	}
}
