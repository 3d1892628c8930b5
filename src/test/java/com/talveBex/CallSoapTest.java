/*
 * Robolectric tests of CallSoap against BuddyWebService, a local HTTP server started on a free
 * port (0) with the accounts in stubs/accounts.txt. Its address reaches CallSoap through the
 * soapAddress system property, set anew for each test, and the server is stopped after each one.
 */
package com.talveBex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import stubserver.BuddyWebService;

@RunWith(RobolectricTestRunner.class)
public class CallSoapTest {

	private HttpServer server;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = BuddyWebService.start(0, new File("stubs/accounts.txt"));
		System.setProperty("soapAddress", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void onlyBuddiesWithMatchingNameAndKeyAreUpdated() throws Exception {
		// Read before the file below is written, so this list starts empty; bob and carol report
		// through it only to put their positions on the server.
		buddiesList empty = new buddiesList(context);
		FileWriter w = new FileWriter(new File(context.getFilesDir(), buddiesList.FILENAME));
		w.write("<buddies><buddy name=\"bob\" key=\"notbk2\" lon=\"\" lat=\"\" lastSeen=\"\" onLine=\"0\"/>"
				+ "<buddy name=\"carol\" key=\"ck3\" lon=\"\" lat=\"\" lastSeen=\"\" onLine=\"0\"/></buddies>");
		w.close();
		new CallSoap(empty).sandAndReceive("bob,bobpw,4.3,52.1,walking");
		new CallSoap(empty).sandAndReceive("carol,carolpw,5.5,51.5,cycling");

		// The server holds bob under key bk2, so the file's bob with key notbk2 is left alone and
		// only carol is updated, giving Diffs:1.
		assertEquals("Supa ya. Diffs:1", new CallSoap(new buddiesList(context)).sandAndReceive("alice,alicepw,4.0,52.0,here"));
		buddiesList saved = new buddiesList(context);
		// bob's empty lon still reads as 0, while carol took 5.5 and onLine 1.
		assertEquals(0, saved.getElement(0).getLongtitudeDBL(), 0);
		assertEquals(5.5, saved.getElement(1).getLongtitudeDBL(), 1e-9);
		assertEquals(1, saved.getElement(1).getOnLine());
		// nothing new since: no buddy differs
		assertEquals("Supa ya. Diffs:0", new CallSoap(saved).sandAndReceive("alice,alicepw,4.0,52.0,here"));
	}

	@Test
	public void operateAnswersTheStoredRecordOfAName() {
		CallSoap soap = new CallSoap(new buddiesList(context));
		soap.sandAndReceive("bob,bobpw,4.3,52.1,walking");
		// The record has seven comma-separated fields, the first name^key and the fourth the
		// latitude bob reported.
		String[] record = soap.operate("bob").split(",");
		assertEquals(7, record.length);
		assertEquals("bob^bk2", record[0]);
		assertEquals("52.1", record[3]);
		// A name the server does not know gives "".
		assertEquals("", soap.operate("nobody"));
	}

	@Test
	public void unreachableServiceAnswersError() {
		// With the server stopped the request fails and CallSoap answers "error".
		server.stop(0);
		assertEquals("error", new CallSoap(new buddiesList(context)).sandAndReceive("alice,alicepw,4.0,52.0,here"));
	}
}
