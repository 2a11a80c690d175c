// Stand-in for ksoap2 (org.ksoap2, a SOAP client), which is not available: only what Dw.java calls.
// Writes bodyOut as a SOAP 1.1 envelope (.NET style: the method element in its namespace, each
// property a child holding its text) and reads the reply's Body element into bodyIn.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The request document for bodyOut. */
	public String write() {
		SoapObject o = (SoapObject) bodyOut;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV
				+ "\"><v:Header /><v:Body><" + o.name + " xmlns=\"" + o.namespace + "\">");
		for (int i = 0; i < o.names.size(); i++) {
			String n = o.names.get(i);
			b.append('<').append(n).append('>').append(escape(String.valueOf(o.values.get(i)))).append("</").append(n).append('>');
		}
		return b.append("</").append(o.name).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads the reply: bodyIn becomes the Body's element with its children's texts as properties; a Fault throws. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		SoapObject body = null;
		boolean inBody = false;
		for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
			if (t != XmlPullParser.START_TAG) {
				continue;
			}
			if (p.getDepth() == 2) {
				inBody = p.getName().equals("Body");
			} else if (inBody && p.getDepth() == 3) {
				if (p.getName().equals("Fault")) {
					throw new SoapFault();
				}
				body = new SoapObject(p.getNamespace(), p.getName());
			} else if (body != null && p.getDepth() == 4) {
				body.addProperty(p.getName(), p.nextText());
			}
		}
		bodyIn = body;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
