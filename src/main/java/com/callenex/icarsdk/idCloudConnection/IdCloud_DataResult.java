/*
 * Keeps the last idCloud XML response in an app-private file and answers queries from it.
 * saveData, which IdCloud_Connection calls after each processed request, overwrites the file. Each
 * getter reads the file again, parses it with XMLParser and also refreshes the public result field
 * from the response's Result property. Because the XML lives in the file, a serialized instance
 * carries only its fields, not the response.
 */
package com.callenex.icarsdk.idCloudConnection;

import android.content.Context;
import android.util.Log;

import com.callenex.icarsdk.utils.IcarSDK_Utils;
import com.callenex.icarsdk.utils.XMLParser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result of the analysis till idCloud
 */

public class IdCloud_DataResult implements Serializable {

    private final static long serialVersionUID = 1L;

    /**
     * The file name is fixed, so every instance in the app reads and writes the same file and the
     * latest saveData wins.
     */
    private String pathFileWithXML = "IdCloud_DataResult_XML.txt";

    public String FaceDtection_Score = "";
    public String result = "";

    /**
     * Collects every Field element into a map from its trimmed Code to its Value, joining repeated
     * codes with a newline: two NAME fields holding A and B give "A\nB". When the file read yields
     * an empty string, the map is empty and result keeps its previous value.
     */
    public HashMap<String, String> getAllFields(Context c) {

        HashMap<String, String> fieldsResult = new HashMap<>();

        String contentXML = IcarSDK_Utils.readFromFile(pathFileWithXML, c);

        IcarSDK_Utils.printLog(contentXML);

        if (contentXML.compareTo("") != 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(contentXML);

            NodeList nl = doc.getElementsByTagName("Field");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                String code = removeEndSpaceFrom(parser.getValue(e, "Code"));
                String value = parser.getValue(e, "Value");

                String contentOld = fieldsResult.get(code);

                if (contentOld != null)
                    value = contentOld + "\n" + value;

                fieldsResult.put(code, value);
            }
        }

        // Parses the XML a second time only to read the Result property into the result field.
        if (contentXML.compareTo("") != 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(contentXML);
            result = parser.getPropertySafelyAsString(doc, "Result");
        }

        return fieldsResult;
    }

    public HashMap<String, String> getFieldsContent(ArrayList<String> fields, Context c) {
        String contentXML = IcarSDK_Utils.readFromFile(pathFileWithXML, c);
        HashMap<String, String> fieldsResult = new HashMap<>();

        // Requested fields start as "", so contentOld is never null for them: a first match is
        // stored as "\nA", a second as "\nA\nB". A field listed twice has each value appended
        // once. Codes not requested are skipped.
        for (String field : fields)
            fieldsResult.put(field, "");

        if (contentXML.compareTo("") != 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(contentXML);

            NodeList nl = doc.getElementsByTagName("Field");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                String code = removeEndSpaceFrom(parser.getValue(e, "Code"));
                String value = parser.getValue(e, "Value");

                for (String ct : fields) {
                    if (ct.compareTo(code) == 0) {
                        String contentOld = fieldsResult.get(code);
                        if (contentOld != null)
                            fieldsResult.put(code, contentOld + "\n" + value);
                        else
                            fieldsResult.put(code, value);
                        break;
                    }
                }
            }
        }

        if (contentXML.compareTo("") != 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(contentXML);
            result = parser.getPropertySafelyAsString(doc, "Result");
        }

        return fieldsResult;
    }

    /**
     * Treats each requested name as a property of the whole document rather than as a Field code.
     * Names stay "" when the file read is empty; otherwise they take whatever
     * getPropertySafelyAsString returns.
     */
    public HashMap<String, String> getResultImages(ArrayList<String> images, Context c) {
        String contentXML = IcarSDK_Utils.readFromFile(pathFileWithXML, c);
        HashMap<String, String> imagesResult = new HashMap<>();

        for (String image : images)
            imagesResult.put(image, "");

        if (contentXML.compareTo("") != 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(contentXML);

            for (String ct : images) {
                String result = parser.getPropertySafelyAsString(doc, ct);
                imagesResult.put(ct, result);
            }
        }

        if (contentXML.compareTo("") != 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(contentXML);
            result = parser.getPropertySafelyAsString(doc, "Result");
        }

        return imagesResult;
    }

    public String getXML(Context c) {

        return IcarSDK_Utils.readFromFile(pathFileWithXML, c);

    }

    /**
     * Strips only trailing whitespace, so " NAME \n" becomes " NAME" and leading spaces stay. Only
     * codes pass through here; values keep their whitespace.
     */
    String removeEndSpaceFrom(String text) {
        String trimmedString = text;

        trimmedString = trimmedString.replaceAll("\\s+$", "");

        int oTextL = text.length();
        int oTrimmedStringL = trimmedString.length();

        return trimmedString;
    }

    /**
     * MODE_PRIVATE replaces any earlier content rather than appending. A failed open or write is
     * only logged, so the caller is not told, and later getters read whatever the file then holds.
     */
    public void saveData(String dataDetected, Context c) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c.openFileOutput(pathFileWithXML, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(dataDetected);
            } finally {
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
