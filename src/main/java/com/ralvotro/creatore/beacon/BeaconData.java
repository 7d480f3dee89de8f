/*
 * Builds the region list to watch from the stored Beacon rows, one BeaconRegion per row, in the
 * order the query returns them.
 */
package com.ralvotro.creatore.beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.BeaconRegion;

public class BeaconData {

    private BeaconData(){}

    public static ArrayList<BeaconRegion> getRegions(){


        List<Beacon> beaconList = BeaconDAO.findAll();
        ArrayList<BeaconRegion> beaconRegionList = new ArrayList<BeaconRegion>();

        for(int i=0;i<beaconList.size();i++){
            Beacon beacon = beaconList.get(i);
            // Identifiers follow list position, so the third row becomes "REGION-2"; a ser that is
            // not UUID text makes UUID.fromString throw and no list is returned.
            BeaconRegion region = new BeaconRegion(UUID.fromString(beacon.ser), beacon.maj, beacon.min, "REGION-" + i);
            beaconRegionList.add(region);
        }

        return beaconRegionList;

    }

}
