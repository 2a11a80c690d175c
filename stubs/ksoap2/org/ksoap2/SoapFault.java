// Stand-in for ksoap2 (org.ksoap2, a SOAP client), which is not available: only what Dw.java calls.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
}
