// Stand-in for ksoap2's KeepAliveHttpsTransportSE: SOAP 1.1 over HTTPS to https://host:port/file.
package org.ksoap2.transport;

/** Uses HttpsURLConnection's default SSL socket factory at the time of call(). */
public class KeepAliveHttpsTransportSE extends Transport {

    public KeepAliveHttpsTransportSE(String host, int port, String file, int timeoutMs) {
        super("https://" + (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host)
                + ":" + port + (file.startsWith("/") ? file : "/" + file), timeoutMs);
    }
}
