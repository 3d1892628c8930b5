// Stand-in for the Google Maps Marker (Play services is a host program, not to be had here): a pin
// kept in its map's list until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final List<Marker> map;
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private boolean visible = true;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.remove(this);
	}
}
