// Stand-in for ksoap2-android's HttpTransportSE (no registry here serves ksoap2-android): POSTs the
// envelope's SOAP 1.1 request to the url and hands the answer back to the envelope.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(20000);
		c.setReadTimeout(20000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = c.getOutputStream();
		out.write(envelope.requestXml().getBytes("UTF-8"));
		out.close();
		// a SOAP fault comes with status 500 and is read like any other answer
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in == null) throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
		try {
			envelope.parseResponse(in);
		} finally {
			in.close();
			c.disconnect();
		}
	}
}
