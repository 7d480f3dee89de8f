/*
 * Stand-in for the BLE beacon library's BeaconRegion (jp.abidarma.android.ble.beacon): the
 * beacons with one uuid/major/minor, under an identifier. Regions are equal when all four are.
 */
package jp.abidarma.android.ble.beacon;

import java.util.Objects;
import java.util.UUID;

public class BeaconRegion {
	public enum RegionState {
		Inside, Outside
	}

	private final UUID mUuid;
	private final int mMajor;
	private final int mMinor;
	private final String mIdentifier;
	private boolean mNotifyEntryStateOnDisplay;

	public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
		mUuid = uuid;
		mMajor = major;
		mMinor = minor;
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}

	public void setNotifyEntryStateOnDisplay(boolean notify) {
		mNotifyEntryStateOnDisplay = notify;
	}

	public boolean getNotifyEntryStateOnDisplay() {
		return mNotifyEntryStateOnDisplay;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BeaconRegion)) {
			return false;
		}
		BeaconRegion other = (BeaconRegion) o;
		return Objects.equals(mUuid, other.mUuid) && mMajor == other.mMajor && mMinor == other.mMinor
				&& Objects.equals(mIdentifier, other.mIdentifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mUuid, mMajor, mMinor, mIdentifier);
	}
}
