/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera move. Nothing is
 * drawn here, so it carries nothing.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
