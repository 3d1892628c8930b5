/*
 * Creation loads the saved buddies, broadcasts severity 98, reports the GPS provider state and
 * then asks for GPS fixes at least 5 seconds apart with no minimum distance. Each fix is broadcast
 * at once on the listener's thread, while the network exchange is queued on one worker thread, so
 * exchanges run one at a time in fix order. The static fields hold the running flag, the last fix,
 * the buddy list and the credentials sent, so any class in the process can read or set them.
 */
package com.talveBex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracking service. It follows the GPS, reports each fix to the web service through CallSoap
 * and tells MainActivity what happened with "serviceBlah" broadcasts (see its receiver for the
 * severities).
 */
public class TrackingService extends Service {
	private static final String LOGTAG = "TrackingService";

	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning tells whether an instance of this
	 * service exists in this process.
	 */
	private static boolean running = false;
	public static Location lastLocation;
	public static buddiesList buddyList;
	public static String userName = "";
	public static String passWord = "";
	public static String infoField = "";
	public static Context ctx;

	aStatic checkThis = new aStatic();
	private LocationManager locationManager;
	/**
	 * A single thread, so exchanges never overlap and offline and sent are only touched from it.
	 */
	private final ExecutorService exchanger = Executors.newSingleThreadExecutor();
	/**
	 * Boxed so that null means nothing reported yet, which lets the first gpsState call always
	 * broadcast.
	 */
	private Boolean gpsOn;
	private boolean offline = false;
	private int sent = 0;

	public static boolean isRunning(){
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		buddyList = new buddiesList(this);
		sendBlah("", 98);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		gpsState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(gpsListener);
		exchanger.shutdown();
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started and stopped.
		return null;
	}

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			final double lat = location.getLatitude();
			final double lon = location.getLongitude();
			// Severity 99 carries latitude~longitude~provider, e.g. 52.2~4.4~gps for a GPS fix at
			// 52.2, 4.4.
			sendBlah(lat + "~" + lon + "~" + location.getProvider(), 99);
			Time t = new Time();
			t.set(location.getTime());
			sendBlah("GPS fix " + t.format("%H:%M"), 3);
			// The exchange does network work, so it leaves the listener's thread; lat and lon are
			// final so the task can capture them.
			exchanger.execute(new Runnable() {
				public void run() {
					exchange(lon, lat);
				}
			});
		}

		@Override
		public void onProviderDisabled(String provider) {
			gpsState(false);
		}

		@Override
		public void onProviderEnabled(String provider) {
			gpsState(true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	// -5 (connecting) or -1 (GPS off, MainActivity offers the settings), once per change: newer
	// Androids also tell a new listener that its provider is off
	private void gpsState(boolean on) {
		if (gpsOn != null && gpsOn == on) return;
		gpsOn = on;
		sendBlah("", on ? -5 : -1);
	}

	// runs off the main thread: one report to the web service and the buddies it answers with
	private void exchange(double lon, double lat) {
		// Every fix without a connection broadcasts -4 again; offline remembers it so the first
		// connected exchange broadcasts 0 once.
		if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
			offline = true;
			sendBlah("No connection", -4);
			return;
		}
		if (offline) {
			offline = false;
			sendBlah("", 0);
		}
		// Longitude comes before latitude, e.g. alice,alicepw,4.0,52.0,here.
		String comboStr = userName + "," + passWord + "," + lon + "," + lat + "," + infoField;
		String res = new CallSoap(buddyList).sandAndReceive(comboStr);
		sent++;
		checkThis.d(LOGTAG, "Exchange " + sent + ": " + res);
		// Severity 4 carries the web service's answer, then 11 the count of exchanges made since
		// the service started.
		sendBlah(res, 4);
		sendBlah("Sent: " + sent, 11);
	}

	/**
	 * LocalBroadcastManager keeps these inside the app; receivers read the extras blah and
	 * severity.
	 */
	private void sendBlah(String txt, int severity) {
		Intent intent = new Intent("serviceBlah");
		intent.putExtra("blah", txt);
		intent.putExtra("severity", severity);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
