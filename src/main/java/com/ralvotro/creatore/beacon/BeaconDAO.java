/*
 * Static ActiveAndroid queries over stored Beacon rows: load every row, or load them all and
 * delete each one individually.
 */
package com.ralvotro.creatore.beacon;

import com.activeandroid.query.Select;

import java.util.List;

public class BeaconDAO {

    private String TAG = "BeaconDAO";

    public static void deleteAll() {
        List<Beacon> items = new Select().from(Beacon.class).execute();
        for (Beacon i : items) {
            i.delete();
        }
    }

    public static List<Beacon> findAll() {
        return new Select().from(Beacon.class).execute();
    }
}
