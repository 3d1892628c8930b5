/*
 * Asks the system ConnectivityManager for the active network and returns 1 only when one exists
 * and is connected, else TYPE_NOT_CONNECTED, which is 0.
 */
package com.talveBex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static int TYPE_NOT_CONNECTED = 0;

	// TYPE_NOT_CONNECTED without a connected active network, 1 with one
	public static int getConnectivityStatus(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) return TYPE_NOT_CONNECTED;
		return 1;
	}

}
