/*
 * Drives the points and stamps screens through MainActivity under Robolectric. TestBackend serves
 * canned API replies and logs each request, so tests can check both what a screen shows and what
 * parameters it sent. Each test starts at the home screen through openPoints or openStamps, which
 * click home button 1 and wait until the target screen has its data. Stamp mode is chosen by
 * swapping the settings reply before launch. Screen changes are asynchronous, so each step that
 * moves screens is followed by TestBackend.idleUntil on the expected screen class or content, and
 * webUrl reads the URL the web screen last loaded.
 */
package com.ralvotro.creatore.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.ExchangeListView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.MemberEditWebView;
import com.ralvotro.creatore.fragments.PointView;
import com.ralvotro.creatore.fragments.StampView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

/**
 * Points (201) and stamps (202) from the home menu's point button: balance, sheet, buttons by
 * flags, expiry, history, the terminal page for a typed or scanned code, and the exchange check.
 */
@RunWith(RobolectricTestRunner.class)
public class PointStampTest {
	/**
	 * The whole condition text is compared, so any change to the app's wording must be copied
	 * here.
	 */
	private static final String NOT_REGIST = "メールアドレスの認証が完了しておりません。登録メールアドレスに届いている本登録用URLにアクセスし、本登録を完了させてください。";

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server, whose request log is what lastRequest searches by file
		// name.
		server = TestBackend.start();
	}

	@Test
	public void pointsShowBalanceExpiryHistoryAndExchange() throws Exception {
		MainActivity main = openPoints();
		assertEquals("所持ポイント", text(main, R.id.titleView));
		// tp 1 is the points mode of the unit request; the stamp tests expect 2 in the same
		// parameter.
		assertEquals("1", server.lastRequest("APIUnit.php").params.get("tp"));
		// With the default sample settings all five action buttons must be visible; a reply flag
		// that hides any one of them fails this loop.
		for (int id : new int[] {R.id.expiryBtn, R.id.historyBtn, R.id.qrcodeBtn, R.id.codeBtn, R.id.pointExchangeBtn}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}

		main.findViewById(R.id.expiryBtn).performClick();
		// The dialog has one line per expiring batch: the date, four spaces, the amount and the
		// unit, each line ending in a newline. The two sample batches, 4 and 2, add up to the
		// balance of 6 that openPoints waits for.
		assertEquals("2026/09/30    4ポイント\n2026/12/31    2ポイント\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		main.findViewById(R.id.historyBtn).performClick();
		// The history page's query carries the setting code C51600, the same code NetworkTest
		// reads from the settings reply.
		assertEquals("https://www.app-host.example/app/AppUnitHistory.php?c=C51600", webUrl(main));

		main.onBackPressed();
		// Back rebuilds PointView, and waiting for the balance again makes sure its buttons exist
		// before the next click.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof PointView && "6".equals(text(main, R.id.pointTextview)));
		main.findViewById(R.id.pointExchangeBtn).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ExchangeListView);
		// The exchange list gets the branch and the mode as fragment arguments, here branch "0"
		// and tp "1".
		assertEquals("0", TestBackend.currentScreen(main).getArguments().getString("branchId"));
		assertEquals("1", TestBackend.currentScreen(main).getArguments().getString("tp"));
	}

	@Test
	public void typedCodeAndQrScanOpenTheTerminalPage() throws Exception {
		// The permission is granted before the screen opens so that the location fix simulated
		// below can reach the app.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = openPoints();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6581);
		fix.setLongitude(139.7017);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// isInitialLatLong turns false once the activity has taken a fix. Without this wait the
		// URL could carry other coordinates than 35.6581 and 139.7017.
		TestBackend.idleUntil(() -> !main.isInitialLatLong());
		// This is a regex prefix, so its dots and question mark are escaped; the app's uuid is
		// appended as it stands.
		String touch = "https://www\\.app-host\\.example/customer/sv/CustomerTouch\\.php\\?s=51600&os=Android&id="
				+ main.getMMApplication().uuid;

		// The code button opens a dialog with a text field, and its positive button submits what
		// was typed.
		main.findViewById(R.id.codeBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("A1B2C3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String url = webUrl(main);
		// SEQ is matched only as 14 digits, not as a fixed value, while the coordinates must match
		// the simulated fix exactly.
		assertTrue(url, url.matches(touch + "&TerminalType=code&code=A1B2C3&SEQ=\\d{14}&latitude=35\\.6581&longitude=139\\.7017"));

		main.onBackPressed();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof PointView && "6".equals(text(main, R.id.pointTextview)));
		main.findViewById(R.id.qrcodeBtn).performClick();
		// The QR button starts the scanner for a result instead of opening a page. receiveResult
		// hands back SCAN_RESULT as if a scan had finished, and the app builds the same URL with
		// TerminalType=qr.
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR778899"));
		url = webUrl(main);
		assertTrue(url, url.matches(touch + "&TerminalType=qr&code=QR778899&SEQ=\\d{14}&latitude=35\\.6581&longitude=139\\.7017"));
	}

	@Test
	public void exchangeCheckShowsTheFirstBlockingStateAndLeadsToMemberEdit() throws Exception {
		// Both ErrorMail and NotRegist are set, and the condition line must show the NotRegist
		// text, so this test pins which state wins when several block the exchange.
		TestBackend.reply("APIExchangeCheck.php", "{\"NeedMail\": 0, \"ErrorMail\": 1, \"NotRegist\": 1}");
		MainActivity main = openPoints();
		assertEquals(NOT_REGIST, text(main, R.id.point_condition));

		// While the exchange is blocked, the button opens this dialog instead of the exchange
		// list.
		main.findViewById(R.id.pointExchangeBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("交換不可", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("メールアドレスが仮登録です。"));
		// The dialog's positive button leads to the member edit web screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof MemberEditWebView);
	}

	@Test
	public void stampsShowSheetGridButtonsAndExchange() throws Exception {
		MainActivity main = openStamps();
		// Stamp mode sends tp 2 where points send 1.
		assertEquals("2", server.lastRequest("APIUnit.php").params.get("tp"));
		assertEquals("3 シート目", text(main, R.id.sheet_no));
		// The sample unit of 6 on a 10-cell sheet reads "6 / 10", and the grid adapter has one
		// cell per slot, so 10.
		assertEquals("6 / 10", text(main, R.id.stamp_no));
		assertEquals(10, ((GridView) main.findViewById(R.id.stamp_grid)).getAdapter().getCount());
		for (int id : new int[] {R.id.expiryBtn, R.id.historyBtn, R.id.qrcodeBtn, R.id.codeBtn, R.id.pointExchangeBtn}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}

		main.findViewById(R.id.pointExchangeBtn).performClick();
		// The request parameters are compared only after the item list request exists, because the
		// list screen can show before it sends that request.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ExchangeListView
				&& server.lastRequest("APIExchangeItemList.php") != null);
		// Both exchange requests carry tp 2, so stamp mode holds through the exchange.
		assertEquals("2", server.lastRequest("APIExchangeCheck.php").params.get("tp"));
		assertEquals("2", server.lastRequest("APIExchangeItemList.php").params.get("tp"));
	}

	@Test
	public void stampCellsShowOnOffAndPrivilegeMarks() throws Exception {
		MainActivity main = openStamps();
		GridView grid = (GridView) main.findViewById(R.id.stamp_grid);
		// Unit 6 and privileges "3,10": cells 1-6 stamped, 3 and 10 privilege cells. The sample marks
		// differ in width: on 40, off 42, privilege on 44, privilege off 46.
		int[] widths = {40, 40, 44, 40, 40, 40, 42, 42, 42, 46};
		ImageView[] cells = new ImageView[widths.length];
		for (int i = 0; i < cells.length; i++) {
			// getView with no convertView builds a fresh cell for each position without waiting
			// for the grid to lay out children.
			cells[i] = (ImageView) grid.getAdapter().getView(i, null, grid);
		}
		// Cell images load asynchronously, so the check repeats until every width matches. For
		// example, index 2 (cell 3) is stamped and a privilege cell, so 44, and index 9 (cell 10)
		// is a privilege cell past the unit of 6, so 46.
		TestBackend.idleUntil(() -> {
			for (int i = 0; i < cells.length; i++) {
				Drawable image = cells[i].getDrawable();
				if (!(image instanceof BitmapDrawable) || ((BitmapDrawable) image).getBitmap().getWidth() != widths[i]) {
					return false;
				}
			}
			return true;
		});
	}

	private MainActivity openPoints() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_1).performClick();
		// Waiting for the balance "6" makes sure the unit reply has reached the screen, not just
		// that PointView is shown.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof PointView && "6".equals(text(main, R.id.pointTextview)));
		return main;
	}

	private MainActivity openStamps() throws Exception {
		// In the settings reply UnitFlag 1 is replaced by 2, which sends home button 1 to
		// StampView instead of PointView.
		TestBackend.reply("APISetting.php", CouponTest.setting("\"UnitFlag\": 1", "\"UnitFlag\": 2"));
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_1).performClick();
		// The wait includes the grid adapter because callers read the grid right after this
		// returns.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof StampView
				&& ((GridView) main.findViewById(R.id.stamp_grid)).getAdapter() != null);
		return main;
	}

	private static String webUrl(MainActivity main) throws Exception {
		// The wait includes the fragment's view, so getWebView is read only after the web screen
		// has built it; the URL is the last one its shadow recorded.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof MMWebView && TestBackend.currentScreen(main).getView() != null);
		return shadowOf(((MMWebView) TestBackend.currentScreen(main)).getWebView()).getLastLoadedUrl();
	}

	private static String text(MainActivity main, int id) {
		// id must name a TextView in the current layout; a missing view throws
		// NullPointerException.
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
