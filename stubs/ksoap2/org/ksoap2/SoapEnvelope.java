// Stand-in for ksoap2 (org.ksoap2, a SOAP client), which is not available: only what Dw.java calls.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
