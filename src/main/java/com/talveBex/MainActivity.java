/*
 * Runs the main screen of a location-tracking app. It starts and stops TrackingService and turns
 * each local "serviceBlah" broadcast into changes to a Google map, status texts, icons and sounds.
 * The broadcast carries an int "severity" code and a string "blah". onCreate wires the views,
 * loads integer settings from myPrefs into static flags, hands credentials to TrackingService's
 * static fields and sets up the map; onResume reloads the flags and resets the status lines. Buddy
 * positions come from TrackingService.buddyList and are drawn as colored pins kept in
 * buddyMarkers, next to a single own-position marker in myMarker. A photo button snapshots the
 * map, saves it as a JPEG and can offer the bitmap to MainFragment for posting.
 */
package com.talveBex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity  {
	private static final String LOGTAG = "mainActivity";
	/**
	 * Settings flags parsed from myPrefs strings in both onCreate and onResume. hybrid==1 picks
	 * the hybrid map in setUpMap, centerMap==1 makes a position broadcast move the camera, and
	 * soundOn!=0 lets beep play. They are static, so every instance of this activity shares them.
	 */
	static int hybrid=0;
	static int over10=0;
	static int centerMap=0;
	static int soundOn=0;
	
	//Play Services
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	
	/**
	 * Created on the first position broadcast (code 99) and then reused to post flickItkRunnable.
	 */
	private Handler handler;
	ImageView imageViewRadioBeacon;
	ImageView imageViewGPS;
	LinearLayout mapViewReplacement;	
	LinearLayout LVwhiteInfoLine;
	TextView connectionStatusTextView;
	
	LinearLayout LinearViewWaitForGPS;
	
	TextView txtStats1Bottom;
	TextView txtStats2Bottom;
	TextView txtStats2aBottom;
	TextView txtStats2bBottom;

	TextView txtStats3Bottom;
	TextView txtViewCountersStatus;
	
	//my Camera & Location
    private GoogleMap map;
    Marker myMarker;
    private UiSettings uiSettings;
    
	LinearLayout lvHeadsUp;
	LinearLayout lvMap;
	TextView blahView;
    public SoundPool mSoundPool;
    public AudioManager  mAudioManager;
    float streamVolume;
    /**
     * Maps beep ids 1 to 4 to the sound ids that SoundPool.load returned in onCreate. beep(1)
     * marks a GPS fix, 2 buddy data arriving, and 3 GPS connecting.
     */
    private HashMap<Integer, Integer> mSoundPoolMap;
    /**
     * Stream id of the last sound played. beep stops it before starting the next, so a new beep
     * cuts off the previous one; 0 before any sound has played.
     */
    private int mStream1 = 0;

	private static final int REQUEST_CODE = 10;
	/**
	 * Buddy pins added by makeMarker. clearAllMarkers empties this list and allMarkersWhite grays
	 * its pins, so it always holds the pins from the latest buddy broadcast.
	 */
	List<Marker> buddyMarkers = new ArrayList<Marker>(); 
	
	//fb 
    private MainFragment mainFragment;
    /**
     * 0 means no Facebook permissions, 1 read only, 2 read plus publish; written by
     * setButtonImageOfFacebookBtn.
     */
    private int fb_Status=0;
   
    //handlers
    private Handler ConnectedHandler;
    private Handler noConnectionHandler;
    
    //boolean
    boolean hookedReceiver = false;
	ImageButton photoButton;
	ImageButton FBButton;
    
	aStatic checkThis = new aStatic();
    
    //reciever
	//************************************************************
	//************************************************************
	private Runnable flickItkRunnable = new Runnable() {
	        // Plays a satellite blink in the GPS icon: four green frames and the plain satellite
	        // at 150 ms each, then the gray satellite for 1 ms, about 751 ms per cycle. Any
	        // exception is swallowed, which can leave the icon blank.
	        @SuppressWarnings("deprecation")
			@Override
	        public void run() {	        	
				// The foreground image is cleared so the animation set as the background below is
				// visible.
				imageViewGPS.setImageResource(android.R.color.transparent);
        		try {
    				        AnimationDrawable animation = new AnimationDrawable();        				        
    				        animation.addFrame(
    				            getResources().getDrawable(R.drawable.satellite_gre0), 150);
    				        animation.addFrame(
    				            getResources().getDrawable(R.drawable.satellite_gre1), 150);
    				        animation.addFrame(
    				            getResources().getDrawable(R.drawable.satellite_gre2), 150);
    				        animation.addFrame(
        				        getResources().getDrawable(R.drawable.satellite_gre3), 150);
    				        animation.addFrame(
        				        getResources().getDrawable(R.drawable.satellite), 150);
    				        animation.addFrame(
    				            getResources().getDrawable(R.drawable.satellite_gri), 1);
    				        // The animation is started looping and switched to one-shot only after
    				        // start().
    				        animation.setOneShot(false);
    				        imageViewGPS.setBackground(animation);
    				        animation.start();
			    		animation.setOneShot(true);
	        		}catch(Exception e){}
	        }
	};
	//************************************************************
	//************************************************************
	private BroadcastReceiver mMessageReceiverMain = new BroadcastReceiver() {
	// Handles every "serviceBlah" broadcast. A missing "severity" extra defaults to 0 and is
	// treated as "connected". blahView is blanked first, so only cases that write new text leave a
	// message; unknown codes just leave it empty. myTime is the current time as HH:MM, for example
	// "09:05".
	@Override
 	public void onReceive(Context context, Intent intent) {
		String s;
		int severity;
			s=intent.getStringExtra("blah");
			severity = intent.getIntExtra("severity",0);
			blahView.setText("");
			String myTime = niceTime();
		
			switch (severity){
				case 0:
					//connected
					if (ConnectedHandler==null)	ConnectedHandler = new Handler();
					// The connected visuals are posted to the main looper rather than run inline;
					// the handler is created on first use and then reused.
					ConnectedHandler.post(visualizeConnectedRunnable);
					break;
				case -1:
					//GPS not on
					blahView.setText("");
					// Severity -1 means GPS is off: the icon switches to the waiting satellite and
					// a dialog offers the location settings.
					imageViewGPS.setImageResource(R.drawable.satellite_gri_waiting);
					showNoGPS();
					break;
				case -5:
					//Gps connecting
					beep(3);
					break;

				// Severity 4 redraws all buddies. It wipes every marker, including the own marker,
				// then adds a pin for each buddy that has a position. Example: 5 buddies, 3 with
				// coordinates, 2 of those online gives "Online: 2", "Found: 3", "Ttl: 5".
				case 4: 
					//data arrived, buddy tracking 
					imageViewRadioBeacon.setImageResource(R.drawable.radio);
					connectionStatusTextView.setText(s);
					blahView.setText(getResources().getString(R.string.ReceivedBuddiesAt)+" "+myTime);
					clearAllMarkers();
					beep(2);
					
					int cntPointers=0;
					int cntBuddies=0;
					int cntBuddiesOnLine=0;
					// The loop walks from the last index down to 0, so inx starts at the length
					// and is decremented once before the loop.
					int inx = TrackingService.buddyList.getLength();
					cntBuddies=inx;					
					try		{inx--;}catch(Exception e){checkThis.e(LOGTAG, "Problemnxx="+e.getMessage());}					
					connectionStatusTextView.setTextColor(getResources().getColor(R.color.gray));
					buddyTypeClass bd;
					
					while (inx>=0){
						try {
							bd = TrackingService.buddyList.getElement(inx);
							double dLat = bd.getLatitudeDBL();
							double dLon = bd.getLongtitudeDBL();
							// A buddy with either coordinate exactly 0 counts as having no
							// position. It gets no pin and is not counted as found or online.
							if (dLon!=0 && dLat!=0){
								makeMarker(bd.getName(), dLon, dLat,bd.getOnLine());
								cntPointers++;
								if (bd.getOnLine()==1)
									cntBuddiesOnLine++;
							}
							inx--;
						}catch(Exception e){
							checkThis.e(LOGTAG, "Problem at i=" + inx + "  " + e.getMessage());
							inx=-1;
 						}
					}

					// clearAllMarkers removed the own marker, so it is recreated at
					// TrackingService.lastLocation without moving the camera.
					createMeMarker(false);
					txtStats1Bottom.setText("Buddies");
					txtStats2Bottom.setText("Online: "+String.valueOf(cntBuddiesOnLine));
					txtStats2aBottom.setText("Found: "+String.valueOf(cntPointers));
					txtStats2bBottom.setText("Ttl: "+String.valueOf(cntBuddies));
					radioBeaconFlicker();
					
					break;
				
				case 8000:
					//New Hard coded 'data'for txtViewCountersStatus in status bar  
					txtViewCountersStatus.setText(s);
					checkThis.i(LOGTAG,"8000 Broadcast="+s);
					break;

				case 8001:
					//New Hard coded 'status'for txtViewCountersStatus in status bar  
					txtViewCountersStatus.setText(s);
					checkThis.i(LOGTAG,"8001 Broadcast="+s);
					break;
					
				case 3: //update of stats 3 at bottom of screen 
					txtStats3Bottom.setText(s);
					break;
	
				case 11: //update of stats in my txtViewCountersStatus at bottom of screen  
					txtViewCountersStatus.setText(s);
					break;

				// Severity 99 carries the device position as "lat~lon~provider", for example
				// "52.1~4.3~gps". It always blinks the GPS icon and reveals the map if it was
				// hidden.
				case 99:
					//whereami
					if (handler==null)	handler = new Handler();
					handler.post(flickItkRunnable);
					if (lvMap.getVisibility()==View.GONE){
						lvMap.setVisibility(View.VISIBLE);
						lvHeadsUp.setVisibility(View.VISIBLE);
						mapViewReplacement.setVisibility(View.GONE);
					}
			
					if (s.contains("~")){
						String[] parts = s.split("~");
						
						// If parsing throws partway through, values already parsed are kept and
						// the rest stay at 0 or "". The marker then moves to that partial
						// position.
						double lon=0;
						double lat=0;
						String provider="";
						try {
							lat=Double.parseDouble(parts[0]);
							lon=Double.parseDouble(parts[1]);
							provider = parts[2];
						}catch(Exception e){};
						
						
						// The own marker may be gone after a buddy redraw, so it is recreated here
						// with the title "me".
						if (myMarker==null){
							myMarker = map.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lon)).title("me"));
						}
						myMarker.setPosition(new LatLng(lat, lon));
						
						// Recentering keeps the current zoom; only the camera target changes.
						if (centerMap==1){
							//Center map on myLocation
							LatLng latLong = new LatLng(lat, lon);
							CameraUpdate center=CameraUpdateFactory.newLatLng(latLong);
							map.moveCamera(center);
	
						}
						// Only fixes from the "gps" provider count as a real fix: they beep, print
						// the time and hide the wait-for-GPS panel. Other providers just move the
						// marker.
						if (provider.equalsIgnoreCase("gps")){
							blahView.setText(getResources().getString(R.string.PositionRcvdAt)+myTime);
							beep(1);
							LinearViewWaitForGPS.setVisibility(View.GONE);	
							checkThis.v(LOGTAG, "Got GPS position!!!!");
						}
					}
					break;
					
				case 98: // service active: show the map and set the button text to stop
					Button start= (Button) findViewById(R.id.serviceButton);
					start.setText(getResources().getString(R.string.stop_tracking));
					mapViewReplacement.setVisibility(View.GONE);
					lvMap.setVisibility(View.VISIBLE);
					lvHeadsUp.setVisibility(View.VISIBLE);
					// Recreates the own marker and jumps the camera to it with the zoom animation
					// in createMeMarker.
					createMeMarker(true);
					break;
	
				// Severity -4 marks loss of network: red status text, a gray radio icon and gray
				// buddy pins until the next buddy update recolors them.
				case -4:
					//No Network connection. gray radio image
					connectionStatusTextView.setText(s);
					connectionStatusTextView.setTextColor(getResources().getColor(R.color.red));
					if (noConnectionHandler==null) noConnectionHandler = new Handler();
					noConnectionHandler.post(visualizeNoConnectionRunnable);
					allMarkersWhite();
					break;
			}
	
		}
	};
		
	private Runnable visualizeNoConnectionRunnable = new Runnable() {
        // Posted on a handler. It shows the no-connection icon and message, and any exception is
        // ignored.
        public void run() {
        	try {
	    		blahView.setText("");
				imageViewRadioBeacon.setImageResource(R.drawable.radio_gray);
		    	blahView.setText(getResources().getString(R.string.NoInternetConnection));
        	}catch(Exception e){}
        }
	};
	
	private Runnable visualizeConnectedRunnable  = new Runnable() {
	        // Posted on a handler. It restores the normal radio icon, and any exception is
	        // ignored.
	        public void run() {
        	try {
	    		blahView.setText("");
				imageViewRadioBeacon.setImageResource(R.drawable.radio);
	    	}catch(Exception e){}
	    }
	};
	
	
	
	//***********************************************************
	//***********************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, or Android throws; the fullscreen
		// flag hides the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_main);
		
		checkThis.v(LOGTAG,"MainActivity:onCreate() -start");
		checkThis.v(LOGTAG,"MainActivity:onCreate() -Registering Receiver.");
		// Registered with the local broadcast manager under the same action TrackingService
		// broadcasts on; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverMain, new IntentFilter("serviceBlah"));
		
		// On a fresh start the fragment is added to framelayout. After recreation the fragment
		// manager has already restored it, so it is looked up instead of adding a second copy;
		// init runs in both cases.
		if (savedInstanceState == null) {
			mainFragment = new MainFragment();
	        getSupportFragmentManager().beginTransaction().add(R.id.framelayout, mainFragment).commit();
	        Log.d(LOGTAG, "Fragment created");
	        MainFragment.init(getBaseContext()); 
			 
		} else {
			  mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.framelayout);
			  MainFragment.init(getBaseContext());
			  Log.d(LOGTAG, "Fragment revived");
		}
		imageViewRadioBeacon  = (ImageView) findViewById(R.id.imageViewRadioBeacon);
		imageViewGPS  = (ImageView) findViewById(R.id.imageViewGPS);
		lvMap = (LinearLayout) findViewById(R.id.mapView);
		// The map and heads-up panel start hidden and are shown once the service reports it is
		// active or a position arrives.
		lvMap.setVisibility(View.GONE);
		txtStats1Bottom  = (TextView) findViewById(R.id.txtStats1Bottom);
		txtStats2Bottom  = (TextView) findViewById(R.id.txtStats2Bottom);
		txtStats2aBottom  = (TextView) findViewById(R.id.txtStats2aBottom);
		txtStats2bBottom  = (TextView) findViewById(R.id.txtStats2bBottom);
		txtStats3Bottom  = (TextView) findViewById(R.id.txtStats3Bottom);
		lvHeadsUp  = (LinearLayout) findViewById(R.id.lvHeadsUp);
		lvHeadsUp.setVisibility(View.GONE);
		LVwhiteInfoLine  = (LinearLayout) findViewById(R.id.LVwhiteInfoLine);
		LVwhiteInfoLine.setVisibility(View.GONE);

		

		mapViewReplacement = (LinearLayout) findViewById(R.id.mapViewReplacement);
		mapViewReplacement.setVisibility(View.GONE);
		LinearViewWaitForGPS = (LinearLayout) findViewById(R.id.LinearViewWaitForGPS);
		LinearViewWaitForGPS.setVisibility(View.VISIBLE);	
		
		
		blahView  = (TextView) findViewById(R.id.blah);
		// The rest of setup, including listeners, settings, sounds, map and service start, runs
		// only when Play Services reports success. The silent check shows no dialog here.
		if(checkPlayServices(false)){
			connectionStatusTextView = (TextView) findViewById(R.id.connectionStatusTextView);
		
			txtViewCountersStatus = (TextView) findViewById(R.id.txtViewCountersStatus);
			txtViewCountersStatus.setText("aaaa-");
			
			Button start = (Button) findViewById(R.id.serviceButton);
			start.setOnClickListener(startListener);
			 
			ImageButton photoButton = (ImageButton) findViewById(R.id.photoButton);
			photoButton.setOnClickListener(photoButtonListener);
			 
			
			Button btnCloseNoGpsWindow = (Button) findViewById(R.id.btnCloseNoGpsWindow);
			btnCloseNoGpsWindow.setOnClickListener(btnCloseNoGpsWindowtListener);
			
			ImageButton FBButton = (ImageButton) findViewById(R.id.FBButton);
			FBButton.setOnClickListener(FBButtonListener);
			
			myPrefs mp = new myPrefs(this);
			String prefsUsername = mp.getPrefs("userName");
			String prefsPassword = mp.getPrefs("password");
			mp.getPrefs("key");
			String hybr = mp.getPrefs("hybrid");
			// Each of these settings must be stored as an integer string; Integer.parseInt throws
			// NumberFormatException on anything else, including null.
			hybrid = Integer.parseInt(hybr);
			
			String s4= mp.getPrefs("over10");
			over10=Integer.parseInt(s4); 				
			s4= mp.getPrefs("centerMap");
			centerMap=Integer.parseInt(s4); 				
			s4= mp.getPrefs("soundOn");
			soundOn=Integer.parseInt(s4); 				

			// The service reads these static fields, so they are set before startTheService below.
			// ctx holds this activity.
			TrackingService.userName=prefsUsername;
			TrackingService.passWord=prefsPassword;
			TrackingService.infoField=getResources().getString(R.string.updateInfoField);
			TrackingService.ctx=this;
	
		// Up to four sounds can play at once on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    mSoundPoolMap = new HashMap<Integer, Integer>();
	    mSoundPoolMap.put(1, mSoundPool.load(this, R.raw.tip, 1));
	    mSoundPoolMap.put(2, mSoundPool.load(this, R.raw.tzit, 1));
	    mSoundPoolMap.put(3, mSoundPool.load(this, R.raw.doomb ,1));						
	    mSoundPoolMap.put(4, mSoundPool.load(this, R.raw.tourourourou ,1));						
		 		
		 blahView.setText("");
		 connectionStatusTextView.setText("");
	
		 // The map is set up before the service starts, so later broadcasts find a map for
		 // markers.
		 setUpMapIfNeeded();
	
		// If the service is not running, the placeholder replaces the map until a broadcast
		// reveals it; otherwise the map is shown right away.
		if (!TrackingService.isRunning()){
			mapViewReplacement.setVisibility(View.VISIBLE);
			lvMap.setVisibility(View.GONE);
			lvHeadsUp.setVisibility(View.GONE);
			
	      	startTheService();
		}else{
			//service already running: show the map
			lvMap.setVisibility(View.VISIBLE);
			lvHeadsUp.setVisibility(View.VISIBLE);
			mapViewReplacement.setVisibility(View.GONE);
		}
	}
	}

	//***********************************************************
	//reciever for buttons etc
	//***********************************************************
	private OnClickListener photoButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Connectivity decides whether the snapshot will be offered for posting. The button is
			// disabled only while the asynchronous snapshot request is issued, not until the image
			// is saved.
			int op = NetworkUtil.getConnectivityStatus(MainActivity.this);
			
			if (op==NetworkUtil.TYPE_NOT_CONNECTED){
				v.setEnabled(false);
				captureScreen(false);
				v.setEnabled(true);
			}else{
				v.setEnabled(false);
				captureScreen(true);
				v.setEnabled(true);
			}
		}
	};
	private OnClickListener btnCloseNoGpsWindowtListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Lets the user dismiss the waiting-for-GPS panel by hand; a GPS fix also hides it.
			LinearViewWaitForGPS.setVisibility(View.GONE);
		}
	};

	private OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			blahView.setText("");
			connectionStatusTextView.setText("");
			if (TrackingService.isRunning()){
				stopTheService();
				txtStats1Bottom.setText("-");
				txtStats2Bottom.setText("-");
				txtStats2aBottom.setText("-");
				txtStats2bBottom.setText("-");
				txtStats3Bottom.setText("Tracking is stopped");
				blahView.setText("Tracking is stopped");
			}else{
				startTheService();
				txtStats1Bottom.setText("-");
				txtStats2Bottom.setText("-");
				txtStats2aBottom.setText("-");
				txtStats2bBottom.setText("-");
				txtStats3Bottom.setText("Waiting for GPS");
				blahView.setText("");
			}		
		}
	};
	private OnClickListener FBButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				// Without internet it only shows a message. Otherwise a missing session or missing
				// read permission leads to the login prompt. With a good session and read
				// permission present, a missing publish permission is requested. When everything
				// is granted, nothing happens, assuming the checks return the same value each
				// time.
				int ret = NetworkUtil.getConnectivityStatus(MainActivity.this);
				if (ret==NetworkUtil.TYPE_NOT_CONNECTED){
					showMessage("You don't seem to be connected to the internet."
							+ " \nIn order to log in to facebook and post your screen shots you need to be connected to the internet.");
				}else {
					
					if (!mainFragment.isSessionInGoodState()) {
						showMessageFacebookLogin();
						checkThis.v(LOGTAG,"login not good state:");

					}else if (mainFragment.isSessionInGoodState() && !mainFragment.checkReadPermissions()){
						showMessageFacebookLogin();
						
					}else if (!mainFragment.checkReadPermissions()){
						mainFragment.setPublishPermissions();
						checkThis.v(LOGTAG,"checkipng publish permissions 2:");
						
					}else if (!mainFragment.checkPublishPermissions()){
						mainFragment.setPublishPermissions();
						checkThis.v(LOGTAG,"setu publish o permissions  3:");
						
					}
				}
		}
	};
	//***********************************************************

	private boolean checkPlayServices(boolean verbose) {
		// Returns true only when Play Services reports success.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean ret=false;
		// a failure is only reported when verbose=true
		if (verbose || resultCode == ConnectionResult.SUCCESS) {
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					finish();
				}

			} else {
				ret = true;
			}
		}
		return ret;
	}
	@Override
	public void onResume() {
		// Each resume checks Play Services again, this time with dialogs, then shows the radio
		// icon for current connectivity.
		super.onResume();

	    if (!checkPlayServices(true)) {
	    	//gapps not installed exit
	    	Log.i(LOGTAG, "Google Play Services not installed. Exit now.");
	    }
				
		int op = NetworkUtil.getConnectivityStatus(this);
		if (op==NetworkUtil.TYPE_NOT_CONNECTED)
			imageViewRadioBeacon.setImageResource(R.drawable.radio_gray);
		else
			imageViewRadioBeacon.setImageResource(R.drawable.radio);
		
		myPrefs mp = new myPrefs(this);

		String s1= mp.getPrefs("hybrid");
		// The flags are reloaded so settings changed elsewhere apply on return. hybrid only
		// affects the map type when setUpMap runs, which happens once, when the map is first
		// obtained.
		hybrid=Integer.parseInt(s1); 
		String s2= mp.getPrefs("over10");
		over10=Integer.parseInt(s2); 				
		String s3= mp.getPrefs("centerMap");
		centerMap=Integer.parseInt(s3); 				
		String s4= mp.getPrefs("soundOn");
		soundOn=Integer.parseInt(s4); 				
		
		// Status lines reset to "waiting" on each resume, and the service button text follows
		// TrackingService.isRunning().
		imageViewGPS.setImageResource(R.drawable.satellite_gri_waiting);
		txtStats1Bottom.setText("-");
		txtStats2Bottom.setText("-");
		txtStats2aBottom.setText("-");
		txtStats2bBottom.setText("-");
		txtStats3Bottom.setText("Waiting for GPS");
	
		Button start= (Button) findViewById(R.id.serviceButton);
		
		if (TrackingService.isRunning()){
			start.setText(getResources().getString(R.string.stop_tracking));
		}else{
			start.setText(getResources().getString(R.string.start_tracking));
		}
		
		checkThis.v(LOGTAG,"MainActivity:onResume() f call buttonimage check");
  		// Refreshes the Facebook button icon after returning, for example from a login screen.
  		setButtonImageOfFacebookBtn();
  		
  		
	}

  	//My Map
	//***********************************************************
	//map
	//***********************************************************

  	private void setUpMapIfNeeded() {
  		// getMap can return null while the map is not ready; map then stays null and setUpMap is
  		// skipped.
  		if (map == null) {
  			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
  			if (map != null)
  		        setUpMap();
  		}
  	}
  	private void setUpMap() {
  	  	uiSettings = map.getUiSettings();
  		// The built-in my-location layer is off; the own position is drawn with myMarker instead.
  		map .setMyLocationEnabled(false);
  		if (hybrid==1)
  			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
  		else
  			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

  		createMeMarker(true);
    }
  	
  	//************************************************************
  	//sound
  	//***********************************************************
  	private void beep(int soundId){
		// Does nothing unless soundOn is nonzero. Volume is the current music volume over its
		// maximum, for example 7/15, about 0.47, on both channels. The sound plays at priority 2,
		// once, at rate 0.7.
		if (aStatic.LOGLEVEL>=1) checkThis.v(LOGTAG, "Beep called." ); 
  		if (soundOn!=0){
	  		mSoundPool.stop(mStream1);
	  	    float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	  	    streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	  	    // soundId must be 1 to 4; any other id gets null from the map, and unboxing it throws
	  	    // NullPointerException.
	  	    mStream1=mSoundPool.play(mSoundPoolMap.get(soundId), streamVolume, streamVolume, 2, 0, 0.7f);
  		}
  	}
  	
	//**********************************************************
  	private void clearAllMarkers(){
  		// Removes buddy pins from last to first, empties the list, then removes the own marker and
  		// nulls it so createMeMarker adds a fresh one. map.clear() drops any other markers.
  		// myMarker must be non-null on entry.
  		Marker m;
  		int len = buddyMarkers.size();
  		while (len>0){
  			len--;
  			m=buddyMarkers.get(len);
  			m.remove();
  		}
  		buddyMarkers.clear();		
  		myMarker.remove();
  		myMarker=null;
  		map.clear();
  	}
  	
  	//**********************************************************
  	
  	private void makeMarker(String title, double lon, double lat , int whatColor) {
		// Adds one buddy pin. whatColor 0 gives red, 1 gives green and any other value gray; the
		// caller passes the buddy's online flag. Note the parameters are lon then lat, but LatLng
		// takes lat then lon.
		Marker tMarker;
		if (aStatic.LOGLEVEL>=1){
			checkThis.e(LOGTAG, "Make Marker. Title="+title+" lon="+lon+" lat="+lat);
		} 

		tMarker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
		
        switch (whatColor) {
    	case 0:
    		// red
    		tMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.redpin));
    		break;
    	case 1:
    		// green
    		tMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.greenpin));
    		break;
    	default:
    		// gray
    		tMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.graypin));
    	}
        
    	tMarker.setVisible(true);
    	tMarker.setTitle(title);
    	buddyMarkers.add(tMarker);
    	// The own marker is repositioned after every buddy pin.
    	createMeMarker(false);
  	}
  	
  	
  	private void createMeMarker(boolean centerOnMe){
		// Uses TrackingService.lastLocation, or 0,0 when there is none yet.
		double lat=0;
		double lon=0;
    	if (TrackingService.lastLocation!=null){
    		lat = TrackingService.lastLocation.getLatitude();
    		lon = TrackingService.lastLocation.getLongitude();
    	}
		
		
    	LatLng initPos = new LatLng(lat, lon);
    	if(myMarker==null){
    		myMarker = map.addMarker(new MarkerOptions()
    	    .position(initPos)
    	    .title("You"));
     	}
    	myMarker.setPosition(new LatLng(lat, lon));

		//Center map on myLocation
    	 if (centerOnMe){
			// Jumps to the position at zoom 15, then animates out to zoom 10 over 2000 ms.
			float zoomlevel = 15.0f;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(initPos, zoomlevel));
			map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);	 
		 }
  	}

  	//**********************************************************
	String niceTime(){
		// Builds HH:MM from the current local time, for example 9 and 5 giving "09:05"; it returns
		// "" if anything throws.
		String myTime="";
		try	{
			Time t = new Time();  
			t.setToNow();
			myTime=toDoulefigures(t.hour)+":"+toDoulefigures(t.minute);
		}catch(Exception e){}
		return myTime;
	}

	private String toDoulefigures(int i){
		// Left-pads single digits, so 7 becomes "07" and 12 stays "12".
		String s=String.valueOf(i);
		if (i<10)
			s="0"+s;
		return s;
	}
	/**
	 * Sets buddy pins to the gray pin. Indices count down over the pins, which are fewer than the
	 * buddies when some have no position; a failure ends the loop through the catch.
	 */
	private void allMarkersWhite(){
		
		int inx = buddyMarkers.size();
		inx--;
		while (inx>=0){
			try {				
				buddyMarkers.get(inx).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.graypin));
				inx--;
			}catch(Exception e){
				inx=-1;
			}
		}
	}
	//******************************************
	//******************************************
	//FB 
	//******************************************
	
	private void setButtonImageOfFacebookBtn(){
		// Publish permission is checked only when read permission is present. That gives three
		// states: blue checked icon with status 2, blue with 1, gray with 0.
		boolean good = mainFragment.checkReadPermissions();
		boolean good2=false;
		fb_Status=0;
			if (good)
				good2 = mainFragment.checkPublishPermissions();
			checkThis.v(LOGTAG, "checking publish permissions");
		
			ImageButton f_button = (ImageButton) findViewById(R.id.FBButton);
			if (good2){
				f_button.setImageResource(R.drawable.f_blue_checked);
				fb_Status = 2;
				checkThis.v(LOGTAG,"setButtonImageOfFacebookBtn: read+publish");

			}
			else if (good){
				f_button.setImageResource(R.drawable.f_blue);
				fb_Status = 1;
				checkThis.v(LOGTAG,"setButtonImageOfFacebookBtn: read");
				
			}else{
				f_button.setImageResource(R.drawable.f_gray);
				fb_Status = 0;
				checkThis.v(LOGTAG,"setButtonImageOfFacebookBtn: none");
			}
	}
	
	private void radioBeaconFlicker(){
		// Same blink pattern as the GPS icon: three green radio frames at 150, 200 and 200 ms,
		// then the plain radio for 1 ms. Exceptions leave the icon blank.
		imageViewRadioBeacon.setImageResource(android.R.color.transparent);
		try {
	        AnimationDrawable animation = new AnimationDrawable();        				        
	        animation.addFrame(
	            getResources().getDrawable(R.drawable.radio_green1), 150);
	        animation.addFrame(
	            getResources().getDrawable(R.drawable.radio_green2), 200);
	        animation.addFrame(
	            getResources().getDrawable(R.drawable.radio_green3), 200);
	        animation.addFrame(
		        getResources().getDrawable(R.drawable.radio), 1);
	        animation.setOneShot(false);
	        imageViewRadioBeacon.setBackground(animation);
	        animation.start();
		    animation.setOneShot(true);
		} catch (Exception e) {
			
		}
	}
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate and logs any failure. The SoundPool is
		// released after that, so beep must not run afterwards.
		super.onDestroy();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverMain);
			checkThis.d(LOGTAG, "MainActivity:onDestroy():Receievr Unhooked");
		}catch(Exception e){
			checkThis.d(LOGTAG, "MainActivity:onDestroy(): Error unhooking reciever+="+e.getMessage());
		}
		mSoundPool.release();
		checkThis.d(LOGTAG, "MainActivity:onDestroy() MainActivity ENDS");
	}
	
	
	
	private void startTheService(){
		// Sets the button to "stop" right away and shows the placeholder until a service broadcast
		// reveals the map.
		Button start= (Button) findViewById(R.id.serviceButton);
		start.setText(getResources().getString(R.string.stop_tracking));
		
		mapViewReplacement.setVisibility(View.VISIBLE);

	    Intent serviceIntent = new Intent(this, TrackingService.class);
	    startService(serviceIntent);
	}
	

	public void showNoGPS(){
		// Yes opens the system location settings; No just closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle("GPS ")
		.setMessage(getResources().getString(R.string.GPSIsNotEenabledEnableIt))
		.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
					Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		    	startActivity(intent);
		    }
		 })
		 .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) { 
		         // do nothing
		     }
		 }).show();
	}
	
	private void stopTheService(){
		// Sets the button back to "start" and asks the system to stop TrackingService.
		Button start= (Button) findViewById(R.id.serviceButton);
		start.setText(getResources().getString(R.string.start_tracking));
		stopService(new Intent(this, TrackingService.class));
	}
	
	protected void showMessage(String s){
		// Shows a dismissable message under a custom orange title. The message text size is
		// changed after show(), because the dialog's message view is looked up only then; failures
		// there are logged and ignored.
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(s);
		dlgAlert.setCancelable(true);        // setup a dialog window  
		dlgAlert.setPositiveButton("Ok",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });

		try {
			TextView title = new TextView(this);
			title.setText("Buddy Tracker");
			title.setBackgroundColor(getResources().getColor(R.color.orange1));
			title.setPadding(10, 10, 10, 10); 
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(18);
			dlgAlert.setCustomTitle(title);
		}catch(Exception e){
			checkThis.e(LOGTAG, "Error meddling with dialog title. "+ e.getMessage());
		}
		
		AlertDialog alert = dlgAlert.create();
		alert.show();

		try {

			alert.getWindow().getAttributes();
			TextView textView = (TextView) alert.findViewById(android.R.id.message);
			textView.setTextSize(14);
		} catch (Exception e) {
			checkThis.e(LOGTAG, "Error meddling with dialog text size. "+ e.getMessage());
		}

	}
	
	private void showMessageFacebookLogin(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\nYou need to login to facebook.\nPress 'yes' to go to the login screen. \n(you need to be connected to the internet to do this)")
		       .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   Toast.makeText(MainActivity.this, "Starting fb connection.", Toast.LENGTH_SHORT).show();
		        	  
		        	   mainFragment.login();
		           }
		       })
		       .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		        	   dialog.dismiss();
		           }
		       });
		// Create the AlertDialog object
		AlertDialog alert  = builder.create();
		
		try {
			TextView title = new TextView(this);
			title.setText("Login to Facebook");
			title.setBackgroundColor(getResources().getColor(R.color.orange1));
			title.setPadding(10,10, 10, 10); 
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(24);
			alert.setCustomTitle(title);
		}	catch(Exception e){}
		
		alert.show();
		try {
			alert.getWindow().getAttributes();
			TextView textView = (TextView) alert.findViewById(android.R.id.message);
			textView.setTextSize(14);
		}	catch(Exception e){}

		
	}
	
	public void captureScreen(final boolean readyToPost){

		// Runs when the map snapshot is ready. The file is named after the current time in
		// milliseconds. An empty result means the image was not saved, so no dialog about it
		// follows.
		final GoogleMap.SnapshotReadyCallback photoDoneCallback = new GoogleMap.SnapshotReadyCallback() {
		@Override
		   public void onSnapshotReady(Bitmap bitmap) {
			String s = String.valueOf(System.currentTimeMillis());
			
			String res_val="";
			checkThis.v(LOGTAG, "before try");
			try {
				res_val = saveImage(bitmap,s);
			} catch (IOException e) {
				checkThis.v(LOGTAG, "Error, could not save image");
				showMessage("Error, could not save image");
			}
			
			if(res_val!=""){
				// When online, the user is asked whether to post the image; when offline, only the
				// saved path is shown.
				if(readyToPost){
					showMessageImageReadytoPost(res_val, bitmap);
				}else{
					showMessage("Screen Shot was captured to:\n"+ res_val +"" +
						"\n\nAs you don't seem to be connected to the internet, the screenshot will be recorded but it will not be uploaded until you are connected to the internet (and to your FB account).");
				}
			}
		   }
		};

		// The snapshot is asynchronous; captureScreen returns before the callback runs.
		map.snapshot(photoDoneCallback);
		
	}
	
	public String saveImage(Bitmap bitmap,String fileName) throws IOException{
		// Returns the saved file's absolute path, or "" after showing an error when external
		// storage is not mounted writable. I/O errors propagate to the caller.
		String res="";
		if(!isExternalStorageWritable()){
			showMessage("Error. External Storage could not be written to. The image could not be saved.");
			return "";
		}
		// prefer the DCIM folder when it exists
		String fullPath= Environment.getExternalStorageDirectory().getAbsolutePath(); 
			// Saves into the DCIM folder when it exists and is a directory; otherwise the storage
			// root is used.
			File ftemp = new File(Environment.getExternalStorageDirectory()+"/DCIM");
			if (ftemp.exists()){
				if (ftemp.isDirectory()){
					fullPath=ftemp.getAbsolutePath();
					Log.i(LOGTAG, "DCIM FOUND: "+fullPath);
				}
				else Log.i(LOGTAG, "DCIM   N O T  FOUND: ");
			}
		

		// The extra "/" produces a doubled separator, which File normalizes, giving for example
		// ".../DCIM/12345.jpg".
		File f = new File (fullPath+File.separator+"/"+fileName+".jpg");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The bitmap is compressed to JPEG at quality 80 in memory before the file is opened. The
		// finally block closes the stream even when the write fails.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
		checkThis.v(LOGTAG, "trying to save file="+f.toString());
		checkThis.v(LOGTAG, "trying to save file abs path="+f.getAbsolutePath());

		FileOutputStream fo = new FileOutputStream(f);
		try {
			fo.write(bytes.toByteArray());
		} finally {
			fo.close();
		}
		res=f.getAbsolutePath();
		return res;
	}
	
	public boolean isExternalStorageWritable() {
	    // Only MEDIA_MOUNTED counts as writable; read-only media returns false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	checkThis.v(LOGTAG, "External storage card is readable.");
	        return true;
	    } else {
	    	// Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we don't have permission to write 
	    	checkThis.v(LOGTAG, "External storage card is  N O T readable.");
	        return false;
	    }
	}
	
	public static boolean isSdReadable() {

	    // Returns true for mounted and for read-only media. An exception leaves the result false.
	    // It is static, so it uses Log rather than the instance field checkThis.
	    boolean mExternalStorageAvailable = false;
	    try {
	        String state = Environment.getExternalStorageState();

	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            // We can read and write the media
	            mExternalStorageAvailable = true;
	            Log.i(LOGTAG, "External storage card is readable.");
	        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	            // We can only read the media
	            Log.i(LOGTAG, "External storage card is read ONLY .");
	            mExternalStorageAvailable = true;
	        } else {
	            // Something else is wrong. It may be one of many other states, but all we need
	            //  to know is we don't have permission to read
	            Log.e(LOGTAG, "External storage card is   N O T   readable.");
	            mExternalStorageAvailable = false;
	        }
	    } catch (Exception ex) {

	    	Log.e(LOGTAG, "Error whiletrying to esablish readability of starage");

	    }


	    return mExternalStorageAvailable;

	}
	
	private void showMessageImageReadytoPost(String s, final Bitmap bmp){
		
		// Yes passes the in-memory bitmap, not the saved file, to MainFragment.postImage; No only
		// dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\nImage was saved to "+ s + "\nDo you want to post this image to facebook? \n\n(You need to be connected to the internet and logged in to your FB to complete this action)")
		       .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   Toast.makeText(MainActivity.this, "Trying to post", Toast.LENGTH_SHORT).show();
		        	  
		        	   mainFragment.postImage(bmp);
		           }
		       })
		       .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		        	   dialog.dismiss();
		           }
		       });
		// Create the AlertDialog object
		AlertDialog alert  = builder.create();
		
		try {
			TextView title = new TextView(this);
			title.setText("Captured ScreenShot");
			title.setBackgroundColor(getResources().getColor(R.color.orange1));
			title.setPadding(10,10, 10, 10); 
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
			alert.setCustomTitle(title);
		}	catch(Exception e){}
		
		alert.show();
		try {
			alert.getWindow().getAttributes();
			TextView textView = (TextView) alert.findViewById(android.R.id.message);
			textView.setTextSize(14);
		}	catch(Exception e){}

	}

}
