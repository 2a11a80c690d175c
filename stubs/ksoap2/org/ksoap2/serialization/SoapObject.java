// Stand-in for ksoap2 (org.ksoap2, a SOAP client), which is not available: only what Dw.java calls.
package org.ksoap2.serialization;

public class SoapObject {

	protected String namespace;
	protected String name;

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		return this;
	}

	public Object getProperty(int index) {
		return null;
	}
}
