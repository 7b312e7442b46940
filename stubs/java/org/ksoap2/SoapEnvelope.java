// Stand-in for ksoap2's SoapEnvelope: the SOAP version constant and the two hooks a transport uses to write/read an envelope.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Base of all envelopes. Only SOAP 1.1 is supported by this stand-in. */
public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    protected SoapEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("only SOAP 1.1 (VER11) is supported, got " + version);
        }
    }

    /** Transport plumbing: the complete request document, starting with {@code xmlVersionTag} (may be null). */
    public abstract String writeRequest(String xmlVersionTag);

    /** Transport plumbing: reads a response document (parser positioned before the root element). */
    public abstract void readResponse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
