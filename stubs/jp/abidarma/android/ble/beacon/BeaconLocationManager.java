/*
 * Stand-in for the BLE beacon library's BeaconLocationManager (jp.abidarma.android.ble.beacon),
 * which scans for beacons over Bluetooth LE. Here it only keeps the regions it monitors and
 * ranges; a run plays the device with BeaconLocationManager.reportRegionState(state, region),
 * which reaches the listener of every manager monitoring that region on the main thread.
 */
package jp.abidarma.android.ble.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconLocationManager {
	private static final String TAG = BeaconLocationManager.class.getSimpleName();
	private static final List<BeaconLocationManager> sMonitoring = new ArrayList<BeaconLocationManager>();

	private BeaconLocationListener mListener;
	private final Set<BeaconRegion> mMonitoredRegions = new HashSet<BeaconRegion>();
	private final Set<BeaconRegion> mRangedRegions = new HashSet<BeaconRegion>();

	public static class Error {
		private final int mErrorCode;

		public Error(int errorCode) {
			mErrorCode = errorCode;
		}

		public int getErrorCode() {
			return mErrorCode;
		}
	}

	public BeaconLocationManager(Context context) {
	}

	public void setListener(BeaconLocationListener listener) {
		mListener = listener;
	}

	public void startMonitoringForRegion(BeaconRegion region) {
		mMonitoredRegions.add(region);
		if (!sMonitoring.contains(this)) {
			sMonitoring.add(this);
		}
	}

	public void stopMonitoringForRegion(BeaconRegion region) {
		mMonitoredRegions.remove(region);
		if (mMonitoredRegions.isEmpty()) {
			sMonitoring.remove(this);
		}
	}

	public void startRangingBeaconsInRegion(BeaconRegion region) {
		mRangedRegions.add(region);
	}

	public void stopRangingBeaconsInRegion(BeaconRegion region) {
		mRangedRegions.remove(region);
	}

	public Set<BeaconRegion> getMonitoredRegions() {
		return new HashSet<BeaconRegion>(mMonitoredRegions);
	}

	public Set<BeaconRegion> getRangedRegions() {
		return new HashSet<BeaconRegion>(mRangedRegions);
	}

	/**
	 * The device determined the state of region: posts notifyDeterminedStateForRegion to the
	 * listener of each manager monitoring it, on the main thread.
	 */
	public static void reportRegionState(final BeaconRegion.RegionState state, final BeaconRegion region) {
		Log.d(TAG, "reportRegionState " + state + " " + region.getIdentifier());
		Handler handler = new Handler(Looper.getMainLooper());
		for (final BeaconLocationManager manager : new ArrayList<BeaconLocationManager>(sMonitoring)) {
			if (manager.mMonitoredRegions.contains(region)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (manager.mListener != null) {
							manager.mListener.notifyDeterminedStateForRegion(manager, state, region);
						}
					}
				});
			}
		}
	}
}
