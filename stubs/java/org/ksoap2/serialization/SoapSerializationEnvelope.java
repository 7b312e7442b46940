// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SoapObject request as SOAP 1.1 and reads the response body.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Request: {@code <soap:Envelope><soap:Body><name xmlns="namespace"><prop>text</prop>...</name></soap:Body></soap:Envelope>}
 * (with dotNet false the request element is prefixed {@code n0:} instead). No xsi:type, id or root
 * attributes are ever written, so implicitTypes and adornments change nothing.
 * Response: the body's first element (e.g. XxxResponse) is read into a SoapObject; an element with
 * child elements becomes a SoapObject, one with non-blank text a String, an empty one an empty
 * SoapObject ("anyType{}"), xsi:nil="true" null.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public boolean dotNet;
    public String enc;
    public boolean implicitTypes;

    private boolean addAdornments = true; // kept for the setter only
    private Object bodyOut;
    private SoapObject bodyIn;
    private String faultString;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * The first child of the response element (e.g. XxxResult): SoapObject or String; null when
     * nothing has been received or the response element is empty.
     */
    public Object getResponse() throws SoapFault {
        if (faultString != null) {
            throw new SoapFault(faultString);
        }
        if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
            return null;
        }
        return bodyIn.getProperty(0);
    }

    @Override
    public String writeRequest(String xmlVersionTag) {
        if (!(bodyOut instanceof SoapObject)) {
            throw new IllegalStateException("setOutputSoapObject(SoapObject) was not called");
        }
        SoapObject o = (SoapObject) bodyOut;
        StringBuilder b = new StringBuilder(xmlVersionTag == null ? "" : xmlVersionTag);
        b.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
         .append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
        if (dotNet || o.namespace == null) {
            write(b, o.name, o.namespace == null ? "" : " xmlns=\"" + escape(o.namespace) + "\"", o);
        } else {
            write(b, "n0:" + o.name, " xmlns:n0=\"" + escape(o.namespace) + "\"", o);
        }
        return b.append("</soap:Body></soap:Envelope>").toString();
    }

    private static void write(StringBuilder b, String tag, String attributes, Object value) {
        b.append('<').append(tag).append(attributes);
        if (value == null) {
            b.append(" xsi:nil=\"true\"/>");
            return;
        }
        b.append('>');
        if (value instanceof SoapObject) {
            SoapObject o = (SoapObject) value;
            for (int i = 0; i < o.values.size(); i++) {
                Object v = o.values.get(i);
                String ns = v instanceof SoapObject ? ((SoapObject) v).namespace : null;
                write(b, o.names.get(i), ns == null ? "" : " xmlns=\"" + escape(ns) + "\"", v);
            }
        } else {
            b.append(escape(value.toString()));
        }
        b.append("</").append(tag).append('>');
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    @Override
    public void readResponse(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        faultString = null;
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
                readBody(p);
            } else {
                readValue(p); // soap:Header and anything else: read and drop
            }
        }
    }

    private void readBody(XmlPullParser p) throws IOException, XmlPullParserException {
        if (p.nextTag() != XmlPullParser.START_TAG) {
            return; // empty body
        }
        boolean fault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
        Object first = readValue(p);
        SoapObject o = first instanceof SoapObject ? (SoapObject) first : new SoapObject(null, "anyType");
        if (fault) {
            faultString = o.getPropertySafelyAsString("faultstring", "SOAP fault");
        } else {
            bodyIn = o;
        }
        while (p.nextTag() == XmlPullParser.START_TAG) {
            readValue(p);
        }
    }

    /** Reads the element at the current START_TAG up to its END_TAG. */
    private static Object readValue(XmlPullParser p) throws IOException, XmlPullParserException {
        boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
        SoapObject o = new SoapObject(p.getNamespace(), "anyType");
        StringBuilder text = new StringBuilder();
        for (int ev = p.next(); ev != XmlPullParser.END_TAG; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String name = p.getName();
                o.addProperty(name, readValue(p));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
        if (nil) {
            return null;
        }
        return o.getPropertyCount() == 0 && text.toString().trim().length() > 0 ? text.toString() : o;
    }
}
