/*
 * Serializable bundle of server address, credentials, request options and a test-mode block that
 * IdCloud_Connection reads when it makes a call. The fields are public, and callers set them
 * directly.
 */
package com.callenex.icarsdk.idCloudConnection;

import java.io.Serializable;

/**
 * The configuration to call idCloud
 */

public class IdCloud_Configuration implements Serializable {

    private final static long serialVersionUID = 1L;

    public String server_URL;
    public int server_Timeout;
    public String server_Port;

    public String password;
    public String user;
    public String company;
    public String icarProperties;
    public String icarPostURL = "";
    public String icarPostURLReference = "";
    public String icarEmailToCheck = null;
    public String icarPhoneNumberToCheck = null;
    /**
     * Neither constructor assigns deviceCode, so every instance starts at 30 unless a caller
     * changes it.
     */
    public int deviceCode = 30;


    public Connection_Test_Mode connectionTestMode;
    /**
     * This is an inner, non-static class, so each instance keeps a reference to its enclosing
     * configuration, which Java serialization writes along with it. Its package-private
     * constructor lets only this package create one.
     */
    public class Connection_Test_Mode implements Serializable {
        private final static long serialVersionUID = 4569656335679916638L;
        public boolean enableTestMode = false;
        public boolean withSuccess = true;
        public int responseFromIdCloud = -1;
        public float timeToResponse = 0.0f;
        public String mResult = "Ok";

        Connection_Test_Mode() {
        }
    }

    public IdCloud_Configuration() {
        server_URL = "";
        server_Port = "";
        password = "";
        user = "";
        company = "";
        icarProperties = "";
        icarPostURL = "";
        icarPostURLReference = "";
        icarEmailToCheck = "";
        icarPhoneNumberToCheck = "";
        connectionTestMode = new Connection_Test_Mode();
        // 20 * 1000 yields 20000; the six-argument constructor takes the timeout from its caller
        // instead.
        server_Timeout = 20 * 1000;
    }

    public static String getVersion() {
        return "2.5.0";
    }

    public IdCloud_Configuration(String server_URL, String server_Port,
                                 int server_Timeout, String password, String user, String company) {
        this.server_URL = server_URL;
        this.server_Port = server_Port;
        this.server_Timeout = server_Timeout;
        this.password = password;
        this.user = user;
        this.company = company;
        this.icarProperties = "";
        this.icarPostURL = "";
        this.icarPostURLReference = "";
        // The field initializers set these two to null, but both constructors replace that with
        // "".
        icarEmailToCheck = "";
        icarPhoneNumberToCheck = "";
        connectionTestMode = new Connection_Test_Mode();
    }
}
