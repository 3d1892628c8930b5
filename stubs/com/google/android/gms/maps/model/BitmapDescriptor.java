// Stand-in for the Google Maps BitmapDescriptor (Play services is a host program, not to be had
// here): the drawable that a marker shows.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
