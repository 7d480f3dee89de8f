/*
 * Stand-in for Google Maps' model.Marker (com.google.android.gms.maps.model): a pin on the map,
 * with an id unique among all markers.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final String mId;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	public Marker(String id, MarkerOptions options) {
		mId = id;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
