/*
 * Stand-in for Google Maps' model.Marker (com.google.android.gms.maps.model): a pin on the map,
 * with an id unique among all markers, showing what its MarkerOptions gave.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final String mId;
	private final MarkerOptions mOptions;

	public Marker(String id, MarkerOptions options) {
		mId = id;
		mOptions = options;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}
}
