package com.ralvotro.creatore.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.InfoView;
import com.ralvotro.creatore.fragments.MMWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Info tab (103) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	private MainActivity openInfoTab(boolean ble) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.buttonInfo).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof InfoView
				&& buttons(main).getChildCount() > 0);
		return main;
	}

	private static LinearLayout buttons(MainActivity main) {
		return (LinearLayout) main.findViewById(R.id.layout_buttons);
	}

	private static int screenId(MainActivity main) {
		return TestBackend.currentScreen(main).getArguments().getInt("screenId");
	}

	private static String webUrl(MainActivity main) {
		WebView webView = ((MMWebView) TestBackend.currentScreen(main)).getWebView();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void infoTabButtonsOpenTheirScreens() throws Exception {
		MainActivity main = openInfoTab(true);
		assertEquals("C51600", mServer.lastRequest("APIInfoTabMenu2.php").params.get("c"));

		List<String> titles = new ArrayList<>();
		List<Integer> screens = new ArrayList<>();
		for (int i = 0; i < buttons(main).getChildCount(); i++) {
			Button button = (Button) buttons(main).getChildAt(i);
			titles.add(button.getText().toString());
			button.performClick();
			TestBackend.idle(50);
			screens.add(screenId(main));
			if (i == 5) {
				assertEquals(mServer.getUrl() + "app/AppAbout.php?ver=1.0.0", webUrl(main));
			} else if (i == 6) {
				assertEquals(mServer.getUrl() + "app/AppFaq.php", webUrl(main));
			}
			main.doBackScreen();
			TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof InfoView
					&& buttons(main).getChildCount() > 0);
		}
		assertEquals(List.of("ビーコンメッセージ", "お問い合わせ", "データ引き継ぎ", "利用規約", "プライバシーポリシー",
				"このアプリについて", "よくあるご質問"), titles);
		assertEquals(List.of(301, 303, 304, 302, 307, 308, 309), screens);
	}

	@Test
	public void withoutBluetoothLeTheBeaconEntryIsLeftOut() throws Exception {
		MainActivity main = openInfoTab(false);
		assertEquals(6, buttons(main).getChildCount());
		assertEquals("お問い合わせ", ((Button) buttons(main).getChildAt(0)).getText().toString());
	}
}
