// Stand-in for the Google Maps UiSettings (Play services is a host program, not to be had here).
package com.google.android.gms.maps;

public class UiSettings {
}
