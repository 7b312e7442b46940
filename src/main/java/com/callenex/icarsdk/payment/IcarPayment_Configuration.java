/*
 * Serializable set of payment request settings read by the SOAP client: the process to buy, the
 * amount, the timeout, the credentials and company, and the server URL and port. The copy
 * constructor duplicates every field. The constructor with arguments sets the others and always
 * restores the default server URL and port, so another server must be set on the fields
 * afterwards.
 */
package com.callenex.icarsdk.payment;

import java.io.Serializable;

//----------------------------------------------------------------------------------------------------------------------
// Class
//----------------------------------------------------------------------------------------------------------------------
public class IcarPayment_Configuration implements Serializable
{
    //Please, if you add or subtract a variable, change the version.
    private static final long serialVersionUID = 1L;

    // -----------------------------------------------------------------------------------------
    // Parameters: Set by user
    // -----------------------------------------------------------------------------------------
    public IcarPayment_Manager.ICAR_CaptureProcess process = IcarPayment_Manager.ICAR_CaptureProcess.NONE;
    /**
     * Sent to the server unchanged as the amount property.
     */
    public int                 ammount = 0;
    /**
     * Passed to the ksoap2 transport as its timeout in milliseconds, so 20000 is 20 seconds.
     */
    public int                 server_Timeout = 20000;
    public String user        = "";
    public String password    = "";
    public String company     = "";
    public String server_url  = "https://license.example";
    /**
     * Kept as text but parsed with Integer.parseInt before each request, so it must hold digits
     * only; it also prefixes the SOAP action.
     */
    public String server_port = "443";

    // ---------------------------------------------------
    // IcarPayment_Configuration()
    // ---------------------------------------------------
    public IcarPayment_Configuration() {}

    // ---------------------------------------------------
    // IcarPayment_Configuration( const IcarPayment_Configuration& config )
    // ---------------------------------------------------
    public IcarPayment_Configuration(IcarPayment_Configuration config )
    {
        // Field-by-field copy; the strings and the enum are immutable, so later changes to either
        // object do not affect the other. A null argument throws NullPointerException here.
        this.process = config.process;
        this.ammount = config.ammount;
        this.server_Timeout = config.server_Timeout;
        this.user = config.user;
        this.password = config.password;
        this.company = config.company;
        this.server_url = config.server_url;
        this.server_port = config.server_port;
    }

    // ---------------------------------------------------
    // IcarPayment_Configuration(... server_Timeout,...)
    // ---------------------------------------------------
    public IcarPayment_Configuration(IcarPayment_Manager.ICAR_CaptureProcess procArg, int ammountArg, int timeoutArg,
                                     String userArg,String passwordArg,String companyArg)
    {
        this.process = procArg;
        this.ammount = ammountArg;
        this.server_Timeout = timeoutArg;
        this.user = userArg;
        this.password = passwordArg;
        this.company = companyArg;

        // Not taken from any argument: every object built by this constructor starts with the
        // default server URL and port 443.
        this.server_url = "https://license.example";
        this.server_port = "443";
    }

}
