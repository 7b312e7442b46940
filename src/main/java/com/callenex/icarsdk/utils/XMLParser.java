package com.callenex.icarsdk.utils;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads the XML answers of IdCloud with the DOM. Elements are matched by their plain tag name.
 */
public class XMLParser {

    public XMLParser() {
    }

    /**
     * Parses the XML text. An unreadable text gives an empty document, so lookups on it find nothing.
     */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                Log.e("XMLParser", "Error: " + e.getMessage());
                return factory.newDocumentBuilder().newDocument();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text of the first element named tag inside e, or "" when there is none.
     */
    public String getValue(Element e, String tag) {
        return firstText(e.getElementsByTagName(tag));
    }

    /**
     * Text of the first element named tag in the document, or "" when there is none.
     */
    public String getPropertySafelyAsString(Document doc, String tag) {
        return firstText(doc.getElementsByTagName(tag));
    }

    private String firstText(NodeList nodes) {
        if (nodes.getLength() == 0) {
            return "";
        }
        String text = nodes.item(0).getTextContent();
        return text == null ? "" : text;
    }
}
