// Stand-in for Google Play services' ConnectionResult (a host program, not to be had here).
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
