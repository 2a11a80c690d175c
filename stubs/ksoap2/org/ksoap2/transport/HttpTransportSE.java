// Stand-in for ksoap2 (org.ksoap2, a SOAP client), which is not available: only what Dw.java calls.
// call() posts the envelope to the URL over HTTP (SOAP 1.1: text/xml and a SOAPAction header) and
// parses the reply into the envelope's bodyIn.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	public boolean debug;
	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException {
		SoapSerializationEnvelope e = (SoapSerializationEnvelope) envelope;
		byte[] request = e.write().getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(20000);
		c.setReadTimeout(20000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("SOAPAction", soapAction);
		c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		c.setFixedLengthStreamingMode(request.length);
		OutputStream out = c.getOutputStream();
		out.write(request);
		out.close();
		InputStream in = c.getInputStream();
		try {
			e.parse(in);
		} finally {
			in.close();
			c.disconnect();
		}
	}
}
