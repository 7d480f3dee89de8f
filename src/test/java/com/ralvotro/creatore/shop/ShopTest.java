/*
 * Robolectric tests of the shop tab and the shop page against a local BackendServer. Most tests
 * press buttonShop and wait in openShopTab until ShopListView shows the last shop. They then tap a
 * row, a grid cell or a map pin and check the ShopInfoView web page, the favourite button, the map
 * screen and the requests the app sent. Tests that need other data change one reply before launch,
 * through replySetting or TestBackend.reply. The package-level helpers replySetting and texts are
 * also used by ShopPagesAndMenuTest.
 */
package com.ralvotro.creatore.shop;

import static com.ralvotro.creatore.TestBackend.currentScreen;
import static com.ralvotro.creatore.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.SplashActivity;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.ShopInfoView;
import com.ralvotro.creatore.fragments.ShopListView;
import com.ralvotro.creatore.fragments.ShopMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Jobs 11 and 12: the shop tab (categories, list or grid, single shop, near-shop map) and the shop page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ShopTest {
	/**
	 * Started fresh for each test; the tests read what the app sent through lastRequest and
	 * getRequests.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	@Test
	public void shopTabListsShopsByCategoryAndANearbyPinOpensItsShop() throws Exception {
		// Only this test grants location, and it does so before the tab opens; the other tests run
		// without permission and so without a known position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final MainActivity main = openShopTab();

		List<String> texts = texts(main);
		assertTrue(texts.containsAll(List.of("東京エリア", "渋谷店", "新宿店", "神奈川エリア", "横浜店")));
		assertEquals("すべて▼", rightButton(main).getText().toString());
		assertEquals("0", mServer.lastRequest("APIShopList2.php").params.get("CaId"));
		// Until a location fix arrives the map stays invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.mapView).getVisibility());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.66);
		fix.setLongitude(139.70);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix at 35.66, 139.70 is pushed through the shadow LocationManager, as a real fix
		// would arrive.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		final GoogleMap map = map(main);
		// Three markers are expected, and the first one sits at the fix's latitude, as checked
		// below.
		idleUntil(() -> map.getMarkers().size() == 3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mapView).getVisibility());
		assertEquals(35.66, map.getMarkers().get(0).getPosition().latitude, 0.0001);
		Marker pin = map.getMarkers().get(2);
		assertEquals("新宿店", pin.getTitle());

		// The listener the app registered is called directly, which matches tapping the pin's info
		// window.
		map.getOnInfoWindowClickListener().onInfoWindowClick(pin);
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && currentScreen(main).isResumed());
		assertEquals(mServer.getUrl() + "app/AppShop.php?ShopId=12", shopPage(main));
	}

	@Test
	public void shopPageShowsTheFavouriteStateAndItsMapStartsNavigation() throws Exception {
		final MainActivity main = openShopTab();
		// Rows and item clicks live on the ListView that StickyListHeadersListView wraps.
		ListView list = ((ShopListView) currentScreen(main)).getView().<se.emilsjolander.stickylistheaders.StickyListHeadersListView>findViewById(R.id.shopListView).getWrappedList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && currentScreen(main).isResumed());

		assertEquals(mServer.getUrl() + "app/AppShop.php?ShopId=11", shopPage(main));
		assertEquals("お気に入り登録", ((TextView) main.findViewById(R.id.favorateBtn)).getText().toString());
		// No access request has been recorded yet when the page first resumes.
		assertNull(mServer.lastRequest("APIShopAccess.php"));

		main.findViewById(R.id.mapBtn).performClick();
		idleUntil(() -> currentScreen(main) instanceof ShopMapView && currentScreen(main).isResumed());
		final GoogleMap map = map(main);
		idleUntil(() -> map.getMarkers().size() == 1);
		assertEquals("渋谷店", map.getMarkers().get(0).getTitle());
		// The pin uses the shop's coordinates, 35.658 in latitude.
		assertEquals(35.658, map.getMarkers().get(0).getPosition().latitude, 0.0001);

		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		// With a package of that name installed, the right title button starts navigation, which
		// the next lines capture.
		shadowOf(main.getPackageManager()).installPackage(maps);
		rightButton(main).performClick();
		Intent navigation = shadowOf(main).getNextStartedActivity();
		// Coordinates keep four decimals (35.658 becomes 35.6580), and the shop name is
		// URI-encoded as q.
		assertEquals(Uri.parse("google.navigation:///?ll=35.6580,139.6982&q=" + Uri.encode("渋谷店")), navigation.getData());
	}

	@Test
	public void favouriteTapSendsU06AndSwitchesTheLabel() throws Exception {
		final MainActivity main = openShopTab();
		ListView list = ((ShopListView) currentScreen(main)).getView().<se.emilsjolander.stickylistheaders.StickyListHeadersListView>findViewById(R.id.shopListView).getWrappedList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && currentScreen(main).isResumed());

		final TextView favourite = (TextView) main.findViewById(R.id.favorateBtn);
		favourite.performClick();
		idleUntil(() -> favourite.getText().toString().equals("お気に入り解除"));
		// The update carries the ShopId of the first row, 11.
		assertEquals("11", mServer.lastRequest("APIFavoriteShopUpdate.php").params.get("ShopId"));
		assertEquals("お気に入りに登録しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Back from the shop's map, the page keeps the new state.
		main.findViewById(R.id.mapBtn).performClick();
		idleUntil(() -> currentScreen(main) instanceof ShopMapView && currentScreen(main).isResumed());
		// The left title button goes back from ShopMapView to ShopInfoView.
		main.findViewById(R.id.main_title_leftBtn).performClick();
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && currentScreen(main).isResumed());
		// The label is not reset to its first text when the page is shown again.
		assertEquals("お気に入り解除", ((TextView) main.findViewById(R.id.favorateBtn)).getText().toString());
	}

	@Test
	public void aShopWithoutCoordinatesGetsNoPinWhileNoLocationIsKnown() throws Exception {
		// The path is relative, so the test relies on running from the project root.
		String shops = new String(Files.readAllBytes(new File("stubs/backend/data/APIShopList2.php").toPath()), StandardCharsets.UTF_8);
		// Only the shop with these exact coordinate strings gets empty Latitude and Longitude; if
		// the data changes, replace matches nothing and the test runs with the coordinates
		// unchanged.
		TestBackend.reply("APIShopList2.php", shops.replace("\"35.6580\", \"Longitude\": \"139.6982\"", "\"\", \"Longitude\": \"\""));
		final MainActivity main = openShopTab();
		ListView list = ((ShopListView) currentScreen(main)).getView().<se.emilsjolander.stickylistheaders.StickyListHeadersListView>findViewById(R.id.shopListView).getWrappedList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && currentScreen(main).isResumed());
		main.findViewById(R.id.mapBtn).performClick();
		idleUntil(() -> currentScreen(main) instanceof ShopMapView && currentScreen(main).isResumed());
		// The shop has no coordinates and no permission was granted, so neither the shop nor the
		// user gets a marker.
		assertTrue(map(main).getMarkers().isEmpty());
	}

	@Test
	public void shopLinkOpensTheShopPageThroughA39() throws Exception {
		replySetting("\"ShopListDisplayMethod\": 0", "\"ShopListDisplayMethod\": 1");
		// A link to shop 13 enters through SplashActivity, as an outside link would.
		Intent link = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.setData(Uri.parse("jp.ajg.creatore://shop/13?seq=13"));
		final MainActivity main = TestBackend.launchApp(link, ShopInfoView.class);
		// Comparing from the expected string is null-safe while the web view has loaded nothing
		// yet.
		idleUntil(() -> (mServer.getUrl() + "app/AppShop.php?ShopId=13").equals(shopPage(main)));
		// The shop is looked up through APIShopList2.php with a ShopId parameter, which the test
		// name calls A39.
		assertEquals("13", mServer.lastRequest("APIShopList2.php").params.get("ShopId"));
		// The page is set up once, from the A39 reply, and counts one access.
		TestBackend.idle(300);
		// After extra idling, exactly one access is counted, so a second setup of the page would
		// fail here.
		assertEquals(1, mServer.getRequests().stream().filter(r -> r.name().equals("APIShopAccess.php")).count());
	}

	@Test
	public void gridCategoryChoiceIsKeptWhenComingBackFromAShop() throws Exception {
		// With ShopListDisplayMethod 1 the shops appear in shopGridView.
		replySetting("\"ShopListDisplayMethod\": 0", "\"ShopListDisplayMethod\": 1");
		final MainActivity main = openShopTab();
		rightButton(main).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		final GridView grid = (GridView) main.findViewById(R.id.shopGridView);
		// Category 2 holds only one shop, so a count of 1 means the new reply has replaced the
		// full list.
		idleUntil(() -> "2".equals(mServer.lastRequest("APIShopList2.php").params.get("CaId")) && grid.getCount() == 1);
		assertEquals("神奈川エリア▼", rightButton(main).getText().toString());

		// getCount covers the adapter, but the click needs a laid-out child view.
		idleUntil(() -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && mServer.lastRequest("APIShopAccess.php") != null);
		assertEquals("13", mServer.lastRequest("APIShopAccess.php").params.get("ShopId"));

		// After the clear, lastRequest can only find requests made after going back.
		mServer.clearRequests();
		main.findViewById(R.id.main_title_leftBtn).performClick();
		idleUntil(() -> currentScreen(main) instanceof ShopListView && mServer.lastRequest("APIShopList2.php") != null);
		// Going back reloads with the chosen category, not with 0.
		assertEquals("2", mServer.lastRequest("APIShopList2.php").params.get("CaId"));
		idleUntil(() -> texts(main).contains("横浜店"));
		assertEquals("神奈川エリア▼", rightButton(main).getText().toString());
		assertTrue(!texts(main).contains("渋谷店"));
	}

	@Test
	public void aSingleShopOpensItsPageAtOnce() throws Exception {
		// With one shop, the shop button skips the list and opens that shop's page at once.
		replySetting("\"ShopListCount\": 3", "\"ShopListCount\": 1");
		final MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.buttonShop).performClick();
		idleUntil(() -> currentScreen(main) instanceof ShopInfoView && currentScreen(main).isResumed());
		assertEquals(mServer.getUrl() + "app/AppShop.php?ShopId=11", shopPage(main));
		// The back button is hidden on that page.
		assertEquals(View.GONE, main.findViewById(R.id.main_title_leftBtn).getVisibility());
	}

	@Test
	public void aFailedCategoryListShowsTheErrorAlert() throws Exception {
		// A body that is not JSON makes the category load fail.
		TestBackend.reply("APIShopCategory2.php", "Internal Server Error");
		final MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.buttonShop).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("店舗リストを取得できませんでした。申し訳ございませんが再度お試しください。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The shop list is never asked for after the category load fails.
		assertNull(mServer.lastRequest("APIShopList2.php"));
	}

	private MainActivity openShopTab() throws Exception {
		final MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.buttonShop).performClick();
		// Yokohama-area rows come last in the sample data, so seeing that row means the whole list
		// has been shown.
		idleUntil(() -> currentScreen(main) instanceof ShopListView && texts(main).contains("横浜店"));
		return main;
	}

	/** Serves the sample settings with one value replaced. */
	static void replySetting(String from, String to) throws Exception {
		// The sample file is read again on every call, and replace changes every occurrence; if
		// from is not found, the settings are served unchanged and nothing fails here.
		String setting = new String(Files.readAllBytes(new File("stubs/backend/data/APISetting.php").toPath()), StandardCharsets.UTF_8);
		TestBackend.reply("APISetting.php", setting.replace(from, to));
	}

	private static TextView rightButton(MainActivity main) {
		return (TextView) main.findViewById(R.id.main_title_rightBtn);
	}

	private static String shopPage(MainActivity main) {
		// getLastLoadedUrl is null before any load, and this method throws if there is no current
		// screen or the screen has no view.
		return shadowOf((WebView) currentScreen(main).getView().findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** The screen's map, got as the app gets it. */
	private static GoogleMap map(MainActivity main) throws Exception {
		// The map fragment is the current screen's child, so it is looked up in the child fragment
		// manager, not the activity's.
		SupportMapFragment fragment = (SupportMapFragment) currentScreen(main).getChildFragmentManager().findFragmentById(R.id.mapFragment);
		// A one-element array lets the anonymous callback store the map, because captured locals
		// must be effectively final.
		final GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		// getMapAsync reports the map through the callback, so the result is only read after the
		// callback has run.
		idleUntil(() -> map[0] != null);
		return map[0];
	}

	/** The texts the current screen shows. */
	static List<String> texts(MainActivity main) {
		List<String> texts = new ArrayList<>();
		// While no screen or view exists, an empty list is returned, so polling conditions fail
		// instead of throwing.
		if (currentScreen(main) != null && currentScreen(main).getView() != null) {
			TestBackend.visibleTexts(currentScreen(main).getView(), texts);
		}
		return texts;
	}
}
