// Stand-in for ksoap2 (org.ksoap2, a SOAP client), which is not available: only what Dw.java calls.
package org.ksoap2.transport;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	public boolean debug;
	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException {
	}
}
