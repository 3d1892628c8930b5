/*
 * Robolectric tests of MainActivity, each built and taken through creation to resume by setup(),
 * with the Google Maps classes and Facebook SDK classes it uses. They cover the map placeholder
 * and service start, the hybrid map preference, the Facebook button before and after a session
 * opens, and the photo button saving a snapshot. tearDown destroys the activity and clears the
 * static Facebook session so no state carries into the next test.
 */
package com.talveBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> screen;

	/**
	 * Keeps the controller in screen for tearDown; every test must call it, or tearDown meets a
	 * null screen.
	 */
	private MainActivity start() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		return screen.get();
	}

	@After
	public void tearDown() {
		// its receiver would stay with the LocalBroadcastManager, which outlives the test
		screen.destroy();
		// the active session and its cached token would outlive the test
		if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
		// Closing alone leaves the closed session as the active one; null leaves none.
		Session.setActiveSession(null);
	}

	@Test
	public void startsWithMapPlaceholderAndAsksForTheService() {
		MainActivity activity = start();
		// Before any fix the placeholder shows and the map view stays hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mapViewReplacement).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.mapView).getVisibility());
		// setup() has already run onCreate through onResume, so the start request is recorded by
		// the shadow.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
		// The stub MapFragment makes its GoogleMap in onCreateView, so getMap is non-null only
		// after setup has built the views.
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// No hybrid preference is set, so myPrefs reads "0" and the map keeps the normal type.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void hybridPrefSetsTheMapType() {
		// Written before start so the activity reads it while creating; commit writes at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("hybrid", "1").commit();
		MainActivity activity = start();
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
	}

	@Test
	public void facebookButtonLeadsToTheLoginActivity() {
		MainActivity activity = start();
		ImageButton fb = (ImageButton) activity.findViewById(R.id.FBButton);
		// With no session the button shows the gray icon.
		assertEquals(R.drawable.f_gray, shadowOf(fb.getDrawable()).getCreatedFromResId());
		fb.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookButtonShowsTheSessionsPermissionsOnResume() {
		MainActivity activity = start();
		// Expires an hour from now, so the session opened from it is still valid while the test
		// runs.
		AccessToken token = AccessToken.createFromExistingAccessToken("token", new Date(System.currentTimeMillis() + 3600000),
				new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile", "publish_actions"));
		Session.openActiveSessionWithAccessToken(activity, token, null);
		// Pause and resume make the activity read the now open session.
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ImageButton fb = (ImageButton) activity.findViewById(R.id.FBButton);
		assertEquals(R.drawable.f_blue_checked, shadowOf(fb.getDrawable()).getCreatedFromResId());
		assertEquals("Logged In ", activity.txtViewCountersStatus.getText().toString());
		// a closed session sends no requests
		Session.getActiveSession().close();
		// MainFragment sits in the support fragment manager, while the map sits in the framework
		// one.
		assertEquals(-1, ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.framelayout)).sendMeRequest());
	}

	@Test
	public void photoButtonSavesTheMapAndOffersPosting() {
		// Set before start so the activity sees mounted storage from its creation on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = start();
		activity.findViewById(R.id.photoButton).performClick();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("\nImage was saved to "));
		// The message starts with a newline, so split's second part is the "Image was saved to"
		// line; cutting that prefix leaves the path.
		File saved = new File(message.split("\n")[1].substring("Image was saved to ".length()));
		// The stub map's snapshot draws its plain green view into a bitmap of at least 1 by 1
		// pixels, so the saved file has data.
		assertTrue(saved.length() > 0);
	}
}
