package com.talveBex;

import android.util.Log;

// simple manually edited file aimed to function as pool of static data
// the variable 'release' is the most important.
// set it to *true* when you create the apk to come online.

public class aStatic {
		
	public final boolean release = true;

	// 1 and above adds the extra trace lines of MainActivity (beeps, markers).
	public static int LOGLEVEL = 0;
	
	public aStatic(){
		
	}

	public void v(String tag, String msg){ Log.v(tag, msg); }
	public void d(String tag, String msg){ Log.d(tag, msg); }
	public void i(String tag, String msg){ Log.i(tag, msg); }
	public void e(String tag, String msg){ Log.e(tag, msg); }

}
