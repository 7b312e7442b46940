package com.callenex.icarsdk.newCapture.mrz;

import java.io.Serializable;

/**
 * Data read from a document's MRZ: the MRZ text, the check-digit verdicts and the parsed fields
 * as KEY=VALUE lines.
 */
public class IcarParsedMRZ implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mrzLines = "";
    public String globalIntegrity = "";
    public String fieldsIntegrity = "";
    public String fields = "";

    public IcarParsedMRZ() {
    }

    public void ResetInfo() {
        mrzLines = "";
        globalIntegrity = "";
        fieldsIntegrity = "";
        fields = "";
    }
}
