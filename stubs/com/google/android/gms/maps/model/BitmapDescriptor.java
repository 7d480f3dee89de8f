/*
 * Stand-in for Google Maps' model.BitmapDescriptor (com.google.android.gms.maps.model): a marker
 * image. Nothing is drawn here, so it carries nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
