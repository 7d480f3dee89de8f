/*
 * Robolectric tests that launch the app against a local test server and check the home screen, its
 * menu buttons and side menu, its dialogs and refreshes, and the news list. A test may first swap
 * one server reply. It can pass a whole body through TestBackend.reply, or replace one text in a
 * sample file through replySample. It then drives the UI and checks the shown screen, the contents
 * of views and the requests the server recorded. A screen counts as reached once its fragment
 * class is current and resumed.
 */
package com.ralvotro.creatore.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.CouponView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.NewsView;
import com.ralvotro.creatore.fragments.PhotoListView;
import com.ralvotro.creatore.fragments.PointView;
import com.ralvotro.creatore.fragments.ScratchView;
import com.ralvotro.creatore.fragments.TalkView;
import com.ralvotro.creatore.fragments.UpdateHomeImages;
import com.ralvotro.creatore.fragments.MenuListView;
import com.ralvotro.creatore.fragments.common.BranchListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

/** Jobs 1, 3, 4 and 5: home, its menus, its dialogs and refreshes, and the news. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Kept per test so that assertions can read the requests the app sent.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// start also clears earlier replies and requests, so each test begins from the sample
		// data.
		server = TestBackend.start();
	}

	/** The sample reply of a script with one text replaced, served for this test. */
	static void replySample(String name, String from, String to) throws Exception {
		String sample = new String(Files.readAllBytes(new File("stubs/backend/data", name).toPath()), StandardCharsets.UTF_8);
		// Fails at once when the sample no longer contains the text, so the test never serves the
		// sample unchanged without noticing.
		assertTrue(sample.contains(from));
		// The edited body goes to the per-test replies, so only this test sees the change.
		TestBackend.reply(name, sample.replace(from, to));
	}

	static Fragment screen(MainActivity main) {
		return TestBackend.currentScreen(main);
	}

	static void waitFor(MainActivity main, Class<? extends Fragment> type) throws Exception {
		TestBackend.idleUntil(() -> type.isInstance(screen(main)) && screen(main).isResumed());
	}

	/**
	 * Waits for MMWebView, then returns the URL its WebView last loaded, as recorded by
	 * Robolectric's shadow.
	 */
	static String loadedUrl(MainActivity main) throws Exception {
		waitFor(main, MMWebView.class);
		return shadowOf(((MMWebView) screen(main)).getWebView()).getLastLoadedUrl();
	}

	@Test
	public void job1_homeShowsLogoMenusNewsSlidesAndTalkBadge() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.flipper);
		// The sample reply has two slides: the flipper gets one child per slide, and so does the
		// index row.
		TestBackend.idleUntil(() -> flipper.getChildCount() == 2);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.indexViewGroup)).getChildCount());
		assertEquals("51600", server.lastRequest("APIMainImage2.php").params.get("s"));
		// a tap on the first slide (before it flips on) opens its Url
		long t = SystemClock.uptimeMillis();
		// A down and an up 20 ms later at the same point make a tap on the flipper.
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
		// The first slide's Url opens inside the app's web screen.
		assertEquals(server.getUrl() + "app/AppCampaign.php", loadedUrl(main));

		main.doBackScreen();
		waitFor(main, HomeView.class);
		ImageView logo = (ImageView) main.findViewById(R.id.main_title_ImageView);
		// Waits until the downloaded logo image is set on the view.
		TestBackend.idleUntil(() -> logo.getDrawable().getIntrinsicWidth() == 200);
		assertEquals(View.VISIBLE, logo.getVisibility());
		// All six menu images have been saved in the app's files directory.
		for (int i = 0; i < 6; i++) {
			assertTrue(new File(main.getFilesDir(), "menu" + i + ".png").exists());
		}
		assertEquals(120, ((ImageView) main.findViewById(R.id.home_button_0)).getDrawable().getIntrinsicWidth());
		assertEquals("トーク", ((TextView) main.findViewById(R.id.home_text_3)).getText().toString());
		assertEquals("春の感謝セールのお知らせ", ((TextView) main.findViewById(R.id.textView_newsTitle)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_newbadge).getVisibility());
		// The talk menu's badge shows the unread count, while the first menu's badge stays hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_budge_3).getVisibility());
		assertEquals("3", ((TextView) main.findViewById(R.id.home_budge_3)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.home_budge_0).getVisibility());
	}

	@Test
	public void aMissingDesignKeyStillShowsTheHome() throws Exception {
		// Removes the text color key from the settings reply; the home screen must still appear
		// with its news.
		replySample("APISetting.php", "\"MainMenuTextColor\": \"FFFFFF\",", "");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		assertEquals("春の感謝セールのお知らせ", ((TextView) main.findViewById(R.id.textView_newsTitle)).getText().toString());
	}

	@Test
	public void job1_theNewsIconShowsWithoutATopImage() throws Exception {
		// Clears the top background image; the news icon must still get its own image.
		replySample("APISetting.php", "\"TopBackImage\": \"${server}top_back.png\"", "\"TopBackImage\": \"\"");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		assertEquals(40, ((ImageView) main.findViewById(R.id.imageView_whatsnews)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void job3_menuButtonsAndSideMenuOpenTheirServices() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// Buttons and expected screens are paired by index.
		int[] buttons = {R.id.home_button_0, R.id.home_button_1, R.id.home_button_2, R.id.home_button_3, R.id.home_button_4};
		Class<?>[] services = {CouponView.class, PointView.class, ScratchView.class, TalkView.class, MenuListView.class};
		for (int i = 0; i < services.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Waits only until home is gone and then checks the exact class, so a wrong screen
			// fails the assertion instead of timing out.
			TestBackend.idleUntil(() -> !(screen(main) instanceof HomeView));
			assertEquals(services[i], screen(main).getClass());
			// Without a branch choice, every service gets branchId "0".
			assertEquals("0", screen(main).getArguments().getString("branchId"));
			main.doBackScreen();
			waitFor(main, HomeView.class);
		}
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// The side menu fills asynchronously; the sample data gives it three entries.
		TestBackend.idleUntil(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() == 3);
		// Entry 0 opens the photo list; entry 2 opens the official page in the web screen.
		drawer.performItemClick(null, 0, 0);
		waitFor(main, PhotoListView.class);
		main.doBackScreen();
		waitFor(main, HomeView.class);
		drawer.performItemClick(null, 2, 2);
		assertEquals(server.getUrl() + "app/AppOfficial.php", loadedUrl(main));
	}

	@Test
	public void job3_withBranchFlagAServiceOpensThroughTheBranchChoice() throws Exception {
		// With BranchFlag 1, a service first asks for a branch.
		replySample("APISetting.php", "\"BranchFlag\": 0", "\"BranchFlag\": 1");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_0).performClick();
		waitFor(main, BranchListView.class);
		ListView list = (ListView) main.findViewById(R.id.branchListView);
		TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The branch list request carries the svcid expected for the first menu button.
		assertEquals("8", server.lastRequest("APIBranchList.php").params.get("svcid"));
		list.performItemClick(null, 1, 1);
		waitFor(main, CouponView.class);
		// Choosing the second branch passes that branch's id to the service screen.
		assertEquals("12", screen(main).getArguments().getString("branchId"));
	}

	@Test
	public void job4_loginBonusDialogOkOpensPoints() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// The login bonus dialog shows after launch without any tap.
		TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1", server.lastRequest("APIAccessUnitUpdate.php").params.get("tp"));
		assertEquals("10", ((TextView) dialog.findViewById(R.id.loginViewGet)).getText().toString());
		assertEquals("120", ((TextView) dialog.findViewById(R.id.loginViewOwn)).getText().toString());
		assertEquals("ポイントゲット", ((TextView) dialog.findViewById(R.id.loinViewGetLbl)).getText().toString());
		// OK closes the dialog and opens the points screen.
		dialog.findViewById(R.id.loginViewOkBtn).performClick();
		waitFor(main, PointView.class);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void job4_popupCouponFromTheSettingCheck() throws Exception {
		// A non-zero PopupCouponId makes the app open that coupon at launch, so launchApp waits
		// for CouponView instead of HomeView.
		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 0, \"PopupCouponId\": 7, \"InformationRead\": 0, \"TalkUnreadCount\": 0}");
		MainActivity main = TestBackend.launchApp(CouponView.class);
		// The popup id reaches the coupon screen as pubid.
		assertEquals(7, screen(main).getArguments().getInt("pubid"));
		assertEquals("0", screen(main).getArguments().getString("branchId"));
	}

	@Test
	public void job4_returningHomeReloadsSettingsAndImagesViaU09() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// At first launch, nothing has yet been sent to APITopImageReadUpdate.php.
		assertEquals(null, server.lastRequest("APITopImageReadUpdate.php"));
		// From here the update reply says TopUpdateFlag 1 and the settings say ImageReadFlag 0, so
		// the next return home has something to reload.
		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 1, \"PopupCouponId\": 0, \"InformationRead\": 1, \"TalkUnreadCount\": 0}");
		replySample("APISetting.php", "\"ImageReadFlag\": 1", "\"ImageReadFlag\": 0");
		main.findViewById(R.id.news_framelayout).performClick();
		waitFor(main, NewsView.class);
		// Cleared so that the awaited settings request can only come from the return home.
		server.clearRequests();
		main.doBackScreen();
		TestBackend.idleUntil(() -> server.lastRequest("APISetting.php") != null);
		// the server has nothing newer now
		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 0, \"PopupCouponId\": 0, \"InformationRead\": 1, \"TalkUnreadCount\": 0}");
		// The return home passes through UpdateHomeImages, which sends the image-read update and
		// downloads the menu images before home shows again.
		waitFor(main, UpdateHomeImages.class);
		TestBackend.idleUntil(() -> server.lastRequest("APITopImageReadUpdate.php") != null);
		waitFor(main, HomeView.class);
		assertEquals("51600", server.lastRequest("APITopImageReadUpdate.php").params.get("s"));
		// A menu image was requested again during the refresh.
		assertNotNull(server.lastRequest("menu5.png"));
		// The app's setting now records the images as read.
		assertEquals(1, main.getMMApplication().setting.imageReadFlag);
	}

	@Test
	public void job5_newsListWithTextLinksPageAndButton() throws Exception {
		// (Robolectric lays text out without real widths: the news text starts with its link so
		// that a tap at its start lands on it)
		replySample("APIInformation.php", "4月1日から全品10%オフ。詳しくは ", "");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.news_framelayout).performClick();
		waitFor(main, NewsView.class);
		ListView list = (ListView) main.findViewById(R.id.newsList);
		// Rows are inspected only once the adapter holds two news items and at least one row is
		// laid out.
		TestBackend.idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
		// Opening the news tells the server, by POST, that the news was read.
		assertEquals("POST", server.lastRequest("APINewsReadUpdate.php").method);
		assertEquals("51600", server.lastRequest("APINewsReadUpdate.php").params.get("s"));

		View row = list.getChildAt(0);
		assertEquals("2024年04月01日", ((TextView) row.findViewById(R.id.newsDate)).getText().toString());
		assertEquals("春の感謝セールのお知らせ", ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());
		// The first item has a page, which shows in an embedded WebView; the second has none, so
		// its web area is gone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.newsImage).getVisibility());
		assertEquals(server.getUrl() + "app/AppPush.php?PushId=31",
				shadowOf((WebView) row.findViewById(R.id.newsWeb)).getLastLoadedUrl());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.newsWebLayout).getVisibility());

		// a link in the text opens the page in the app
		TextView detail = (TextView) row.findViewById(R.id.newsDetail);
		Spannable text = (Spannable) detail.getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		// The sample edit leaves exactly one link, starting at offset 0, so a release at (1, 1)
		// lands on it.
		assertEquals(1, links.length);
		assertEquals(0, text.getSpanStart(links[0]));
		long t = SystemClock.uptimeMillis();
		// The movement method is called directly with the release event, as a real tap would do.
		detail.getMovementMethod().onTouchEvent(detail, text, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(server.getUrl() + "app/AppSale.php", loadedUrl(main));
		// The web screen gets one screenId when opened from a text link and another when opened
		// from the button.
		assertEquals(212, screen(main).getArguments().getInt("screenId"));

		main.doBackScreen();
		waitFor(main, NewsView.class);
		// Rows are rebuilt after the return, so the list is looked up again.
		TestBackend.idleUntil(() -> ((ListView) main.findViewById(R.id.newsList)).getChildCount() > 0);
		((ListView) main.findViewById(R.id.newsList)).getChildAt(0).findViewById(R.id.newsButton).performClick();
		assertEquals(server.getUrl() + "app/AppPush.php?PushId=31", loadedUrl(main));
		assertEquals(800, screen(main).getArguments().getInt("screenId"));
	}

	@Test
	public void talkBadgeIsCappedAt999AndShrinksWithItsDigits() throws Exception {
		// An unread count of 1500 is shown as 999.
		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 0, \"PopupCouponId\": 0, \"InformationRead\": 1, \"TalkUnreadCount\": 1500}");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		TestBackend.idleUntil(() -> ((TextView) main.findViewById(R.id.home_budge_3)).getText().toString().equals("999"));
		// Three digits are shown at 14sp.
		assertEquals(sp(main, 14), ((TextView) main.findViewById(R.id.home_budge_3)).getTextSize(), 0.01f);

		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 0, \"PopupCouponId\": 0, \"InformationRead\": 1, \"TalkUnreadCount\": 42}");
		// Tapping the Home tab fetches the update reply again, now with 42 unread.
		main.findViewById(R.id.buttonHome).performClick();
		// The view is looked up again on each check, since the home view may be rebuilt.
		TestBackend.idleUntil(() -> main.findViewById(R.id.home_budge_3) != null
				&& ((TextView) main.findViewById(R.id.home_budge_3)).getText().toString().equals("42"));
		// Two digits are shown at the larger 17sp.
		assertEquals(sp(main, 17), ((TextView) main.findViewById(R.id.home_budge_3)).getTextSize(), 0.01f);
	}

	private static float sp(MainActivity main, float size) {
		// Converts sp to pixels with the test's display metrics, in the same unit that getTextSize
		// returns.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, main.getResources().getDisplayMetrics());
	}

	@Test
	public void oneSlideIsAStillImageThatOpensItsUrl() throws Exception {
		// A single slide: ${server} in the reply becomes the server's own URL, as the assertion
		// below shows.
		TestBackend.reply("APIMainImage2.php", "{\"SlideSpeed\": 3, \"MainImage\": [{\"Url\": \"${server}app/AppOne.php\", \"Image\": \"${server}slide1.png\"}]}");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		View still = main.findViewById(R.id.sigle_slide);
		TestBackend.idleUntil(() -> still.getVisibility() == View.VISIBLE);
		// With one slide, a still image shows and the flipper is gone.
		assertEquals(View.GONE, main.findViewById(R.id.flipper).getVisibility());
		still.performClick();
		assertEquals(server.getUrl() + "app/AppOne.php", loadedUrl(main));
	}

	@Test
	public void slidesThatFailToLoadShowAnAlert() throws Exception {
		// A body that is not JSON for the slides request.
		TestBackend.reply("APIMainImage2.php", "Internal Server Error");
		TestBackend.launchApp(HomeView.class);
		TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("メイン画像を取得できませんでした。申し訳ございませんが再度お試しください。",
				shadowOf(alert).getMessage().toString());
	}
}
