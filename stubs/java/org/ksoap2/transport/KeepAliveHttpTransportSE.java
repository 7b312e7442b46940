// Stand-in for ksoap2's KeepAliveHttpTransportSE: SOAP 1.1 over HTTP to a full URL, connection kept alive.
package org.ksoap2.transport;

public class KeepAliveHttpTransportSE extends Transport {

    /** @param url e.g. http://host:port/path; checked (MalformedURLException) when call() runs */
    public KeepAliveHttpTransportSE(String url, int timeoutMs) {
        super(url, timeoutMs);
    }
}
