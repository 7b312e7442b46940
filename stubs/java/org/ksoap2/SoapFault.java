// Stand-in for ksoap2's SoapFault: a SOAP 1.1 Fault returned by the server, message = faultstring.
package org.ksoap2;

import java.io.IOException;

/** Thrown by SoapSerializationEnvelope.getResponse() when the response body is a soap:Fault. */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
