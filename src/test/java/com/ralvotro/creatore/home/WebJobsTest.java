/*
 * Robolectric tests that drive MainActivity against a backend started fresh for each test,
 * checking where in-page links, web list rows, the web home and app-scheme links lead: to screens,
 * started intents or toasts. A test launches the app through TestBackend, opens a page with
 * changeScreen and a "url" argument, and taps links by calling the WebView's client directly.
 * After each tap it waits with idleUntil for the next screen before checking the loaded URL, the
 * screen arguments or the current tab. The screen, loadedUrl, waitFor and replySample helpers are
 * shared with HomeJobsTest, and noAppHandlesLinks changes application-wide state that stays on
 * until it is turned off.
 */
package com.ralvotro.creatore.home;

import static com.ralvotro.creatore.home.HomeJobsTest.loadedUrl;
import static com.ralvotro.creatore.home.HomeJobsTest.replySample;
import static com.ralvotro.creatore.home.HomeJobsTest.screen;
import static com.ralvotro.creatore.home.HomeJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.AccountView;
import com.ralvotro.creatore.fragments.BeaconListView;
import com.ralvotro.creatore.fragments.ContactView;
import com.ralvotro.creatore.fragments.CouponView;
import com.ralvotro.creatore.fragments.EnqueteListView;
import com.ralvotro.creatore.fragments.MenuListView;
import com.ralvotro.creatore.fragments.NewsView;
import com.ralvotro.creatore.fragments.PhotoListView;
import com.ralvotro.creatore.fragments.PointView;
import com.ralvotro.creatore.fragments.PrivacyPolicyView;
import com.ralvotro.creatore.fragments.ScratchView;
import com.ralvotro.creatore.fragments.StampView;
import com.ralvotro.creatore.fragments.TalkView;
import com.ralvotro.creatore.fragments.TransferCodeGetView;
import com.ralvotro.creatore.fragments.TransferCodeInputView;
import com.ralvotro.creatore.fragments.TransferCodeView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.InfoView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.RegulationView;
import com.ralvotro.creatore.fragments.ShopInfoView;
import com.ralvotro.creatore.fragments.ShopListView;
import com.ralvotro.creatore.fragments.ShopMapView;
import com.ralvotro.creatore.fragments.WebHomeView;
import com.ralvotro.creatore.fragments.WebListView;
import com.ralvotro.creatore.fragments.common.TabFragment;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Jobs 20, 21, 22 and 31: web pages, the web link list, the web home and app links. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
	/**
	 * Replaced in setUp before every test; getUrl() prefixes each expected page URL, and
	 * lastRequest reads what this test's run sent.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// A new backend per test keeps the request log and replies from one test out of the next.
		server = TestBackend.start();
	}

	/** Opens a page as a slide or a news link does. */
	private MMWebView openPage(MainActivity main, String url) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		// The opened screen reads its page from the "url" key, and the cast on return assumes
		// screen 212 yields an MMWebView.
		main.changeScreen(212, bundle);
		// Checks both resumed state and the url argument, so an earlier MMWebView that is still
		// current does not pass for the new one, as happens when a loop reopens pages.
		TestBackend.idleUntil(() -> screen(main).isResumed() && url.equals(screen(main).getArguments().getString("url")));
		return (MMWebView) screen(main);
	}

	/** A tap on a link in the page shown. */
	private static boolean tapLink(MainActivity main, String url) {
		WebView webView = ((MMWebView) screen(main)).getWebView();
		// The client is called directly instead of loading a page, so the result is whether the
		// client consumed the URL; every test here expects true, even for links it cannot open.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** From here on no installed app takes an intent that leaves the app. */
	static void noAppHandlesLinks() {
		// With checkActivities(true), starting an intent that no activity resolves throws, and the
		// app answers with a toast; it stays on for the rest of the test unless it is set back to
		// false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	@Test
	public void job20_appPagesFromInPageLinksAndInfoPages() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		openPage(main, server.getUrl() + "app/AppCampaign.php");
		// The three arrays line up by index: for example, i = 0 taps "reserve", expects screen 206
		// and loads APP_BK_PAGE + "?c=C51600&bid=11", where bid comes from the link's branch=11.
		String[] links = {"reserve", "voice", "ranking", "money", "event"};
		String[] pages = {Constants.APP_BK_PAGE, Constants.APP_VOICE_PAGE, Constants.APP_RANKING_PAGE,
				Constants.APP_MONEY_PAGE, Constants.APP_EVENT_PAGE};
		int[] screens = {206, 213, 217, 218, 219};
		for (int i = 0; i < links.length; i++) {
			// Copied into a final local so the lambda below can capture this iteration's id.
			final int id = screens[i];
			assertTrue(tapLink(main, "jp.ajg.creatore://home/" + links[i] + "?branch=11"));
			// Waits on the screenId argument rather than the class, which tells apart pages that
			// can share one fragment class.
			TestBackend.idleUntil(() -> screen(main).getArguments().getInt("screenId") == id);
			assertEquals(pages[i] + "?c=C51600&bid=11", loadedUrl(main));
		}

		// Two menu entries; ${server} becomes the server URL, and the first WebUrl ends in "ver=",
		// which the app completes with the version (1.0.0 below).
		TestBackend.reply("APIInfoTabMenu2.php", "[{\"InfoMenuID\": 6, \"InfoMenuTitle\": \"このアプリについて\", \"WebUrl\": \"${server}app/AppAbout.php?ver=\"},"
				+ "{\"InfoMenuID\": 9, \"InfoMenuTitle\": \"公式ブログ\", \"WebUrl\": \"${server}app/AppBlog.php\"}]");
		main.findViewById(R.id.buttonInfo).performClick();
		waitFor(main, InfoView.class);
		LinearLayout buttons = (LinearLayout) main.findViewById(R.id.layout_buttons);
		// The buttons are built after the menu reply arrives, so the test waits until both entries
		// exist.
		TestBackend.idleUntil(() -> buttons.getChildCount() == 2);
		buttons.getChildAt(0).performClick();
		assertEquals(server.getUrl() + "app/AppAbout.php?ver=1.0.0", loadedUrl(main));
		main.doBackScreen();
		waitFor(main, InfoView.class);
		// Looked up again after back instead of reusing the earlier layout reference, which may
		// belong to a view no longer shown.
		LinearLayout again = (LinearLayout) main.findViewById(R.id.layout_buttons);
		TestBackend.idleUntil(() -> again.getChildCount() == 2);
		again.getChildAt(1).performClick();
		assertEquals(server.getUrl() + "app/AppBlog.php", loadedUrl(main));
		// The second info entry opens its page as screen 309.
		assertEquals(309, screen(main).getArguments().getInt("screenId"));
	}

	@Test
	public void job21_webListRowsOpenPagesMailDialLinksAndMaps() throws Exception {
		// Rewrites the sample settings so a map row follows the shop row; its value holds
		// comma-separated name, address, latitude and longitude after "map:".
		replySample("APISetting.php", "\"ListUrl\": \"jp.ajg.creatore://shop\"}", "\"ListUrl\": \"jp.ajg.creatore://shop\"}, "
				+ "{\"ListTitle\": \"地図\", \"ListUrl\": \"map:渋谷店,東京都渋谷区道玄坂1-1,35.6580,139.6980\"}");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// Opened directly through changeScreen, the web list stays empty; only the home button
		// path below fills it.
		main.changeScreen(Screen.HomeWebList);
		waitFor(main, WebListView.class);
		assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
		main.doBackScreen();
		waitFor(main, HomeView.class);
		main.findViewById(R.id.home_button_5).performClick();
		waitFor(main, WebListView.class);
		ListView list = (ListView) main.findViewById(R.id.listView);
		// By the checks below the five rows are: 0 web page, 1 mail, 2 dial, 3 shop link, 4 map.
		TestBackend.idleUntil(() -> list.getChildCount() == 5);
		assertEquals("公式サイト", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());

		// Clears intents recorded earlier so the next getNextStartedActivity returns the mail
		// row's intent.
		shadowOf(main).clearNextStartedActivities();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@shop.example", mail.getDataString());
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
		noAppHandlesLinks();
		// The same mail row again, now with no app to take the intent: startActivity fails and the
		// app shows a toast instead.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("メールの送信に失敗しました。", ShadowToast.getTextOfLatestToast());
		// Turned off again so later starts in this test are recorded instead of failing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(server.getUrl() + "app/AppOfficial.php", loadedUrl(main));
		main.doBackScreen();
		waitFor(main, WebListView.class);
		ListView list2 = (ListView) main.findViewById(R.id.listView);
		TestBackend.idleUntil(() -> list2.getChildCount() == 5);
		list2.performItemClick(list2.getChildAt(4), 4, 4);
		waitFor(main, ShopMapView.class);
		// The map row's four fields arrive as strings, unparsed, e.g. latitude stays "35.6580".
		Bundle map = screen(main).getArguments();
		assertEquals("渋谷店", map.getString("shopName"));
		assertEquals("東京都渋谷区道玄坂1-1", map.getString("shopAddress"));
		assertEquals("35.6580", map.getString("shopLatitude"));
		assertEquals("139.6980", map.getString("shopLongitude"));

		main.doBackScreen();
		waitFor(main, WebListView.class);
		ListView list3 = (ListView) main.findViewById(R.id.listView);
		TestBackend.idleUntil(() -> list3.getChildCount() == 5);
		list3.performItemClick(list3.getChildAt(3), 3, 3);
		waitFor(main, ShopListView.class);
		// The app-scheme shop row also switches the current tab to Shop.
		assertEquals(TabFragment.Shop, main.getCurrentTabID());
	}

	@Test
	public void job22_webHomeLoadsItsPageWithBackNextBrowserAndLoginBonus() throws Exception {
		// TopWebViewFlag 1 makes the app start on WebHomeView, the class launchApp is given.
		replySample("APISetting.php", "\"TopWebViewFlag\": 0", "\"TopWebViewFlag\": 1");
		MainActivity main = TestBackend.launchApp(WebHomeView.class);
		WebView webView = (WebView) main.findViewById(R.id.webView);
		assertEquals(server.getUrl() + "app/AppTop.php", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, main.getMainWebNavi().getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.web_browser).getVisibility());
		// The login bonus dialog opens after a reply, so the test waits for it; its count "10" and
		// the tp value "1" come from the backend exchange.
		TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("10", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loginViewGet)).getText().toString());
		assertEquals("1", server.lastRequest("APIAccessUnitUpdate.php").params.get("tp"));
		ShadowDialog.getLatestDialog().dismiss();

		// a link in the page loads the next page (the engine's history is the shadow's)
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.getUrl() + "app/AppTop2.php"));
		assertEquals(server.getUrl() + "app/AppTop2.php", shadowOf(webView).getLastLoadedUrl());
		// The shadow WebView keeps its own history, so two entries are pushed for back and next to
		// step between: back shows AppTop, next AppTop2.
		shadowOf(webView).pushEntryToHistory(server.getUrl() + "app/AppTop.php");
		shadowOf(webView).pushEntryToHistory(server.getUrl() + "app/AppTop2.php");
		main.findViewById(R.id.web_back).performClick();
		assertEquals(server.getUrl() + "app/AppTop.php", webView.getUrl());
		main.findViewById(R.id.web_next).performClick();
		assertEquals(server.getUrl() + "app/AppTop2.php", webView.getUrl());

		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.web_browser).performClick();
		// The browser button first asks for confirmation; only the positive button starts the
		// intent.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ブラウザで開きますか？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The start is awaited rather than read at once, since the intent can be posted after the
		// click.
		TestBackend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser gets the page currently shown, AppTop2 after the next step above.
		assertEquals(server.getUrl() + "app/AppTop2.php", browser.getDataString());

		noAppHandlesLinks();
		// An unresolvable scheme is still consumed (true); only the toast tells the user.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "unknown:page"));
		assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());

		// an app link in the page opens its screen; back returns to the web home, then closes
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "jp.ajg.creatore://home/coupon?branch=11"));
		waitFor(main, CouponView.class);
		assertEquals("11", screen(main).getArguments().getString("branchId"));
		// back home, a settings refresh with BrowserButtonFlag 0 hides the browser button
		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 1, \"PopupCouponId\": 0, \"InformationRead\": 1, \"TalkUnreadCount\": 0}");
		// Read relative to the working directory, so the test must run where stubs/backend/data is
		// reachable.
		String setting = new String(Files.readAllBytes(Paths.get("stubs/backend/data/APISetting.php")), "UTF-8");
		// TopWebViewFlag stays 1 so back still lands on the web home; only BrowserButtonFlag
		// changes.
		TestBackend.reply("APISetting.php", setting.replace("\"TopWebViewFlag\": 0", "\"TopWebViewFlag\": 1").replace("\"BrowserButtonFlag\": 1", "\"BrowserButtonFlag\": 0"));
		main.doBackScreen();
		waitFor(main, WebHomeView.class);
		TestBackend.idleUntil(() -> main.findViewById(R.id.web_browser).getVisibility() == View.GONE);
		main.doBackScreen();
		// Back on the root web home has no screen left to return to and finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void job31_appLinksOpenTheirScreensWithTheTabRootUnder() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		openPage(main, server.getUrl() + "app/AppCampaign.php");
		// a web link is loaded by the client alone; a link no installed app takes only tells so
		assertTrue(tapLink(main, server.getUrl() + "app/AppCampaign2.php"));
		assertEquals(server.getUrl() + "app/AppCampaign2.php", loadedUrl(main));
		noAppHandlesLinks();
		assertTrue(tapLink(main, "market://details?id=app.example"));
		assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
		// Cleared so the next assertion cannot pass on the market link's toast.
		ShadowToast.reset();
		assertTrue(tapLink(main, "unknown:page"));
		assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
		// The path segment 5 becomes the "id" argument and the branch query the "branchId"
		// argument.
		assertTrue(tapLink(main, "jp.ajg.creatore://home/coupon/5?branch=11"));
		waitFor(main, CouponView.class);
		assertEquals("5", screen(main).getArguments().getString("id"));
		assertEquals("11", screen(main).getArguments().getString("branchId"));
		main.doBackScreen();
		waitFor(main, MMWebView.class);
		// The page stays under the coupon screen, so it takes two backs to reach home.
		main.doBackScreen();
		waitFor(main, HomeView.class);

		openPage(main, server.getUrl() + "app/AppCampaign.php");
		assertTrue(tapLink(main, "jp.ajg.creatore://info/regulation"));
		waitFor(main, RegulationView.class);
		assertEquals(TabFragment.Info, main.getCurrentTabID());
		main.doBackScreen();
		// Back from the regulation screen goes to the Info tab's root, not to the page it was
		// opened from.
		waitFor(main, InfoView.class);

		openPage(main, server.getUrl() + "app/AppCampaign.php");
		assertTrue(tapLink(main, "jp.ajg.creatore://shop/15?seq=2"));
		waitFor(main, ShopInfoView.class);
		assertEquals("15", screen(main).getArguments().getString("id"));
		assertEquals("2", screen(main).getArguments().getString("seq"));
		main.doBackScreen();
		// Likewise back from a shop's page lands on the shop list, the Shop tab's root.
		waitFor(main, ShopListView.class);

		// a shop link with only a query opens the shop list
		openPage(main, server.getUrl() + "app/AppCampaign.php");
		assertTrue(tapLink(main, "jp.ajg.creatore://shop?seq=2"));
		waitFor(main, ShopListView.class);
	}

	@Test
	public void newsAndShopLinksOpenTheirPagesWithPushIdAndBranch() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		openPage(main, server.getUrl() + "app/AppCampaign.php");
		assertTrue(tapLink(main, "jp.ajg.creatore://home/news/31?branch=11"));
		// Screen 800 shows the news page; the wait is on its id because the previous page uses the
		// same class.
		TestBackend.idleUntil(() -> screen(main).getArguments().getInt("screenId") == 800);
		String id = main.getMMApplication().uuid;
		// The whole URL is compared, so parameter order counts: here PushId comes before bid,
		// unlike the push list row in InfoTabTest.
		assertEquals(server.getUrl() + "app/AppPush.php?s=51600&os=Android&id=" + id + "&PushId=31&bid=11", loadedUrl(main));

		assertTrue(tapLink(main, "jp.ajg.creatore://home/shop?branch=11&seq=3"));
		// Waits on the url argument since the shop page opens on a screen that may still hold the
		// news URL.
		TestBackend.idleUntil(() -> screen(main).getArguments().getString("url").contains("CustomerHP"));
		assertEquals(server.getUrl() + "customer/sv/CustomerHP.php?bid=11&seq=3&c=C51600", loadedUrl(main));
	}

	@Test
	public void eachAppLinkPathOpensItsScreenOnItsTab() throws Exception {
		// Each row gives the link path, the fragment expected to open and the tab expected to
		// become current.
		Object[][] links = {
				{"home", HomeView.class, TabFragment.Home}, {"member", AccountView.class, TabFragment.Account},
				{"shop", ShopListView.class, TabFragment.Shop}, {"info", InfoView.class, TabFragment.Info},
				{"home/point", PointView.class, TabFragment.Home}, {"home/stamp", StampView.class, TabFragment.Home},
				{"home/scratch", ScratchView.class, TabFragment.Home}, {"home/question", EnqueteListView.class, TabFragment.Home},
				{"home/photo", PhotoListView.class, TabFragment.Home}, {"home/menu", MenuListView.class, TabFragment.Home},
				{"home/talk", TalkView.class, TabFragment.Home}, {"home/news", NewsView.class, TabFragment.Home},
				{"info/bcatch", BeaconListView.class, TabFragment.Info}, {"info/contact", ContactView.class, TabFragment.Info},
				{"info/transfer", TransferCodeView.class, TabFragment.Info},
				{"info/transfer/create", TransferCodeGetView.class, TabFragment.Info},
				{"info/transfer/input", TransferCodeInputView.class, TabFragment.Info},
				{"info/privacy", PrivacyPolicyView.class, TabFragment.Info}};
		MainActivity main = TestBackend.launchApp(HomeView.class);
		for (Object[] link : links) {
			// A fresh page for each link, so every tap starts from a web page and not from the
			// previous destination.
			openPage(main, server.getUrl() + "app/AppCampaign.php");
			assertTrue(tapLink(main, "jp.ajg.creatore://" + link[0]));
			// Unchecked cast from the Object row; each second entry is a Fragment class.
			waitFor(main, (Class<? extends Fragment>) link[1]);
			// The link path is the assertion message, naming the row that failed.
			assertEquals(link[0].toString(), link[2], main.getCurrentTabID());
		}
	}
}
