// Stand-in for ksoap2's transport base: one SOAP 1.1 POST over HttpURLConnection/HttpsURLConnection.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Shared code of KeepAliveHttpTransportSE and KeepAliveHttpsTransportSE. */
public abstract class Transport {

    /** When true, call() keeps the request and response documents in requestDump / responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final String url;
    private final int timeout;
    private String xmlVersionTag = "";

    Transport(String url, int timeoutMs) {
        this.url = url;
        this.timeout = timeoutMs;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /**
     * Posts the envelope's request and reads the answer into the envelope. HTTP 500 is read as a
     * SOAP fault; other HTTP errors, timeouts and bad URLs throw as HttpURLConnection does.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        String request = envelope.writeRequest(xmlVersionTag);
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        requestDump = debug ? request : null;
        responseDump = null;

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        }
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setUseCaches(false);
        c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        c.setRequestProperty("Connection", "keep-alive");
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }

        InputStream in = c.getResponseCode() == 500 ? c.getErrorStream() : c.getInputStream();
        if (in == null) {
            throw new IOException("HTTP 500 without a body from " + url);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) { // read to the end and close, so the connection can be reused
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
        }
        String response = new String(bytes.toByteArray(), charsetOf(c.getContentType()));
        if (debug) {
            responseDump = response;
        }

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(response));
        envelope.readResponse(parser);
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break; // unknown charset: fall back to UTF-8
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
