/*
 * Holds the fields of a decoded PDF417 barcode, cut from its text at fixed character offsets.
 * parseAllData keeps the raw bytes and text, then picks one of two layouts by whether the text
 * contains PubDSK_1; ResetInfo returns every field to its empty default.
 */
package com.callenex.icarsdk.newCapture.pdf417;

import java.io.Serializable;

public class IcarParsedPDF417 implements Serializable {
    private static final long serialVersionUID = 1L;

    public IcarParsedPDF417() {}

    public byte[] allNSData = null;
    public String allStringData = "";

    public String custom_1 = "";
    public String custom_2 = "";
    public String custom_3 = "";
    public String docnumber = "";
    public String surname = "";
    public String surname2 = "";
    public String name = "";
    public String name2 = "";
    public String sex = "";
    public String birthdate = "";

    public String custom_4 = "";
    public String bloodt_ype = "";


    public void ResetInfo() {
        allNSData = null;
        allStringData = "";

        custom_1 = "";
        custom_2 = "";
        custom_3 = "";
        docnumber = "";
        surname = "";
        surname2 = "";
        name = "";
        name2 = "";
        sex = "";
        birthdate = "";
        custom_4 = "";
        bloodt_ype = "";
    }

    public void parseAllData (byte[] result, String strResult) {
        allNSData = result;
        allStringData = strResult;

        if (strResult.indexOf("PubDSK_1") != -1) {
            parseIDCOLA2();
        }
        else
            parseIDCOLA2_2();
    }

    /**
     * Rebuilds the text from the raw bytes, one char per unsigned byte and a space for each zero
     * byte, so the offsets below count bytes. custom_1 is everything before the marker, and
     * custom_2 is not set here, keeping its earlier value.
     */
    private void parseIDCOLA2 () {

        allStringData = "";
        for (int i=0; i<allNSData.length; i++) {
            char actChar = (char)(allNSData[i] & 0xFF);
            if (actChar != 0)
                allStringData += actChar;
            else
                allStringData += " ";
        }

        // If the marker is missing from the rebuilt text, indexOf returns -1, the first substring
        // throws and no field changes.
        try {
            String nameHeader = "PubDSK_1";
            int nameIndex = allStringData.indexOf(nameHeader);

            custom_1 = allStringData.substring(0, nameIndex);
            custom_3 = allStringData.substring(40, 48);
            docnumber = allStringData.substring(48, 58);
            surname = allStringData.substring(58, 81);
            surname2 = allStringData.substring(81, 104);
            name = allStringData.substring(104, 127);
            name2 = allStringData.substring(127, 150);
            // Index 150 is skipped in both layouts; sex is the single character at 151.
            sex = allStringData.substring(151, 152);
            birthdate = allStringData.substring(152, 160);
            custom_4 = allStringData.substring(160, 166);
            bloodt_ype = allStringData.substring(166, 169);
        }
        catch (IndexOutOfBoundsException e) {
        }
    }

    private void parseIDCOLA2_2 () {

        // A short text stops at the first range that does not fit: with 100 characters, custom_1
        // through surname are filled and surname2 onward keep their previous values, since the
        // exception is swallowed.
        try {

            custom_1 = allStringData.substring( 0, 22);
            custom_2 = allStringData.substring(22, 40);
            custom_3 = allStringData.substring(40, 48);
            docnumber = allStringData.substring(48, 58);
            surname = allStringData.substring(58, 81);
            surname2 = allStringData.substring(81, 104);
            name = allStringData.substring(104, 127);
            name2 = allStringData.substring(127, 150);
            sex = allStringData.substring(151, 152);
            birthdate = allStringData.substring(152, 160);
            custom_4 = allStringData.substring(160, 166);
            bloodt_ype = allStringData.substring(166, 169);

        }
        catch (IndexOutOfBoundsException e) {

        }

    }


}
