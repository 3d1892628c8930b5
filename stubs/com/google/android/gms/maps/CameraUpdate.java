// Stand-in for the Google Maps CameraUpdate (Play services is a host program, not to be had here):
// the target and zoom that a camera move goes to; null keeps the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
