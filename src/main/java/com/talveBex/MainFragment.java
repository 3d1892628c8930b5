/*
 * Manages a Facebook SDK session from inside a fragment: logging in and out, checking and
 * requesting permissions, a profile request and uploading a bitmap with a timestamped caption.
 * Session changes reach statusCallback, onResume replays settled states, and both go through
 * onSessionStateChange, which tells the host over a local broadcast. The static context must be
 * set with init before any method that shows a toast or broadcasts, and the UiLifecycleHelper
 * created in onCreate must receive every lifecycle and activity-result call for logins to
 * complete.
 */
package com.talveBex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

public class MainFragment extends Fragment {

	/**
	 * Shared by every instance and set only through init; toasts and broadcasts read it.
	 */
	private static Context context;

	private static final String TAG = "fbWithFrag Inside Fragment";

	/**
	 * Requested by setPublishPermissions, though checkPublishPermissions tests only for
	 * publish_actions.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions","publish_stream");
	private static final List<String> READPERMISSIONS = Arrays
			.asList("public_profile");

	public static void init(Context cntx){
		context = cntx;
	}

	public void logout(){
		Session s = Session.getActiveSession();
		if (s == null){
			Log.d(TAG,"Session was Null and will not logout");
		} else {

			s.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		};

	}
	/**
	 * Starts a login without waiting for it; the outcome arrives later through statusCallback.
	 */
	public void login(){

		Session s = Session.getActiveSession();

		if (s == null) {
			Log.d(TAG,"Session was Null and will try to reopen");
			Session.openActiveSession(context, this, true, statusCallback);
			return;
		} else {
			// A session that exists but is neither opened nor closed is opened for reading with
			// public_profile; an open or closed one goes through openActiveSession with the login
			// UI allowed.
			if (!s.isOpened() && !s.isClosed()){
				Log.d(TAG,"Opening session for READ.");
				s.openForRead(new Session.OpenRequest(this)
				.setPermissions(READPERMISSIONS)
				.setCallback(statusCallback));
				Log.d(TAG,"Opened.");
			} else {
				Log.d(TAG,"Opening the Active session");
				Session.openActiveSession(context, this, true, statusCallback);
			}
		}
		return;
	}
	/**
	 * True only when an active session exists and is opened.
	 */
	public Boolean isSessionInGoodState(){
		Session s = Session.getActiveSession();
		if (s == null) return false;
		if (s.isOpened()) return true;
		return false;
	}

	private void showSession(Session s){

		List<String> pr = null;
		int i = 0;
		if (s != null ) {
			enterToTxt("S was assigned to something"); 
			enterToTxt("S Token: " + s.getAccessToken());
			pr = s.getPermissions();
			enterToTxt("List permissions.");
			for (i = 0; i < pr.size(); i++){
				enterToTxt(pr.get(i)); 
			}
			enterToTxt("end of permissions list.");
		} else {
			enterToTxt("S was Null"); 
		}

	}
	private void enterToTxt(String txt){
		Log.d(TAG, txt);
	}
	private UiLifecycleHelper uiHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// statusCallback is a field initializer, so it is already set when the helper is built
		// here.
		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		uiHelper.onCreate(savedInstanceState);
		Log.d(TAG, "On Create");
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Only settled states are replayed, so the host hears about a login or logout that
		// finished while the fragment was paused; opening states wait for statusCallback.
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Broadcasts the local intent "serviceBlah" with extras blah and severity; a failure such as a
	 * missing context is only logged.
	 */
	private void sendBlahToActivity(String txt, int severity) {
		try {
			Intent intent = new Intent("serviceBlah");
			intent.putExtra("blah", txt);
			intent.putExtra("severity", severity);
			LocalBroadcastManager.getInstance(MainFragment.context).sendBroadcast(intent);
		} catch (Exception s){
			Log.e(TAG,"ERROR: " + s.toString());
		}
	}

	/**
	 * Returns 1 once the request is queued and -1 when no session is open; the result itself is
	 * reported only by toast and log.
	 */
	public int sendMeRequest(){
		if (isSessionInGoodState()){
			Session session = Session.getActiveSession();
			Request.newMeRequest( session, new Request.GraphUserCallback(){
				@Override
				public void onCompleted(GraphUser user,Response response){
					Log.d(TAG,"Completed newMeRequest");
					FacebookRequestError er = response.getError();
					if (er == null){
						Toast.makeText(context, "Completed meRequest", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "E R R O R -  Could not complete me request", Toast.LENGTH_LONG).show();
					}
					if (user != null){
						Log.d(TAG, "User has name: " + user.getName()  );
					} else {
						Log.d(TAG, "User was null" );
					}
				}
			}).executeAsync();

			return 1;
		} else {
			return -1;
		}
	}

	public boolean postImage(Bitmap todayMap){
		prettyTime pt = new prettyTime();
		String nice = pt.niceTime();

		// Without publish_actions nothing is uploaded: the method asks for publish permissions and
		// returns that outcome, so the caller has to post again once they are granted.
		if (checkPublishPermissions()){
			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError er = response.getError();
					if ( er == null){
						enterToTxt("Photo was uploaded ok");
						Toast.makeText(context, "photo uploaded successfully", Toast.LENGTH_LONG).show();	
					} else {
						enterToTxt("Photo  N O T   uploaded");
						Toast.makeText(context, "E R R O R -  Could not upload, check connection and FB log in status.", Toast.LENGTH_LONG).show();
					}
				}
			};

			Request request =  Request.newUploadPhotoRequest(
					Session.getActiveSession(), todayMap, callback);
			// The caption is the hours:minutes time, e.g. "09:05", followed by a fixed
			// description.
			Bundle parameters = request.getParameters();  
			parameters.putString("message", nice + "\n" +
					"A screenshot from the mobile application ‘buddy gps tracker’. \n" +
					"You can also follow me using the site http://www.buddyhost.example/");      
			request.setParameters(parameters);

			request.executeAsync();
			Toast.makeText(context, "Attempting to upload image.", Toast.LENGTH_SHORT).show();	
			// True means the upload was queued, not that it succeeded.
			return true;
		} else {
			// we have to ask for publish permissions first
			return setPublishPermissions();
		}
	}

	// requests publish permissions for the active session
	public boolean setPublishPermissions(){
		Session session;
		boolean stateOfSession = isSessionInGoodState();
		boolean didset = false;

		// A permission request is issued only for an opened session; the method returns true once
		// it is issued and false if the session is not open or the request throws.
		if (stateOfSession){
			session = Session.getActiveSession();
			if (session != null){
				try{
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
					didset = true;
				} catch (Exception e){
					Log.e(TAG,"Publish permitions cannot be set. Error was:" + e.toString());
					return false;
				}
			}
		} else {
			Log.e(TAG, "Publish permitions cannot be set as the session is closed." );
		}

		return didset;
	}
	/**
	 * Reads the active session's granted permissions; false when there is no session.
	 */
	public boolean checkPublishPermissions(){
		boolean didIt = false;

		Session session = Session.getActiveSession();
		if (session != null){
			didIt = session.getPermissions().contains("publish_actions");
			if (!didIt){
				Log.i(TAG,"No publish actions in the allowed permisions");
			} else {
				enterToTxt("publish permissions are ok");
			}
		} else {
			Log.i(TAG,"while checking PUBLISH permissins no Active session found.");
		}

		return didIt;
	}
	/**
	 * Same check as checkPublishPermissions, for the public_profile read permission.
	 */
	public boolean checkReadPermissions(){
		boolean didIt = false;

		Session session = Session.getActiveSession();
		if (session != null){
			didIt = session.getPermissions().contains("public_profile");
			if (!didIt){
				Log.i(TAG,"No read public_profile in the allowed permisions");
			} else {
				enterToTxt("read permissions are ok");
			}
		} else {
			Log.i(TAG,"while checking READ permissins no Active session found.");
		}

		return didIt;
	}
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Every status change is logged and forwarded, including the transient opening states
			// that onSessionStateChange ignores.
			showSession(session);
			onSessionStateChange(session, state, exception);

			if (state.isOpened()){
				enterToTxt("------ Facebook session opened");
			} else if (state.isClosed()){
				enterToTxt("----- Facebook session closed");
			}
		}
	};
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.d(TAG,"Session State Changed");
		// Severity 8001 reports an opened session and 8000 a closed one; other states send
		// nothing.
		if (state.isOpened()) {
			Log.i(TAG,"Logged in...");
			sendBlahToActivity("Logged In ",8001);
		} else if (state.isClosed()) {
			Log.i(TAG,"Logged out...");
			sendBlahToActivity("Logged OUT ",8000);
		}
	}
	/**
	 * Formats the current local time as HH:MM with both fields zero-padded; any exception yields
	 * an empty string.
	 */
	public class prettyTime {
		String niceTime(){
			String res = "";
			try{ 
				Time t = new Time();
				t.setToNow();
				res =  toDoulefigures(t.hour) + ":" + toDoulefigures(t.minute) ;
			} catch (Exception e) {;}
			return res;
		}
		private String toDoulefigures(int a){
			String res = String.valueOf(a);
			// Values under 10 get a leading zero, so 7 becomes "07".
			if (a < 10) res = "0" + res;
			return res;
		}
	}

}
