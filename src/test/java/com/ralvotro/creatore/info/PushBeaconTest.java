/*
 * Drives the app in Robolectric against the stub backend from TestBackend, checking that a Growth
 * Push message and a beacon region entry each lead to the right screen. Push tests hand an intent
 * to the Growth Push receive handler while the app's process is listed as cached. They then replay
 * the notification tap through the handler's open callback. Beacon tests store a beacon, launch
 * with BLE present, build the BgScanService that MainActivity asked for and report the region as
 * entered through BeaconLocationManager. Results are read from the stub server's recorded
 * requests, the shadowed notification manager, the BeaconHistory table and the screen in front.
 */
package com.ralvotro.creatore.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.SplashActivity;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.beacon.Beacon;
import com.ralvotro.creatore.beacon.BeaconData;
import com.ralvotro.creatore.beacon.BeaconHistory;
import com.ralvotro.creatore.beacon.BeaconHistoryDAO;
import com.ralvotro.creatore.beacon.BgScanService;
import com.ralvotro.creatore.fragments.BeaconListView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.InfoView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.PushListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.abidarma.android.ble.beacon.BeaconRegion;

/** Push notifications (Growth Push) and beacons (BgScanService) opening their screens. */
@RunWith(RobolectricTestRunner.class)
public class PushBeaconTest {
	/**
	 * Beacon identifier given to the stored beacon, and expected back as the ser parameter and in
	 * the beacon page URLs.
	 */
	private static final String SER = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

	private BackendServer mServer;
	private Application mApp;
	/**
	 * Set only by launchWithBeacon, so it stays null in the push tests and tearDown then skips it.
	 */
	private ServiceController<BgScanService> mService;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (mService != null) {
			// Ends the service built by launchWithBeacon so that it does not outlive its test.
			mService.unbind().destroy();
		}
	}

	private static String webUrl(MainActivity main) {
		// Throws ClassCastException when the screen in front is not an MMWebView; otherwise
		// returns the last URL its shadow WebView was told to load.
		return shadowOf(((MMWebView) TestBackend.currentScreen(main)).getWebView()).getLastLoadedUrl();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Delivers a push while the app is not in front, then opens it as a tap on its notification does. */
	private MainActivity openPush(Intent push, Class<MMWebView> screen) throws Exception {
		// A process list holding only this package at IMPORTANCE_CACHED makes the app look as if
		// it is not in front, the case in which the handler is expected to post a notification.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pkgList = new String[] {mApp.getPackageName()};
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		BaseReceiveHandler handler = (BaseReceiveHandler) GrowthPush.getInstance().getReceiveHandler();
		handler.onReceive(mApp, push);
		// The first posted notification must carry the push's message as its text, so every caller
		// has to set the message extra.
		assertEquals(push.getStringExtra("message"), shadowOf(notifications().get(0)).getContentText().toString());

		// The open callback is called in place of a real tap; the activity it starts is then
		// launched and run until the given screen is in front.
		handler.getCallback().onOpen(mApp, push);
		return TestBackend.launchApp(shadowOf(mApp).getNextStartedActivity(), screen);
	}

	@Test
	public void pushOpensItsServicePageWithItsBranch() throws Exception {
		Intent push = new Intent();
		push.putExtra("ID", "1203");
		push.putExtra("BranchID", "12");
		push.putExtra("Page", "4");
		push.putExtra("message", "本日ご予約の方にドリンク1杯サービス");
		MainActivity main = openPush(push, MMWebView.class);

		// BranchID 12 and Page 4 give screen 206 with the Push flag set, and the branch reaches
		// the page URL as bid.
		assertEquals(206, TestBackend.currentScreen(main).getArguments().getInt("screenId"));
		assertTrue(TestBackend.currentScreen(main).getArguments().getBoolean("Push"));
		assertEquals(mServer.getUrl() + "app/AppReservationMenu.php?c=C51600&bid=12", webUrl(main));
	}

	@Test
	public void pushWithoutPageOrBranchOpensItsDetailAboveThePushList() throws Exception {
		Intent push = new Intent();
		push.putExtra("ID", "1187");
		push.putExtra("message", "新メニュー登場");
		MainActivity main = openPush(push, MMWebView.class);

		// With neither Page nor BranchID the push opens its own detail page: bid is empty and
		// PushId carries the push's ID.
		assertEquals(mServer.getUrl() + "app/AppPush.php?s=51600&os=Android&id=" + main.getMMApplication().uuid
				+ "&bid=&PushId=1187", webUrl(main));
		// Going back from the detail must land on the push list, filled with the three rows of the
		// sample reply and requested with an empty bid.
		main.doBackScreen();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof PushListView
				&& ((ListView) main.findViewById(R.id.pushListView)).getCount() == 3);
		assertEquals("", mServer.lastRequest("APIPush.php").params.get("bid"));
		// The title bar's left button leads on from the push list to the info screen.
		main.findViewById(R.id.main_title_leftBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof InfoView);
	}

	/** Stores a beacon, starts the app with BLE and runs the BgScanService that MainActivity starts. */
	private MainActivity launchWithBeacon() throws Exception {
		Beacon beacon = new Beacon();
		// The beacon is saved before launch so that BeaconData can build the region the tests
		// later report as entered.
		beacon.ser = SER;
		beacon.maj = 100;
		beacon.min = 7;
		beacon.save();
		// MainActivity starts the scan service only when the device reports BLE, so the feature
		// must be set before launch.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity main = TestBackend.launchApp(HomeView.class);

		Intent start = shadowOf(mApp).getNextStartedService();
		assertEquals(BgScanService.CMD_START_MONITOR, start.getIntExtra(BgScanService.KEY_CMD, 0));
		// Robolectric does not run started services by itself, so the service is built from the
		// very intent MainActivity sent, then created and started with flags 0 and start id 1.
		mService = Robolectric.buildService(BgScanService.class, start).create().startCommand(0, 1);
		return main;
	}

	private int beaconTitleRequests() {
		// Counts every recorded APIBeaconTitle.php request, repeats included, and returns 0 when
		// none was made.
		int count = 0;
		for (BackendServer.Request request : mServer.getRequests()) {
			if (request.name().equals("APIBeaconTitle.php")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void beaconInTheBackgroundNotifiesAndOpensTheBeaconPage() throws Exception {
		launchWithBeacon();
		BeaconLocationManager.reportRegionState(BeaconRegion.RegionState.Inside, BeaconData.getRegions().get(0));
		// Entering the region with the app in the background must ask the server for the beacon's
		// title, keep it in a history row and post exactly one notification.
		TestBackend.idleUntil(() -> notifications().size() == 1);

		assertEquals(SER, mServer.lastRequest("APIBeaconTitle.php").params.get("ser"));
		assertEquals("100", mServer.lastRequest("APIBeaconTitle.php").params.get("maj"));
		assertEquals("7", mServer.lastRequest("APIBeaconTitle.php").params.get("min"));
		BeaconHistory history = BeaconHistoryDAO.findAll().get(0);
		assertEquals("渋谷店へようこそ！本日のおすすめをチェック", history.title);

		// The notification's pending intent opens SplashActivity with a beacon URI holding the
		// history row's id; launching it must show screen 2000 with the beacon page and mark the
		// row read.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("jp.ajg.creatore://beacon/" + history.getId(), open.getDataString());
		MainActivity main = TestBackend.launchApp(open, MMWebView.class);
		assertEquals(2000, TestBackend.currentScreen(main).getArguments().getInt("screenId"));
		assertTrue(webUrl(main).startsWith(mServer.getUrl() + "app/Beacon.php?s=51600&os=Android&id="
				+ main.getMMApplication().uuid + "&ser=" + SER + "&maj=100&min=7&seq="));
		assertEquals(1, BeaconHistoryDAO.findById(String.valueOf(history.getId())).readFlag);
	}

	@Test
	public void beaconInFrontShowsTheListOfUnreadMessages() throws Exception {
		// An already read row for another minor, 8, must stay out of the list of unread messages
		// checked below.
		BeaconHistory read = new BeaconHistory();
		read.ser = SER;
		read.maj = 100;
		read.min = 8;
		read.title = "既読のメッセージ";
		read.readFlag = 1;
		read.receive_at = new Date();
		read.save();
		MainActivity main = launchWithBeacon();
		// With the service bound, the region entry is expected to open the beacon list rather than
		// post a notification.
		mService.bind();

		BeaconLocationManager.reportRegionState(BeaconRegion.RegionState.Inside, BeaconData.getRegions().get(0));
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof BeaconListView
				&& TestBackend.currentScreen(main).getView() != null);
		ListView list = (ListView) main.findViewById(R.id.beaconListView);
		assertEquals(1, list.getCount());
		assertEquals(0, notifications().size());
		// The ListView is never laid out here, so populateItems is needed before getChildAt(0)
		// returns a row.
		shadowOf(list).populateItems();
		assertEquals("渋谷店へようこそ！本日のおすすめをチェック",
				((TextView) list.getChildAt(0).findViewById(R.id.pushItemTitle)).getText().toString());

		shadowOf(list).performItemClick(0);
		// The tapped row must open screen 800 with the beacon page for minor 7, the unread row's
		// beacon.
		TestBackend.idle(50);
		assertEquals(800, TestBackend.currentScreen(main).getArguments().getInt("screenId"));
		assertTrue(webUrl(main).contains("app/Beacon.php?s=51600&os=Android&id=" + main.getMMApplication().uuid
				+ "&ser=" + SER + "&maj=100&min=7&seq="));
	}

	@Test
	public void aBeaconIsAskedAgainOnlyAfterTheSettingsInterval() throws Exception {
		launchWithBeacon();
		BeaconRegion region = BeaconData.getRegions().get(0);
		BeaconLocationManager.reportRegionState(BeaconRegion.RegionState.Inside, region);
		TestBackend.idleUntil(() -> BeaconHistoryDAO.findAll().size() == 1);

		// BeaconInterval 5 (minutes): a row 4 minutes old still holds the beacon back.
		BeaconHistory history = BeaconHistoryDAO.findAll().get(0);
		history.receive_at = new Date(System.currentTimeMillis() - 4 * 60 * 1000);
		history.save();
		BeaconLocationManager.reportRegionState(BeaconRegion.RegionState.Inside, region);
		// A fixed wait is used because nothing should happen: after 300 ms the count must still be
		// 1.
		TestBackend.idle(300);
		assertEquals(1, beaconTitleRequests());

		// Six minutes back, 360000 ms, is past the interval, so the same entry now makes a second
		// title request.
		history.receive_at = new Date(System.currentTimeMillis() - 6 * 60 * 1000);
		history.save();
		BeaconLocationManager.reportRegionState(BeaconRegion.RegionState.Inside, region);
		TestBackend.idleUntil(() -> beaconTitleRequests() == 2);
	}
}
