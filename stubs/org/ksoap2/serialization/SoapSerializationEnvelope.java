// Stand-in for ksoap2-android's SoapSerializationEnvelope (no registry here serves ksoap2-android):
// writes a SOAP 1.1 request for its SoapObject and reads the answer back; getResponse() is the text
// of the result element, and a fault or an answer without one throws.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	private SoapObject request;
	private Object response;
	private String failure = "no answer was read";

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	/**
	 * Gives the result element's text as a String ("" when the answer has no child element) and
	 * throws IOException until a good answer is read; ksoap2 gives a SoapPrimitive or SoapObject,
	 * null without a result, and throws SoapFault.
	 */
	public Object getResponse() throws IOException {
		if (failure != null) throw new IOException(failure);
		return response;
	}

	public String requestXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		sb.append("<n:").append(request.name).append(" xmlns:n=\"").append(escape(request.namespace)).append("\">");
		for (PropertyInfo p : request.properties) {
			// .NET services want the parameters in the operation's namespace
			String tag = dotNet ? "n:" + p.name : p.name;
			sb.append('<').append(tag).append('>').append(escape(String.valueOf(p.value))).append("</").append(tag).append('>');
		}
		sb.append("</n:").append(request.name).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void parseResponse(InputStream in) {
		response = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(in);
			Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
			Element answer = firstElement(body);
			if (answer.getLocalName().equals("Fault")) {
				failure = "SOAP fault: " + answer.getTextContent().trim();
			} else {
				Element result = firstElement(answer);
				response = result == null ? "" : result.getTextContent();
				failure = null;
			}
		} catch (Exception e) {
			failure = "bad SOAP answer: " + e;
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}
}
