/*
 * Reads the buddies from the XML file once, in the constructor, into an in-memory list that
 * callers read by index and change through edit; saveToXml writes the whole list back over the
 * same file. A missing file gives an empty list, and read or write errors are only logged, so a
 * load that fails midway keeps the buddies read before the failure. Lookups match name and key
 * together.
 */
package com.talveBex;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// the user's buddies, kept in buddies.xml in the app's files folder:
// <buddies><buddy name=".." key=".." lon=".." lat=".." lastSeen=".." onLine="0"/>...</buddies>
public class buddiesList {

	private static final String LOGTAG = "buddiesList";
	public static final String FILENAME = "buddies.xml";

	private final File file;
	private final List<buddyTypeClass> buddies = new ArrayList<buddyTypeClass>();

	public buddiesList(Context ctx){
		file = new File(ctx.getFilesDir(), FILENAME);
		// No file yet leaves the list empty; file is still set, so a later saveToXml creates it.
		if (!file.exists()) return;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				XmlPullParser p = Xml.newPullParser();
				p.setInput(in, "UTF-8");
				// Every buddy element is taken wherever it sits in the document; other tags are
				// skipped.
				for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()){
					if (ev == XmlPullParser.START_TAG && p.getName().equals("buddy")){
						buddyTypeClass b = new buddyTypeClass();
						b.name = attr(p, "name");
						b.key = attr(p, "key");
						b.lon = attr(p, "lon");
						b.lat = attr(p, "lat");
						b.lastSeen = attr(p, "lastSeen");
						// A missing onLine attribute reads as "", which parseInt rejects, so
						// loading stops at that buddy and only earlier ones are kept.
						b.onLine = Integer.parseInt(attr(p, "onLine"));
						buddies.add(b);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e){
			Log.e(LOGTAG, "Could not read " + file + ": " + e);
		}
	}

	/**
	 * Missing attributes become "", so the String fields never hold null from the file and edit's
	 * equals calls need no null checks.
	 */
	private static String attr(XmlPullParser p, String name){
		String v = p.getAttributeValue(null, name);
		return v == null ? "" : v;
	}

	public int getLength(){
		return buddies.size();
	}

	public buddyTypeClass getElement(int i){
		return buddies.get(i);
	}

	// index of the buddy with that name and key, else -1
	public int doesThisExist(String name, String key){
		for (int i = 0; i < buddies.size(); i++){
			// If two buddies share name and key, the first one is returned.
			if (buddies.get(i).name.equals(name) && buddies.get(i).key.equals(key)) return i;
		}
		return -1;
	}

	// sets the buddy's values and returns how many of them changed
	public int edit(int i, String name, String key, String lon, String lat, String lastSeen, int onLine, boolean save){
		// i must be a valid index; one out of range throws before anything changes.
		buddyTypeClass b = buddies.get(i);
		int diffs = 0;
		if (!b.name.equals(name)) { b.name = name; diffs++; }
		if (!b.key.equals(key)) { b.key = key; diffs++; }
		if (!b.lon.equals(lon)) { b.lon = lon; diffs++; }
		if (!b.lat.equals(lat)) { b.lat = lat; diffs++; }
		if (!b.lastSeen.equals(lastSeen)) { b.lastSeen = lastSeen; diffs++; }
		if (b.onLine != onLine) { b.onLine = onLine; diffs++; }
		// With save false only memory changes until saveToXml runs. Example: a buddy whose lon,
		// lat, lastSeen and onLine all change gives 4.
		if (save) saveToXml();
		return diffs;
	}

	public void saveToXml(){
		try {
			// FileOutputStream empties the file first, so a write that fails midway leaves only
			// part of the list on disk.
			FileOutputStream out = new FileOutputStream(file);
			try {
				XmlSerializer s = Xml.newSerializer();
				s.setOutput(out, "UTF-8");
				s.startDocument("UTF-8", true);
				s.startTag(null, "buddies");
				for (buddyTypeClass b : buddies){
					s.startTag(null, "buddy");
					s.attribute(null, "name", b.name);
					s.attribute(null, "key", b.key);
					s.attribute(null, "lon", b.lon);
					s.attribute(null, "lat", b.lat);
					s.attribute(null, "lastSeen", b.lastSeen);
					s.attribute(null, "onLine", String.valueOf(b.onLine));
					s.endTag(null, "buddy");
				}
				s.endTag(null, "buddies");
				s.endDocument();
			} finally {
				out.close();
			}
		} catch (Exception e){
			Log.e(LOGTAG, "Could not write " + file + ": " + e);
		}
	}
}
