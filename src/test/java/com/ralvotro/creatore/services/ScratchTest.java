/*
 * Plays the scratch card through its screens. openScratch reaches ScratchView from home button 2
 * and gives the ScratchPaintView a drawing surface, after which touch events sent to it scratch
 * the card. A scratch sends APIScratchUpdate, and once enough is cleared the background turns into
 * the image Glide loads. useCard confirms use and waits for the used image to be fetched. Other
 * tests cover the waiting countdown, the history list with its used-card view, the touch geometry
 * and expiry text, all checked through the request log mServer keeps.
 */
package com.ralvotro.creatore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.ScratchHistoryListView;
import com.ralvotro.creatore.fragments.ScratchHistoryUseView;
import com.ralvotro.creatore.fragments.ScratchView;
import com.ralvotro.creatore.view.common.ScratchPaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import backend.BackendServer;

/** Scratch card (209), its history (700) and the used card (701). */
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	@Test
	public void scratchOpensTheCardSetsTheReminderAndUsesIt() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		ScratchPaintView card = openScratch(main);
		View view = card.getRootView();
		// Before scratching, the background is a plain BitmapDrawable, 320 wide in the sample;
		// after opening it becomes a GlideDrawable.
		Bitmap back = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imageBG)).getDrawable()).getBitmap();
		assertEquals(320, back.getWidth());
		assertEquals(View.GONE, view.findViewById(R.id.textNoScratch).getVisibility());

		scratch(card);
		TestBackend.idleUntil(() -> ((ImageView) view.findViewById(R.id.imageBG)).getDrawable() instanceof GlideDrawable);
		// The revealed image is fetched from the server, so its request shows the card opened.
		assertTrue(mServer.lastRequest("scratch_bg_after.png") != null);
		Map<String, String> sent = mServer.lastRequest("APIScratchUpdate.php").params;
		assertEquals("0", sent.get("bid"));
		assertEquals("12", sent.get("ScratchID"));
		assertEquals("2", sent.get("WinNo"));

		// NextScratchTime "01000000": the reminder fires in a day and posts PushText
		TestBackend.idleUntil(() -> view.findViewById(R.id.buttonScratchUse).getVisibility() == View.VISIBLE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The 60000 ms tolerance covers the time between scheduling the alarm and reading the
		// clock here.
		assertEquals(24 * 3600 * 1000.0, alarm.triggerAtTime - System.currentTimeMillis(), 60000);
		// Sending the PendingIntent fires the reminder now instead of waiting a day.
		alarm.operation.send();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("スクラッチに再挑戦できます！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		useCard(view);
		assertEquals("305", mServer.lastRequest("APIScratchUse.php").params.get("HistoryID"));
		// the used card no longer takes a scratch
		TestBackend.idleUntil(() -> !touch(card, MotionEvent.ACTION_DOWN, 10, 10));

		// the reminder opens the app on the scratch card of its branch
		MainActivity reopened = TestBackend.launchApp(shadowOf(notification.contentIntent).getSavedIntent(), ScratchView.class);
		assertEquals("0", TestBackend.currentScreen(reopened).getArguments().getString("branchId"));
	}

	@Test
	public void theCardOpensOnlyPastTheThresholdButTheScratchIsSentAtOnce() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		ScratchPaintView card = openScratch(main);
		ImageView background = (ImageView) card.getRootView().findViewById(R.id.imageBG);

		// One stroke through the middle clears too little to open the card, but the update must
		// still be sent.
		stroke(card, card.getHeight() / 2);
		TestBackend.idleUntil(() -> mServer.lastRequest("APIScratchUpdate.php") != null);
		// The pause gives a wrongly started reveal time to show up; the background stays a bitmap
		// and no revealed image is fetched.
		TestBackend.idle(300);
		assertTrue(background.getDrawable() instanceof BitmapDrawable);
		assertNull(mServer.lastRequest("scratch_bg_after.png"));

		scratch(card);
		TestBackend.idleUntil(() -> background.getDrawable() instanceof GlideDrawable);
		// Opening the card afterwards must not send a second update, so the count stays at 1.
		assertEquals(1, countRequests("APIScratchUpdate.php"));
	}

	@Test
	public void waitingCardCountsDownToNextScratchDayTime() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// next is 1 day 2 h 3 min 50 s ahead: (26*60+3)*60+50 = 93830 s. The seconds may tick down
		// before reading, which is why the regex accepts any seconds.
		long next = System.currentTimeMillis() + ((26 * 60 + 3) * 60 + 50) * 1000L;
		// ScratchCondition 2 with a NextScratchDayTime in yyyyMMddHHmmss puts the card in its
		// waiting state.
		TestBackend.reply("APIScratch.php", readSample("APIScratch.php").replace("\"ScratchCondition\": 1", "\"ScratchCondition\": 2")
				.replace("\"NextScratchDayTime\": \"\"", "\"NextScratchDayTime\": \"" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(next)) + "\""));
		main.findViewById(R.id.home_button_2).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ScratchView);
		View view = TestBackend.currentScreen(main).getView();
		TextView timer = (TextView) view.findViewById(R.id.textScratchTimer);
		TestBackend.idleUntil(() -> timer.getVisibility() == View.VISIBLE);

		assertTrue(timer.getText().toString(), timer.getText().toString().matches("1日 2時間 3分 [0-9]+秒"));
		assertEquals(View.VISIBLE, view.findViewById(R.id.textNoScratch).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.textNoScratch2).getVisibility());
		// INVISIBLE rather than GONE keeps the card's space in the layout while the countdown
		// shows.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.imageScratch).getVisibility());
		main.onBackPressed(); // stops the countdown timer
		// The short idle lets the timer stop before the test ends.
		TestBackend.idle(100);
	}

	@Test
	public void historyRowOpensTheOpenCardAndUsesIt() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// The history link sits in the scratch screen's layout, next to the card.
		openScratch(main).getRootView().findViewById(R.id.scratchHistory).performClick();
		ListView list = historyList(main);
		// The history request is made for the same branch, 0.
		assertEquals("0", mServer.lastRequest("APIScratchHistory.php").params.get("bid"));
		assertEquals("2等 ドリンク1杯無料", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());

		// Tapping the first row opens the used-card view for that history entry.
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ScratchHistoryUseView && TestBackend.currentScreen(main).isResumed());
		View view = TestBackend.currentScreen(main).getView();
		ScratchPaintView card = (ScratchPaintView) view.findViewById(R.id.imageScratch);
		// The used-card view has its own ScratchPaintView, which also needs a surface.
		giveSurface(card);
		TestBackend.idleUntil(() -> ((ImageView) view.findViewById(R.id.imageBG)).getDrawable() != null);
		assertEquals("使用する", ((TextView) view.findViewById(R.id.buttonScratchUse)).getText().toString());

		// the card's surface goes (the app leaves the screen) before the used image has loaded
		card.surfaceDestroyed(card.getHolder());
		// Use must still complete and fetch the used image with no surface, and the card must then
		// stop taking touches.
		useCard(view);
		assertEquals("305", mServer.lastRequest("APIScratchUse.php").params.get("HistoryID"));
		TestBackend.idleUntil(() -> !touch(card, MotionEvent.ACTION_DOWN, 10, 10));
	}

	@Test
	public void aTouchNearTheCardsLowerEdgeScratchesUnderTheFinger() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		ScratchPaintView card = openScratch(main);
		// the 500x300 cover with its 50 px margin (600x400) is fitted to the card and centred
		float scale = Math.min(card.getWidth() / 600f, card.getHeight() / 400f);
		float top = (card.getHeight() - 400 * scale) / 2;
		touch(card, MotionEvent.ACTION_DOWN, card.getWidth() / 2f, top + 320 * scale);
		// The update is sent only if that touch landed on the cover.
		TestBackend.idleUntil(() -> mServer.lastRequest("APIScratchUpdate.php") != null);
	}

	@Test
	public void historyShowsExpiryDateOrNoLimit() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		Bundle args = new Bundle();
		args.putString("bid", "0");
		// Screen 700 can be opened directly; it reads the branch from the "bid" argument.
		main.changeScreen(700, args);
		ListView list = historyList(main);

		// The first sample row has an end date followed by "まで", and the second has no limit and
		// shows "期限なし".
		assertEquals("2099年12月31日まで", ((TextView) list.getChildAt(0).findViewById(R.id.expiryDateView)).getText().toString());
		assertEquals("期限なし", ((TextView) list.getChildAt(1).findViewById(R.id.expiryDateView)).getText().toString());
	}

	/** Home button 2 (scratch) until the card is shown, with a surface to draw on. */
	private static ScratchPaintView openScratch(MainActivity main) throws Exception {
		main.findViewById(R.id.home_button_2).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ScratchView && TestBackend.currentScreen(main).isResumed());
		ScratchPaintView card = (ScratchPaintView) TestBackend.currentScreen(main).getView().findViewById(R.id.imageScratch);
		TestBackend.idleUntil(() -> card.getVisibility() == View.VISIBLE);
		giveSurface(card);
		return card;
	}

	private static ListView historyList(MainActivity main) throws Exception {
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof ScratchHistoryListView
				&& TestBackend.currentScreen(main).getView() != null
				&& ((ListView) TestBackend.currentScreen(main).getView().findViewById(R.id.scratchList)).getChildCount() == 2);
		return (ListView) TestBackend.currentScreen(main).getView().findViewById(R.id.scratchList);
	}

	/** The device creates the card's surface once it shows; Robolectric has none, so the test gives one. */
	private static void giveSurface(ScratchPaintView card) {
		// The bitmap is the card's size, and lockCanvas returns a new Canvas over it each time, so
		// drawing works without a real surface.
		final Bitmap screen = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
		card.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		});
	}

	/** Strokes across the whole card. */
	private static void scratch(ScratchPaintView card) {
		for (int i = 0; i < 20; i++) {
			// Twenty strokes at the centres of equal bands: y = h*(i+0.5)/20, so a 400 px card
			// gets 10, 30, up to 390.
			stroke(card, card.getHeight() * (i + 0.5f) / 20);
		}
	}

	private static void stroke(ScratchPaintView card, float y) {
		// Each stroke goes down at the left edge, moves to the right edge and lifts there.
		touch(card, MotionEvent.ACTION_DOWN, 0, y);
		touch(card, MotionEvent.ACTION_MOVE, card.getWidth(), y);
		touch(card, MotionEvent.ACTION_UP, card.getWidth(), y);
	}

	private static boolean touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the last argument is a meta state of 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean handled = view.dispatchTouchEvent(event);
		// The event goes back to the pool once dispatched; the caller only needs the handled flag.
		event.recycle();
		return handled;
	}

	/** The use button, confirmed ("使用"), until the used image was fetched. */
	private void useCard(View view) throws Exception {
		view.findViewById(R.id.buttonScratchUse).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the negative button carries the use action.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestBackend.idleUntil(() -> mServer.lastRequest("scratch_used.png") != null);
	}

	private int countRequests(String name) {
		int count = 0;
		// Counts matches across the whole log, where lastRequest only finds one.
		for (BackendServer.Request request : mServer.getRequests()) {
			if (request.name().equals(name)) {
				count++;
			}
		}
		return count;
	}

	private static String readSample(String name) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root; the samples are read as UTF-8.
		return new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/backend/data", name).toPath()), "UTF-8");
	}
}
