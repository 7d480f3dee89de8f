/*
 * Covers the survey list, the photo grid with its full-size pager, and the talk web board. Tests
 * reach screens through the side drawer or home buttons, wait with idleUntil for the screen class
 * and its loaded rows, and check both the text shown and the request parameters mServer records.
 * PhotoActivity is built by hand from the intent MainActivity recorded, because under Robolectric
 * a started activity is recorded but not run. The talk test covers camera access by page origin,
 * reloads on push, and saving a long-pressed image once storage permission is granted.
 */
package com.ralvotro.creatore.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.growthpush.GrowthPush;
import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.PhotoActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.fragments.EnqueteListView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.PhotoListView;
import com.ralvotro.creatore.fragments.TalkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import backend.BackendServer;

/** Surveys (208), photos (210 and PhotoActivity) and the talk board (216). */
@RunWith(RobolectricTestRunner.class)
public class SurveyPhotoTalkTest {
	private BackendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	@Test
	public void surveyRowOpensItsSurveyPage() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		openSideMenu(main, 1);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof EnqueteListView
				&& ((ListView) main.findViewById(R.id.enqueteListView)).getChildCount() == 2);
		ListView list = (ListView) main.findViewById(R.id.enqueteListView);
		assertEquals("0", mServer.lastRequest("APIEnqList.php").params.get("bid"));
		assertEquals("新メニューについてのご意見", ((TextView) list.getChildAt(1).findViewById(R.id.enqueteName)).getText().toString());

		// Row 1 carries survey id 22, which goes into eid next to the branch and the setting code.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(Constants.BASE_URL_APP + "AppEnqOriginalInput.php?bid=0&eid=22&c=C51600", webUrl(main));
	}

	@Test
	public void singleSurveyOpensAtOnceAndBackSkipsTheList() throws Exception {
		// An object reply, not an array, means a single survey. The screen skips the list and
		// builds the URL from BranchId 3 and UniqueEnqId 15.
		TestBackend.reply("APIEnqList.php", "{\"BranchId\": \"3\", \"UniqueEnqId\": 15}");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		openSideMenu(main, 1);
		assertEquals(Constants.BASE_URL_APP + "AppEnqOriginalInput.php?bid=3&eid=15&c=C51600", webUrl(main));

		// Back goes straight home, so the skipped list is not on the back stack.
		main.onBackPressed();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof HomeView);
	}

	@Test
	public void photoOpensFullSizeAtThatPhotoAndPagesThroughTheCategory() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		GridView grid = openPhotos(main);
		assertEquals("0", mServer.lastRequest("APIPhotoList.php").params.get("caid"));
		// The title's right button opens a dialog of categories: three entries, the third being
		// "料理".
		main.findViewById(R.id.main_title_rightBtn).performClick();
		ListAdapter categories = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(3, categories.getCount());
		assertEquals("料理", categories.getItem(2).toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A thumbnail tap starts PhotoActivity at that position, here 2.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		ViewPager pager = showPhotos(shadowOf(main).getNextStartedActivity());
		// PhotoActivity fetches the list again, with the same category the grid used.
		assertEquals("0", mServer.lastRequest("APIPhotoList.php").params.get("caid"));
		assertEquals(2, pager.getCurrentItem());
		assertPage(pager, "特製ケーキ", "パティシエ自慢の一品です。", "2024/04/10");

		// Switching without animation makes the scroll position match the new page at once.
		pager.setCurrentItem(1, false);
		TestBackend.idle(100);
		assertPage(pager, "季節のパスタ", "春野菜をたっぷり使いました。", "2024/04/05");
	}

	@Test
	public void photoStartIsThePositionInTheChosenCategory() throws Exception {
		TestBackend.reply("APIPhotoList.php", "[{\"Title\": \"季節のパスタ\", \"Comment\": \"春野菜\", \"Date\": \"2024/04/05\", \"Image\": \"${server}photo2.png\", \"ThumbImage\": \"${server}photo2_thumb.png\"},"
				+ "{\"Title\": \"特製ケーキ\", \"Comment\": \"自慢の一品\", \"Date\": \"2024/04/10\", \"Image\": \"${server}photo3.png\", \"ThumbImage\": \"${server}photo3_thumb.png\"}]");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		openPhotos(main);
		main.findViewById(R.id.main_title_rightBtn).performClick();
		// A null view is enough; only the position, category 2, is used.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		TestBackend.idleUntil(() -> "2".equals(mServer.lastRequest("APIPhotoList.php").params.get("caid")));
		// The button now shows the chosen category's name with a ▼ mark.
		assertEquals("料理▼", ((TextView) main.findViewById(R.id.main_title_rightBtn)).getText().toString());
		GridView grid = (GridView) main.findViewById(R.id.photoGrid);
		TestBackend.idleUntil(() -> grid.getChildCount() == 2);

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// Clearing the log makes the next lastRequest PhotoActivity's own fetch, not the grid's.
		mServer.clearRequests();
		ViewPager pager = showPhotos(shadowOf(main).getNextStartedActivity());
		assertEquals("2", mServer.lastRequest("APIPhotoList.php").params.get("caid"));
		// The start index is the position within the chosen category's list, 1, not a position
		// across all photos.
		assertEquals(1, pager.getCurrentItem());
		assertPage(pager, "特製ケーキ", "自慢の一品", "2024/04/10");
	}

	@Test
	public void talkLoadsReloadsOnTalkPushAndSavesAnImageOnceAllowed() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_3).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof TalkView && TestBackend.currentScreen(main).isResumed());
		WebView web = ((TalkView) TestBackend.currentScreen(main)).getWebView();
		assertEquals(Constants.APP_TALK_PAGE + "?c=C51600&bid=0", shadowOf(web).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
		// Camera access is granted only to pages from the server's origin and denied for any
		// other.
		assertEquals(1, askCamera(web, mServer.getUrl()).length);
		assertEquals(0, askCamera(web, "https://other.example/").length);

		// While in front, a push for page 7 leaves the board alone and one for page 11 reloads it.
		// The same page 11 push in the background does not, so exactly one reload is counted.
		inFront(main, true);
		GrowthPush.getInstance().getReceiveHandler().onReceive(main, push("7"));
		GrowthPush.getInstance().getReceiveHandler().onReceive(main, push("11"));
		inFront(main, false);
		GrowthPush.getInstance().getReceiveHandler().onReceive(main, push("11"));
		TestBackend.idle(100);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		String image = mServer.getUrl() + "talk1.png";
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's button asks for storage permission with request code 10020 and fetches
		// nothing until it is granted.
		popup.getContentView().findViewById(R.id.textButton).performClick();
		assertEquals(10020, shadowOf(main).getLastRequestedPermission().requestCode);
		TestBackend.idle(200);
		assertNull(mServer.lastRequest("talk1.png"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is delivered by hand, since Robolectric does not answer permission requests
		// itself.
		main.onRequestPermissionsResult(10020, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		TestBackend.idleUntil(() -> shadowOf(main.getContentResolver()).getInsertStatements().size() == 1);
		// The saved image is registered through a content insert carrying its mime type and file
		// path, and the file must hold the served bytes exactly.
		ContentValues saved = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("image/png", saved.getAsString("mime_type"));
		File file = new File(saved.getAsString("_data"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "MyPhoto"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/talk1.png").toPath()), Files.readAllBytes(file.toPath()));

		// a reply that is no image is not saved
		TestBackend.reply("talk2.php", "<html>Not found</html>");
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, mServer.getUrl() + "talk2.php"));
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.textButton).performClick();
		// After the fetch, the idle leaves time for a late insert to show; the count stays at 1.
		TestBackend.idleUntil(() -> mServer.lastRequest("talk2.php") != null);
		TestBackend.idle(500);
		assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());
	}

	/** A page of origin asks for the camera; the answer is what was granted (none when denied). */
	private static String[] askCamera(WebView web, String origin) {
		// The array lets the anonymous request hand back its answer. It stays null if neither
		// grant nor deny is called.
		String[][] answer = new String[1][];
		shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			@Override
			public Uri getOrigin() {
				return Uri.parse(origin);
			}

			@Override
			public String[] getResources() {
				return new String[]{RESOURCE_VIDEO_CAPTURE};
			}

			@Override
			public void grant(String[] resources) {
				answer[0] = resources;
			}

			@Override
			public void deny() {
				answer[0] = new String[0];
			}
		});
		return answer[0];
	}

	/** Whether the app's process is in the foreground, as MMApplication.isRunning asks. */
	private static void inFront(MainActivity main, boolean front) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = main.getPackageName();
		process.pkgList = new String[]{main.getPackageName()};
		// Importance alone decides in front or not: FOREGROUND for true, CACHED for false.
		process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private static Intent push(String page) {
		Intent intent = new Intent();
		// The Page extra picks the screen a push is for; the other extras are constant.
		intent.putExtra("ID", "501");
		intent.putExtra("Page", page);
		intent.putExtra("message", "新着トークがあります");
		return intent;
	}

	private static void openSideMenu(MainActivity main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// The position indexes the drawer's visible children: 0 opens photos and 1 surveys.
		drawer.performItemClick(drawer.getChildAt(position), position, position);
	}

	private static String webUrl(MainActivity main) throws Exception {
		// Waits for the web screen to be resumed before reading its WebView's last URL.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof MMWebView && TestBackend.currentScreen(main).isResumed());
		return shadowOf(((MMWebView) TestBackend.currentScreen(main)).getWebView()).getLastLoadedUrl();
	}

	/** Side menu "フォト" until the thumbnails show. */
	private static GridView openPhotos(MainActivity main) throws Exception {
		openSideMenu(main, 0);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof PhotoListView
				&& ((GridView) main.findViewById(R.id.photoGrid)).getChildCount() > 0);
		return (GridView) main.findViewById(R.id.photoGrid);
	}

	private static ViewPager showPhotos(Intent intent) throws Exception {
		assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume, so its pager exists.
		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) photos.findViewById(R.id.photo_pager);
		// The pager needs both an adapter and a built page before callers inspect it.
		TestBackend.idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
		return pager;
	}

	/** The page the pager shows (its child at the scroll position). */
	private static void assertPage(ViewPager pager, String title, String comment, String date) {
		View page = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll; if none
			// matches, page stays null and the asserts below throw.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				page = pager.getChildAt(i);
			}
		}
		assertEquals(title, ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
		assertEquals(comment, ((TextView) page.findViewById(R.id.photo_comment)).getText().toString());
		assertEquals(date, ((TextView) page.findViewById(R.id.photo_date)).getText().toString());
	}
}
