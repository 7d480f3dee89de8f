/*
 * Reads a random UUID from a private preferences file, creating and storing one on first use, so
 * that every instance in one installation returns the same value.
 */
package com.ralvotro.creatore.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id per installation, kept in the app's preferences: every instance returns the same one.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		// Locking on the class keeps two constructors in one process from both finding no id and
		// storing different ones.
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
			}
			uuid = UUID.fromString(id);
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
