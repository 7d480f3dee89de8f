/*
 * Robolectric tests for the info tab and the screens it opens: the button menu, the push list, the
 * terms, privacy and contact pages, the transfer code flow and the Bluetooth LE gate on the beacon
 * entry. openInfoTab sets the LE feature before launch, because the button list depends on it:
 * seven buttons with it, six without. The helpers wait through TestBackend.idleUntil until the
 * current screen has the wanted class and is resumed, or until the button layout is filled, before
 * a test acts on it.
 */
package com.ralvotro.creatore.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.ContactView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.InfoView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.PrivacyPolicyView;
import com.ralvotro.creatore.fragments.PushListView;
import com.ralvotro.creatore.fragments.RegulationView;
import com.ralvotro.creatore.fragments.TransferCodeGetView;
import com.ralvotro.creatore.fragments.TransferCodeInputView;
import com.ralvotro.creatore.fragments.TransferCodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** Info tab (103) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
	/**
	 * Started anew in setUp; tests read the query parameters of the last request sent to each API.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	private MainActivity openInfoTab(boolean ble) throws Exception {
		// Must be set before launch so the info tab, built later, sees the feature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.buttonInfo).performClick();
		// The buttons come from an asynchronous menu request, so being on InfoView alone is not
		// enough.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof InfoView
				&& buttons(main).getChildCount() > 0);
		return main;
	}

	private static LinearLayout buttons(MainActivity main) {
		return (LinearLayout) main.findViewById(R.id.layout_buttons);
	}

	private static int screenId(MainActivity main) {
		// Reads the screenId argument the current screen was opened with, e.g. 301 for the beacon
		// entry.
		return TestBackend.currentScreen(main).getArguments().getInt("screenId");
	}

	private static String webUrl(MainActivity main) {
		WebView webView = ((MMWebView) TestBackend.currentScreen(main)).getWebView();
		// The last URL the shadow loaded, not one the page navigated to.
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void infoTabButtonsOpenTheirScreens() throws Exception {
		MainActivity main = openInfoTab(true);
		assertEquals("C51600", mServer.lastRequest("APIInfoTabMenu2.php").params.get("c"));

		List<String> titles = new ArrayList<>();
		List<Integer> screens = new ArrayList<>();
		// The layout is looked up again on each pass because backToInfo shows the tab again.
		for (int i = 0; i < buttons(main).getChildCount(); i++) {
			Button button = (Button) buttons(main).getChildAt(i);
			titles.add(button.getText().toString());
			button.performClick();
			// A fixed idle rather than a condition, then whatever screen is current is recorded.
			TestBackend.idle(50);
			screens.add(screenId(main));
			// Entries 5 and 6 are web pages, so their URLs are checked too.
			if (i == 5) {
				assertEquals(mServer.getUrl() + "app/AppAbout.php?ver=1.0.0", webUrl(main));
			} else if (i == 6) {
				assertEquals(mServer.getUrl() + "app/AppFaq.php", webUrl(main));
			}
			backToInfo(main);
		}
		assertEquals(Arrays.asList("ビーコンメッセージ", "お問い合わせ", "データ引き継ぎ", "利用規約", "プライバシーポリシー",
				"このアプリについて", "よくあるご質問"), titles);
		// With LE on, the beacon entry is first and opens 301; each id lines up with the title at
		// the same index.
		assertEquals(Arrays.asList(301, 303, 304, 302, 307, 308, 309), screens);
	}

	/** Taps the info tab's button with the title and waits for the screen of the class. */
	private static <T extends Fragment> T openEntry(MainActivity main, String title, Class<T> screen) throws Exception {
		// The loop clicks every button with a matching title and does not stop at the first.
		for (int i = 0; i < buttons(main).getChildCount(); i++) {
			Button button = (Button) buttons(main).getChildAt(i);
			if (button.getText().toString().equals(title)) {
				button.performClick();
			}
		}
		// Class and resumed state are both required before the screen is returned and cast.
		TestBackend.idleUntil(() -> screen.isInstance(TestBackend.currentScreen(main))
				&& TestBackend.currentScreen(main).isResumed());
		return screen.cast(TestBackend.currentScreen(main));
	}

	private static void backToInfo(MainActivity main) throws Exception {
		main.doBackScreen();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof InfoView
				&& buttons(main).getChildCount() > 0);
	}

	@Test
	public void pushListShowsDatedRowsAndOpensThePushPage() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		Bundle args = new Bundle();
		args.putString("branchId", "0");
		// branchId "0" is sent to the push API as bid=0.
		main.changeScreen(300, args);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof PushListView
				&& ((ListView) main.findViewById(R.id.pushListView)).getCount() == 3);
		assertEquals("0", mServer.lastRequest("APIPush.php").params.get("bid"));

		ListView list = (ListView) main.findViewById(R.id.pushListView);
		// Lays out the rows so getChildAt returns views whose texts can be read.
		shadowOf(list).populateItems();
		assertEquals("週末限定ポイント2倍キャンペーン", ((TextView) list.getChildAt(0).findViewById(R.id.pushItemTitle)).getText().toString());
		assertEquals("2026年04月12日", ((TextView) list.getChildAt(0).findViewById(R.id.pushItemDate)).getText().toString());

		// Row 1 opens screen 800 with the push page, carrying bid=0 and that row's PushId 1187.
		shadowOf(list).performItemClick(1);
		TestBackend.idle(50);
		assertEquals(800, screenId(main));
		assertEquals(mServer.getUrl() + "app/AppPush.php?s=51600&os=Android&id="
				+ main.getMMApplication().uuid + "&bid=0&PushId=1187", webUrl(main));
	}

	@Test
	public void termsPrivacyAndContactShowTheirPages() throws Exception {
		MainActivity main = openInfoTab(false);
		openEntry(main, "利用規約", RegulationView.class);
		// The page text arrives after a request, so the wait is on its opening words.
		TestBackend.idleUntil(() -> ((TextView) main.findViewById(R.id.regulation)).getText().toString().startsWith("利用規約\n\n第1条"));
		backToInfo(main);

		openEntry(main, "プライバシーポリシー", PrivacyPolicyView.class);
		TestBackend.idleUntil(() -> ((TextView) main.findViewById(R.id.privacy_policy)).getText().toString().startsWith("プライバシーポリシー\n\n1."));
		backToInfo(main);

		openEntry(main, "お問い合わせ", ContactView.class);
		WebView contact = (WebView) main.findViewById(R.id.contactView);
		TestBackend.idleUntil(() -> shadowOf(contact).getLastLoadedUrl() != null);
		// The contact page's c value is not the C51600 sent to the menu API.
		assertEquals(mServer.getUrl() + "customer/sv/CustomerAppContactInput.php?c=M00051600123",
				shadowOf(contact).getLastLoadedUrl());
	}

	@Test
	public void transferShowsTheCodeAndTakesOverWithATypedCode() throws Exception {
		MainActivity main = openInfoTab(false);
		openEntry(main, "データ引き継ぎ", TransferCodeView.class);
		main.findViewById(R.id.transferCodeGetBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof TransferCodeGetView
				&& ((EditText) main.findViewById(R.id.transferCode)).getText().toString().equals("TK7Q-29MX"));
		main.doBackScreen();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof TransferCodeView
				&& TestBackend.currentScreen(main).isResumed());

		main.findViewById(R.id.transferCodeInputBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof TransferCodeInputView
				&& TestBackend.currentScreen(main).isResumed());
		((EditText) main.findViewById(R.id.transferCode)).setText("AB12-CD34");
		// Cleared so the checks below see only the requests from this submit.
		mServer.clearRequests();
		main.findViewById(R.id.transferCodeInputBtn2).performClick();
		TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());

		assertEquals("AB12-CD34", mServer.lastRequest("APITransferUpdate.php").params.get("Code"));
		// The last request after a successful takeover is APISetting, so the settings are
		// reloaded.
		assertEquals("APISetting.php", mServer.getRequests().get(mServer.getRequests().size() - 1).name());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("データの引き継ぎが完了しました。 \n\n ご利用いただきありがとうございます。", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the done dialog leads back to HomeView.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof HomeView);
	}

	@Test
	public void transferFailureShowsTheServersError() throws Exception {
		// Set before launch, so every transfer submit in this test gets Update 0 with an Error
		// text.
		TestBackend.reply("APITransferUpdate.php", "{\"Update\": 0, \"Error\": \"コードの有効期限が切れています。\"}");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.changeScreen(306);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof TransferCodeInputView
				&& TestBackend.currentScreen(main).isResumed());

		main.findViewById(R.id.transferCodeInputBtn2).performClick();
		TestBackend.idle(100);
		// With an empty field the app shows a check message and sends nothing.
		assertEquals("コードをご確認ください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(mServer.lastRequest("APITransferUpdate.php"));

		((EditText) main.findViewById(R.id.transferCode)).setText("OLD-CODE");
		main.findViewById(R.id.transferCodeInputBtn2).performClick();
		TestBackend.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("データの引き継ぎに失敗しました。"));
		// The failure message joins a fixed opening with the server's Error text.
		assertEquals("データの引き継ぎに失敗しました。 \n\n コードの有効期限が切れています。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed takeover stays on the input screen (306).
		assertEquals(306, screenId(main));

		// A reply that is no JSON: the send failed, and the progress overlay is taken down.
		TestBackend.reply("APITransferUpdate.php", "<html>Internal Server Error</html>");
		main.findViewById(R.id.transferCodeInputBtn2).performClick();
		TestBackend.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("引き継ぎコードを送信できませんでした。"));
		// After a reply that is not JSON, the progress overlay must end up GONE.
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void withoutBluetoothLeTheBeaconEntryIsLeftOut() throws Exception {
		MainActivity main = openInfoTab(false);
		// Without LE there are six buttons and contact moves to the first place.
		assertEquals(6, buttons(main).getChildCount());
		assertEquals("お問い合わせ", ((Button) buttons(main).getChildAt(0)).getText().toString());
	}
}
