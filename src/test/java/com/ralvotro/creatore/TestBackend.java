package com.ralvotro.creatore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The backend stand-in shared by all tests: one server serving a per-test folder of replies first,
 * then the sample data. creatore.server points at it before the app's Constants load.
 */
public final class TestBackend {
	private static BackendServer sServer;
	private static File sReplies;

	private TestBackend() {
	}

	/** Starts the server once; each call clears the per-test replies and the recorded requests. */
	public static synchronized BackendServer start() throws IOException {
		if (sServer == null) {
			sReplies = Files.createTempDirectory("replies").toFile();
			sServer = new BackendServer(0, sReplies, new File("stubs/backend/data")).start();
			System.setProperty("creatore.server", sServer.getUrl());
		}
		for (File file : sReplies.listFiles()) {
			file.delete();
		}
		sServer.clearRequests();
		return sServer;
	}

	/** Serves body as the reply for the file name, in place of the sample data, for this test. */
	public static void reply(String name, String body) throws IOException {
		Files.write(new File(sReplies, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper (and lets background work finish) until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * Starts the app as its launcher does: SplashActivity loads the settings and starts
	 * MainActivity, which is then run until its first screen (through the image download on a
	 * first start) shows the screen of the given class.
	 */
	public static MainActivity launchApp(Intent launch, final Class<? extends Fragment> screen) throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		idleUntil(splash::isFinishing);
		// Other started activities (e.g. a permission request of an earlier MainActivity) may come first.
		Intent next;
		do {
			next = shadowOf(splash).getNextStartedActivity();
		} while (!MainActivity.class.getName().equals(next.getComponent().getClassName()));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idleUntil(() -> screen.isInstance(currentScreen(main)) && currentScreen(main).isResumed());
		return main;
	}

	public static MainActivity launchApp(Class<? extends Fragment> screen) throws Exception {
		return launchApp(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), screen);
	}

	/** The screen fragment MainActivity shows. */
	public static Fragment currentScreen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/** Adds the text of every visible, non-empty TextView under view, in layout order. */
	public static void visibleTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Idles the main looper for a while of real and fake time, for work that should not happen. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
