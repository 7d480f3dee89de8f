/*
 * Robolectric tests that start the app at the home screen against a local test server. They drive
 * MainActivity's tab buttons, title button, back key and changeScreen. Each step checks which
 * screen fragment is resumed and how many entries each tab's back stack holds.
 */
package com.ralvotro.creatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.InfoView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.ShopHPListView;
import com.ralvotro.creatore.fragments.WebListView;
import com.ralvotro.creatore.fragments.common.TabFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's tabs and per-tab back stack, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		// Clears the server's per-test replies and recorded requests before the app launches.
		TestBackend.start();
		mMain = TestBackend.launchApp(HomeView.class);
	}

	/**
	 * The helper waits for both the expected class and the resumed state, so assertions never run
	 * halfway through a fragment transaction.
	 */
	private void showsNow(final Class<?> screen) throws Exception {
		TestBackend.idleUntil(() -> screen.isInstance(TestBackend.currentScreen(mMain))
				&& TestBackend.currentScreen(mMain).isResumed());
	}

	@Test
	public void tabKeepsItsHistoryWhileAnotherTabIsUsedAndRetapClearsIt() throws Exception {
		mMain.findViewById(R.id.home_button_5).performClick();
		// Home is now under WebListView on the Home tab's stack.
		showsNow(WebListView.class);

		mMain.findViewById(R.id.buttonInfo).performClick();
		showsNow(InfoView.class);
		assertEquals(TabFragment.Info, mMain.getCurrentTabID());

		mMain.findViewById(R.id.buttonHome).performClick();
		showsNow(WebListView.class);
		// Back on the Home tab, its pushed WebListView returns; each tab still holds one entry.
		assertEquals(1, mMain.getBackStack().size(TabFragment.Home));
		assertEquals(1, mMain.getBackStack().size(TabFragment.Info));

		mMain.findViewById(R.id.buttonHome).performClick();
		showsNow(HomeView.class);
		// Tapping the current tab again empties its stack and shows home.
		assertEquals(0, mMain.getBackStack().size(TabFragment.Home));

		mMain.onBackPressed();
		// With the Home stack empty, back finishes the activity even though the Info tab still has
		// an entry.
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void titleButtonAndBackKeyReturnThroughTheTabHistory() throws Exception {
		mMain.findViewById(R.id.home_button_5).performClick();
		showsNow(WebListView.class);
		ListView list = (ListView) TestBackend.currentScreen(mMain).getView().findViewById(R.id.listView);
		// Taps the first link row, which opens in MMWebView on the same tab.
		list.performItemClick(list, 0, 0);
		showsNow(MMWebView.class);

		// The title bar's left button and the back key each remove one screen from the tab's
		// history.
		mMain.findViewById(R.id.main_title_leftBtn).performClick();
		showsNow(WebListView.class);
		mMain.onBackPressed();
		showsNow(HomeView.class);
	}

	@Test
	public void screenThatTurnsOffItsBackStackIsSkipped() throws Exception {
		// A one-branch list reply, served only during this test.
		TestBackend.reply("APIBranchList.php", "[{\"BranchId\":\"11\",\"BranchName\":\"渋谷店\",\"Address\":\"東京都\","
				+ "\"BranchImage\":\"\",\"ThumbImage\":\"\"}]");
		Bundle args = new Bundle();
		args.putInt("SV_VIEW", 203);
		// Opens the screen by id directly instead of through a tap; the test relies only on the
		// result being ShopHPListView.
		mMain.changeScreen(600, args);
		showsNow(ShopHPListView.class);
		// The shown screen gets branchId "0", not the id of the listed branch.
		assertEquals("0", TestBackend.currentScreen(mMain).getArguments().getString("branchId"));

		mMain.onBackPressed();
		// Back returns straight to home.
		showsNow(HomeView.class);
	}
}
