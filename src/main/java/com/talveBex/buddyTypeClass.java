/*
 * Holds one buddy's values as strings in package-private fields that buddiesList sets directly,
 * and parses coordinates on demand, giving 0 for empty or non-numeric ones.
 */
package com.talveBex;

// one buddy as kept in buddiesList
public class buddyTypeClass {

	String name = "";
	String key = "";
	String lon = "";
	String lat = "";
	String lastSeen = "";
	int onLine = 0;

	public String getName(){
		return name;
	}

	public int getOnLine(){
		return onLine;
	}

	// 0 stands for "no position"
	public double getLatitudeDBL(){
		return toDouble(lat);
	}

	public double getLongtitudeDBL(){
		return toDouble(lon);
	}

	private double toDouble(String s){
		try {
			return Double.parseDouble(s);
		} catch (Exception e){
			return 0;
		}
	}
}
