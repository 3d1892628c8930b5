// Stand-in for the Google Maps BitmapDescriptorFactory (Play services is a host program, not to be
// had here).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
