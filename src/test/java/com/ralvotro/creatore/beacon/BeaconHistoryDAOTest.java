/*
 * Robolectric tests for BeaconHistoryDAO over an ActiveAndroid database that is set up before each
 * test and disposed after it. Rows are saved through a helper that uses a fixed serial and major,
 * so each row is found by its minor. The tests check that deleting by interval removes only the
 * older rows, and that findAll lists unread rows oldest first.
 */
package com.ralvotro.creatore.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * BeaconHistoryDAO's queries on rows saved through Model.save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconHistoryDAOTest {
	private static final String SER = "00000000-1111-2222-3333-444444444444";

	@Before
	public void setUp() {
		// The configured application is a plain Application, so ActiveAndroid is initialized by
		// hand here.
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Paired with initialize so that each test has its own ActiveAndroid session.
		ActiveAndroid.dispose();
	}

	/**
	 * Each call inserts a new row and returns the saved model, so a test can change it and save it
	 * again.
	 */
	private static BeaconHistory save(int minor, String title, int readFlag, long receiveAt) {
		BeaconHistory history = new BeaconHistory();
		history.ser = SER;
		history.maj = 10;
		history.min = minor;
		history.title = title;
		history.readFlag = readFlag;
		history.receive_at = new Date(receiveAt);
		history.func = 0;
		history.save();
		return history;
	}

	private static List<String> titles(List<BeaconHistory> histories) {
		List<String> titles = new ArrayList<String>();
		for (BeaconHistory history : histories) {
			titles.add(history.title);
		}
		return titles;
	}

	@Test
	public void deleteAllBeforeIntervalRemovesOnlyRowsOlderThanTheInterval() {
		long now = System.currentTimeMillis();
		// Older than the interval by one second, so this row should be deleted.
		save(1, "old", 0, now - BeaconHistoryDAO.mInterval - 1000);
		// Half the interval old, so this row should be kept.
		save(2, "recent", 0, now - BeaconHistoryDAO.mInterval / 2);

		BeaconHistoryDAO.deleteAllBeforeInterval(new Date(now));

		assertNull(BeaconHistoryDAO.find(SER, 10, 1));
		assertEquals("recent", BeaconHistoryDAO.find(SER, 10, 2).title);
		// findAll returns only unread rows; both rows were saved unread, so this shows exactly
		// what the deletion left.
		assertEquals(Arrays.asList("recent"), titles(BeaconHistoryDAO.findAll()));
	}

	@Test
	public void findAllListsUnreadRowsOldestFirst() {
		long now = System.currentTimeMillis();
		BeaconHistory late = save(1, "late", 0, now);
		save(2, "read", 1, now - 2000);
		save(3, "early", 0, now - 1000);

		// The read row is left out, and the others come in receive_at order: early (now − 1000)
		// before late (now).
		assertEquals(Arrays.asList("early", "late"), titles(BeaconHistoryDAO.findAll()));

		// Marked read and saved again: the same row, now out of the unread list.
		late.readFlag = 1;
		// Saving a model that was already saved updates its row instead of inserting a new one, as
		// findById on the same id confirms.
		late.save();
		assertEquals(Arrays.asList("early"), titles(BeaconHistoryDAO.findAll()));
		assertEquals(1, BeaconHistoryDAO.findById(String.valueOf(late.getId())).readFlag);
	}
}
