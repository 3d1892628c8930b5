/*
 * Sends SOAP 1.1 requests to a web service and folds the replies into the buddiesList given to the
 * constructor. Both calls send the operation's text argument plus a plat field fixed to "android"
 * in a dotNet envelope posted to SOAP_ADDRESS. sandAndReceive parses the reply into buddy records,
 * updates only buddies the list already holds and saves once if anything changed, while operate
 * returns the reply as text.
 */
package com.talveBex;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CallSoap {

	private static final String LOGTAG = "CallSoap";

	public final String SOAP_ACTION = "http://tempuri.org/Add";
	public final String SOAP_ACTION_1 = "http://tempuri.org/sendUndReceiveAndroid";
	public final String SOAP_ACTION_2 = "http://tempuri.org/androidRunner";

	public final String OPERATION_NAME = "Add";
	public final String OPERATION_NAME_1 = "sendUndReceiveAndroid";
	public final String OPERATION_NAME_2 = "androidRunner";

	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	// the system property soapAddress points it elsewhere, e.g. at the stub server on this machine
	public final String SOAP_ADDRESS = System.getProperty("soapAddress", "http://www.buddyhost.example//appWS/advert.asmx");

	private final buddiesList buddyList;

	public CallSoap (buddiesList blst){
		buddyList = blst;
	}
	/**
	 * Returns "error" when the call or the parsing throws, otherwise a summary ending in the count
	 * of changed records.
	 */
	public String sandAndReceive(String opStr){
		String resTstr = "could not complete the operation";
		try{

			SoapObject request;

			request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_1);

			PropertyInfo comboS = new PropertyInfo();
			comboS.setName("comboStr");	// pay attention we have a non-default variables name here.
			comboS.setValue(opStr);
			comboS.setType(String.class);
			request.addProperty(comboS);

			PropertyInfo pI = new PropertyInfo();
			pI.setName("plat");	// pay attention we have a non-default variables name here.
			pI.setValue("android");
			pI.setType(String.class);
			request.addProperty(pI);

			SoapSerializationEnvelope soapEnvelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.dotNet=true;
			soapEnvelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);

			String tempAll = "";
			String results = "";

			try {
				httpTransport.call(SOAP_ACTION_1, soapEnvelope);

				results = soapEnvelope.getResponse().toString();

				tempAll = results; // use just like a buffer, not for real.
			} catch (Exception ex){
				Log.i(LOGTAG, "Error " + ex.toString());
				return "error";
			}


			// lets break down the string to singular buddies records;
			String[] tempS;
			int diffs = 0;

			// Records are split on a character the reply does not already use: with a "~" present
			// the "[xx]" separators become a backtick, otherwise they become "~".
			if (tempAll.contains("~")){
				tempAll = tempAll.replace("[xx]", "`");
				tempS = tempAll.split("`");
			} else {
				tempAll = tempAll.replace("[xx]", "~");
				tempS = tempAll.split("~");
			}

			for (int i = 0; i < tempS.length; i++){
				tempS[i] = tempS[i].trim();
				String [] aBud = tempS[i].split(",");

				// Only records with exactly seven comma fields are used, and the others are logged
				// and skipped; fields 1 and 6 are never read.
				if (aBud.length != 7){
					Log.e(LOGTAG, "");
					Log.e(LOGTAG, "No return, aBud length is not 7.");
					Log.e(LOGTAG, "");
				} else {
					// Field 0 joins name and key with "^", so "Ann^k7" gives name "Ann" and key
					// "k7"; without a separator this throws and the call returns "error".
					String budName = aBud[0].replace("^", "~").split("~")[0];
					String budKey = aBud[0].replace("^", "~").split("~")[1];
					String lon = aBud[2];
					String lat = aBud[3];
					String lastSeen = aBud[4];
					String onLine = aBud[5];
					// Records with an empty last-seen field, and buddies not already in the list,
					// are ignored, so nothing is ever added.
					if (lastSeen.compareTo("") != 0){
						int t = buddyList.doesThisExist(budName, budKey);
						if (t >= 0){
							// exists
							int tDiffs = buddyList.edit(t, budName, budKey, lon, lat, lastSeen, Integer.parseInt(onLine), false);
							if (tDiffs > 0) diffs++;
						}
					}
				}
			}

			// The list is written once, only after at least one change; an exception earlier skips
			// the save.
			if (diffs > 0){
				buddyList.saveToXml();
			}

			resTstr = "Supa ya. Diffs:" + diffs; 

		} catch(Exception e){
			Log.i(LOGTAG,"Error in call soap ");

			resTstr = "error";
		}
		return resTstr;
	}
	/**
	 * Calls the androidRunner operation and returns its reply as text; a failing call returns the
	 * exception's text, and other failures the default message.
	 */
	public String operate(String opStr){
		String resTstr = "could not complete the operation";
		try{

			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_2);

			PropertyInfo op = new PropertyInfo();
			op.setName("opStr");	// pay attention we have a non-default variables name here.
			op.setValue(opStr);
			op.setType(String.class);
			request.addProperty(op);

			PropertyInfo pI = new PropertyInfo();
			pI.setName("plat");	// pay attention we have a non-default variables name here.
			pI.setValue("android");
			pI.setType(String.class);
			request.addProperty(pI);

			SoapSerializationEnvelope soapEnvelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.dotNet=true;
			soapEnvelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);

			Object response;
			try {
				httpTransport.call(SOAP_ACTION_2, soapEnvelope);

				response = soapEnvelope.getResponse();
			} catch (Exception ex){
				response = ex.toString();
			}
			resTstr = response.toString();

		} catch(Exception e){
			// keep the default message
		}
		return resTstr;
	}

}
