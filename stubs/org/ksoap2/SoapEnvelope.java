// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (no registry here serves ksoap2-android):
// only what CallSoap calls.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
