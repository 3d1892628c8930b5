/*
 * Robolectric tests that run MainActivity and TrackingService together against a local
 * BuddyWebService. setUp stores alice's credentials with centerMap on and writes three buddies:
 * bob and dave without a position and carol with one. Fixes are fed through the shadow
 * LocationManager; the service exchanges on its own worker thread, so the tests poll with waitFor,
 * idling the main looper, until the activity shows the result. They cover a reported fix with
 * pinned buddies, losing the network, stopping the service, and GPS being off and then turned on.
 */
package com.talveBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import stubserver.BuddyWebService;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	private HttpServer server;
	private ServiceController<TrackingService> service;
	private ActivityController<MainActivity> screen;
	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		server = BuddyWebService.start(0, new File("stubs/accounts.txt"));
		System.setProperty("soapAddress", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("userName", "alice").putString("password", "alicepw").putString("centerMap", "1").commit();
		FileWriter w = new FileWriter(new File(context.getFilesDir(), buddiesList.FILENAME));
		w.write("<buddies><buddy name=\"bob\" key=\"bk2\" lon=\"\" lat=\"\" lastSeen=\"\" onLine=\"0\"/>"
				+ "<buddy name=\"carol\" key=\"ck3\" lon=\"5.0\" lat=\"51.0\" lastSeen=\"2020-01-01 10:00\" onLine=\"0\"/>"
				+ "<buddy name=\"dave\" key=\"dk4\" lon=\"\" lat=\"\" lastSeen=\"\" onLine=\"0\"/></buddies>");
		w.close();
	}

	@After
	public void tearDown() {
		// The first test destroys the service itself, so only one still running is destroyed here.
		if (TrackingService.isRunning()) service.destroy();
		// its receiver would stay with the LocalBroadcastManager, which outlives the test
		screen.destroy();
		server.stop(0);
	}

	/**
	 * Polls up to 200 times 50 ms, about 10 seconds, idling the main looper each round so
	 * broadcasts sent from the worker thread reach the activity; fails if done is still false.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Counts fixes so that each one gets a later elapsed time.
	 */
	private long fixes;

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// a minute apart, past the service's minimum time between updates
		l.setElapsedRealtimeNanos(++fixes * 60000000000L);
		// The shadow hands the fix to the GPS listener the service registered.
		shadowOf(locationManager).simulateLocation(l);
	}

	private static int icon(Marker m) {
		// The stub BitmapDescriptor keeps the drawable id it was made from, so icons compare as
		// resource ids.
		return m.getIcon().resourceId;
	}

	@Test
	public void fixIsReportedAndBuddiesArePinned() throws Exception {
		// bob reports to the server first, so that alice's exchange gets his record back
		assertEquals("Supa ya. Diffs:0", new CallSoap(new buddiesList(context)).sandAndReceive("bob,bobpw,4.3,52.1,walking"));
		// The activity is built first so its receiver is registered before the service's first
		// broadcasts.
		final MainActivity activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		// create runs onCreate only, which reads buddies.xml and asks for GPS fixes; idling then
		// delivers the queued broadcasts.
		service = Robolectric.buildService(TrackingService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.lvMap.getVisibility());
		assertEquals(activity.getString(R.string.stop_tracking), ((android.widget.Button) activity.findViewById(R.id.serviceButton)).getText().toString());

		fix(52.2, 4.4);
		// Ttl: 3 matches the three buddies written in setUp and marks that the exchange's
		// broadcasts were handled.
		waitFor(() -> activity.txtStats2bBottom.getText().toString().equals("Ttl: 3"));
		assertEquals(52.2, activity.myMarker.getPosition().latitude, 1e-9);
		// centerMap is 1, so the camera follows the fix to longitude 4.4.
		assertEquals(4.4, ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap().getCameraTarget().longitude, 1e-9);
		assertEquals(View.GONE, activity.LinearViewWaitForGPS.getVisibility());
		// bob is the only buddy this server knows, so one buddy changes and one is online; Found
		// counts bob and carol, the two with a position, leaving dave out.
		assertEquals("Supa ya. Diffs:1", activity.connectionStatusTextView.getText().toString());
		assertEquals("Online: 1", activity.txtStats2Bottom.getText().toString());
		assertEquals("Found: 2", activity.txtStats2aBottom.getText().toString());
		assertEquals("Sent: 1", activity.txtViewCountersStatus.getText().toString());
		// pins are drawn from the last buddy down: carol (offline) red, bob (online) green
		assertEquals(2, activity.buddyMarkers.size());
		assertEquals("carol", activity.buddyMarkers.get(0).getTitle());
		assertEquals(R.drawable.redpin, icon(activity.buddyMarkers.get(0)));
		assertEquals("bob", activity.buddyMarkers.get(1).getTitle());
		assertEquals(R.drawable.greenpin, icon(activity.buddyMarkers.get(1)));
		// The exchange saved bob's new longitude in buddies.xml.
		assertEquals(4.3, new buddiesList(context).getElement(0).getLongtitudeDBL(), 1e-9);

		// without a network the radio goes gray and so do the pins
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// This fix finds no network, so the service broadcasts -4 and sends nothing.
		fix(52.3, 4.5);
		waitFor(() -> icon(activity.buddyMarkers.get(0)) == R.drawable.graypin);
		assertEquals(R.drawable.graypin, icon(activity.buddyMarkers.get(1)));
		assertEquals(R.drawable.radio_gray, shadowOf(activity.imageViewRadioBeacon.getDrawable()).getCreatedFromResId());

		// The click only asks to stop the service; the shadow records the request, so the test
		// destroys the service itself.
		activity.findViewById(R.id.serviceButton).performClick();
		assertEquals(TrackingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(TrackingService.isRunning());
	}

	@Test
	public void gpsOffOffersTheLocationSettingsOnceAndOnAgainConnects() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("soundOn", "1").commit();
		// GPS is off before the service is created, so its first gpsState call broadcasts -1.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		service = Robolectric.buildService(TrackingService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		// A single dialog, because gpsState ignores the repeated off report that asking for
		// updates can bring.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.GPSIsNotEenabledEnableIt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(R.drawable.satellite_gri_waiting, shadowOf(activity.imageViewGPS.getDrawable()).getCreatedFromResId());

		// turned on later: -5, the "connecting" sound
		assertFalse(shadowOf(activity.mSoundPool).wasResourcePlayed(R.raw.doomb));
		// The shadow tells the listener that GPS is on; idling delivers the -5 broadcast, and
		// soundOn 1 lets it play.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity.mSoundPool).wasResourcePlayed(R.raw.doomb));
	}
}
