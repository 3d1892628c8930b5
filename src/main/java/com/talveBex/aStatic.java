package com.talveBex;

// simple manually edited file aimed to function as pool of static data
// the variable 'release' is the most important.
// set it to *true* when you create the apk to come online.

public class aStatic {
		
	public final boolean release = true;
	
	public aStatic(){
		
	}

}
