package com.talveBex;

import android.content.Context;
import android.preference.PreferenceManager;

// reads the user's settings from the app's default shared preferences
public class myPrefs {

	private final Context ctx;

	public myPrefs(Context context){
		ctx = context;
	}

	// the flags are parsed as integers, so one never set reads "0"; other keys read ""
	public String getPrefs(String key){
		String def = "";
		if (key.equals("hybrid") || key.equals("over10") || key.equals("centerMap") || key.equals("soundOn")) def = "0";
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def);
	}

}
