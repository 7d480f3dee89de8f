/*
 * Stand-in for the BLE beacon library's BeaconLocationListener (jp.abidarma.android.ble.beacon):
 * a BeaconLocationManager's callbacks.
 */
package jp.abidarma.android.ble.beacon;

import java.util.ArrayList;

public interface BeaconLocationListener {
	void notifyStartedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region);

	void failedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error);

	void notifyEnterRegion(BeaconLocationManager mgr, BeaconRegion region);

	void notifyExitRegion(BeaconLocationManager mgr, BeaconRegion region);

	void notifyDeterminedStateForRegion(BeaconLocationManager mgr, BeaconRegion.RegionState state, BeaconRegion region);

	void notifyRangeBeaconsInRegion(BeaconLocationManager mgr, ArrayList<Beacon> beacons, BeaconRegion region);

	void failedRangingBeaconsInRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error);
}
