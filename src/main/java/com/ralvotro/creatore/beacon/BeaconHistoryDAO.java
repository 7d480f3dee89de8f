/*
 * Static queries over BeaconHistory rows: look one up by beacon identity or by id, list the rows
 * with readFlag 0 oldest first, and purge rows received before a sliding time window.
 */
package com.ralvotro.creatore.beacon;

import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

public class BeaconHistoryDAO {

    private static String TAG = "BeaconHistoryDAO";

    /**
     * Purge window in milliseconds, 1000 * 60 * 1 = 60000; public and mutable, read on each purge.
     */
    public static long mInterval = 1000 * 60 * 1;


    public static BeaconHistory find(String ser, int major, int minor) {
        // When several rows match, ordering by RANDOM() makes executeSingle return an arbitrary
        // one; when none match the result is null.
        return new Select()
                .from(BeaconHistory.class)
                .where("ser = ? and maj=? and min=?", ser, major, minor)
                .orderBy("RANDOM()")
                .executeSingle();
    }


    public static BeaconHistory findById(String id) {
        return new Select()
                .from(BeaconHistory.class)
                .where("Id = ?", id)
                .orderBy("RANDOM()")
                .executeSingle();
    }


    public static void deleteAllBeforeInterval(Date now) {
        long interval = mInterval;
        // A zero window falls back to 1000 ms, so the most recent second of rows is still kept.
        if (interval == 0) {
            interval = 1000;
        }
        // Moves the caller's Date back in place: with 60000 ms, a time of 500000 becomes 440000,
        // and every row received before 440000 is deleted.
        now.setTime(now.getTime() - interval);
        List<BeaconHistory> items = new Select().from(BeaconHistory.class)
                .where("receive_at < ?", now.getTime()).execute();
        for (BeaconHistory i : items) {
            i.delete();
        }
    }

    public static List<BeaconHistory> findAll() {
        return new Select().from(BeaconHistory.class).where("readFlag = ?", 0).orderBy("receive_at").execute();
    }

}
