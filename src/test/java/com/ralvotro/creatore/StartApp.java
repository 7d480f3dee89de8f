/*
 * A single Robolectric test that launches the app through SplashActivity and waits for the home
 * screen and the login bonus dialog. It prints the visible texts of both, then checks two menu
 * labels and the news title from the sample data.
 */
package com.ralvotro.creatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralvotro.creatore.fragments.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the backend stand-in serves the sample data, the app starts from its launcher
 * (SplashActivity) and the home screen's texts are printed. Run alone: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void homeShowsTheSampleData() throws Exception {
		TestBackend.start();
		MainActivity main = TestBackend.launchApp(HomeView.class);
		// Waiting for the last menu label to become visible means the texts printed below are
		// complete.
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main).getView().findViewById(R.id.home_text_5).getVisibility() == View.VISIBLE);

		// The dialog is awaited on its own, because it may show after the menus are filled.
		TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

		List<String> texts = new ArrayList<>();
		TestBackend.visibleTexts(main.getWindow().getDecorView(), texts);
		System.out.println("Home screen shows:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		List<String> dialog = new ArrayList<>();
		// The dialog has its own window, so its texts are collected from that window's decor view
		// and not from the activity's.
		TestBackend.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
		System.out.println("Login bonus dialog shows:");
		for (String text : dialog) {
			System.out.println("  " + text);
		}
		assertEquals("クーポン", ((TextView) main.findViewById(R.id.home_text_0)).getText().toString());
		assertEquals("リンク集", ((TextView) main.findViewById(R.id.home_text_5)).getText().toString());
		assertTrue(texts.contains("春の感謝セールのお知らせ"));
	}
}
