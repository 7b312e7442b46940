/*
 * Buys a capture process from a licence server over SOAP. buyProcess stores the unique id, builds
 * the request from the configuration and device details, then sends it over plain HTTP, or over
 * HTTPS with a client certificate from the embedded PKCS12 bundle, chosen by the URL protocol. The
 * reply's result field is turned into mPaymentResult, and the handled failure paths write there
 * too, so callers read mPaymentResult after the call. m_UniqueID is set by buyProcess before
 * PrepareSoapMessage reads it.
 */
package com.callenex.icarsdk.payment;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.callenex.icarsdk.idCloudConnection.IdCloud_Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

//----------------------------------------------------------------------------------------------------------------------
// Class IcarPayment_ClientSOAP
//----------------------------------------------------------------------------------------------------------------------
class IcarPayment_ClientSOAP
{
    /**
     * Path appended to server_url for the HTTP endpoint and placed after /sslClientAuth for the
     * HTTPS endpoint.
     */
    public static final String SERVER_URL = "/license.php";
    public static final String METHOD_NAME = "mobile_buy_process";
    /**
     * Becomes /mobile_buy_process; buyProcess prefixes it with server_port, so port 443 gives the
     * action 443/mobile_buy_process.
     */
    public static final String SOAP_ACTION = "/" + METHOD_NAME;

    /**
     * Filled by AnalyzeDataDocument_Payment and by the catch blocks of buyProcess and never reset
     * between calls, so the BOUGHT branch leaves error and error_desc as an earlier call set them.
     */
    public IcarPayment_Result mPaymentResult=new IcarPayment_Result();

    //--------------------------------------------------------------------------------------------------
    // Writes the outgoing and incoming SOAP envelopes to files
    //--------------------------------------------------------------------------------------------------
    private void DumpSoap(KeepAliveHttpTransportSE androidHttpTransport)
    {
        // Both files go to the public Pictures directory and are overwritten on each call; if
        // writing the first file throws, the trace is printed and the second file is not written.
        String aux = androidHttpTransport.requestDump;

        try {
            File filename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "requestDump.xml");
            FileOutputStream opening = new FileOutputStream(filename);
            opening.write(aux.getBytes());
            opening.close();

            aux = androidHttpTransport.responseDump;
            filename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "responseDump.xml");
            opening = new FileOutputStream(filename);
            opening.write(aux.getBytes());
            opening.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Analizes the output data of the process and fills the payment result
    //--------------------------------------------------------------------------------------------------
    protected boolean AnalyzeDataDocument_Payment( SoapObject soap )
    {
        String param = soap.getPropertySafelyAsString("result");
        // compareTo returning 0 means an exact, case-sensitive match, so only the literal OK
        // counts as bought; ok, or OK with spaces, falls into the error branch.
        if (param.compareTo("OK")==0)
        {
            mPaymentResult.result = IcarPayment_Result.IP_Result.BOUGHT;
        }
        else
        {
            mPaymentResult.result = IcarPayment_Result.IP_Result.ERROR;
            mPaymentResult.error = IcarPayment_Result.IP_Error.SERVER_CONNECTION;
            // Stores the server's own result text unchanged, for example a reply of DENIED becomes
            // the error description.
            mPaymentResult.error_desc = soap.getPropertySafelyAsString("result");
        }
        // Returns true in both branches, so a true from buyProcess only means a reply was parsed;
        // whether the process was bought must be read from mPaymentResult.result.
        return true;
    }

    /**
     * Sent as unique_id; buyProcess sets it just before building the request, and it keeps the
     * last value between calls.
     */
    private String m_UniqueID="";

    // -------------------------------------------------------------------------------------
    /// Used to reproduce the exchanged SOAP messages in application library projects for debugging
    // -------------------------------------------------------------------------------------
    protected void DumpSoap(KeepAliveHttpsTransportSE androidHttpsTransport)
    {
        // Writes the HTTPS exchange to the same two file names as the HTTP overload.
        String aux = androidHttpsTransport.requestDump;

        try {
            File filename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "requestDump.xml");
            FileOutputStream opening = new FileOutputStream(filename);
            opening.write(aux.getBytes());
            opening.close();

            aux = androidHttpsTransport.responseDump;
            filename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "responseDump.xml");
            opening = new FileOutputStream(filename);
            opening.write(aux.getBytes());
            opening.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------------------
    /// Convert from IcarPayment to Soap process name
    // -------------------------------------------------------------------------------------
    String getProcessName( IcarPayment_Manager.ICAR_CaptureProcess process )
    {
        // Maps each process to the name sent to the server; a null process throws
        // NullPointerException at this switch.
        switch(process){
            case CAPTURE_IMAGE:
                return "IMAGE";
            case CAPTURE_MRZ:
                return "MRZ";
            case CAPTURE_PDF417:
                return "PDF417";
            case NONE:
                return  "";
        }
        // Needed after the switch; reached only for a constant that has no case above.
        return "";
    }

    //--------------------------------------------------------------------------------------------------
    // PrepareSoapMessage
    //--------------------------------------------------------------------------------------------------
    protected SoapObject PrepareSoapMessage( IcarPayment_Configuration configuration )
    {
        // Now PrepareSoap the Configuration.
        SoapObject soapReq = new SoapObject(configuration.server_url, METHOD_NAME);
        // add without order
        soapReq.addProperty("user_name",configuration.user);
        // The request's namespace is configuration.server_url itself, so changing the server URL
        // also changes the namespace the server receives.
        soapReq.addProperty("company",configuration.company);
        soapReq.addProperty("password" ,configuration.password);
        // NONE, or any process without a mapping, sends an empty process_name.
        soapReq.addProperty("process_name", getProcessName( configuration.process ));
        soapReq.addProperty("amount",configuration.ammount);
        soapReq.addProperty("platform","ANDROID");
        new IdCloud_Configuration();
        soapReq.addProperty("sdk_version",IdCloud_Configuration.getVersion());
        // Hardware and software versions come from the IcarSDK_Manager singleton, which therefore
        // must be usable before buyProcess runs.
        soapReq.addProperty("hardware_version",IcarSDK_Manager.getInstance().getHardwareVersion());
        soapReq.addProperty("software_version",IcarSDK_Manager.getInstance().getSoftwareVersion());
        soapReq.addProperty("unique_id",m_UniqueID);

        return soapReq;
    }

    //--------------------------------------------------------------------------------------------------
    // Method to buy a process
    //--------------------------------------------------------------------------------------------------
    public boolean buyProcess( IcarPayment_Configuration configuration , String unique_id,Context context)
    {
        // Stored first because PrepareSoapMessage reads m_UniqueID instead of taking it as an
        // argument.
        m_UniqueID = unique_id;

        SoapObject request = PrepareSoapMessage( configuration );

        // SOAP 1.1 envelope built once outside the loop, so a second attempt sends exactly the
        // same request.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // ksoap2 output settings: .NET-style serialization, UTF-8 encoding, no xsi:type
        // attributes, and no id or root adornments on the elements.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        envelope.enc = "UTF-8";
        envelope.implicitTypes=true;
        envelope.setAddAdornments(false);

        // Allows at most two attempts; only a plain IOException leads to a second one, every other
        // handled exception returns at once.
        int nwRetries = 2;

        while (nwRetries>0)
        {
            try
            {
                URL u =new URL( configuration.server_url + SERVER_URL);
                // A non-numeric server_port throws NumberFormatException, which no catch below
                // handles, so it propagates out of buyProcess.
                int port = Integer.parseInt(configuration.server_port);
                if(u.getProtocol().equals("http"))
                {
                    KeepAliveHttpTransportSE aht1 = new KeepAliveHttpTransportSE(configuration.server_url+":"+port+SERVER_URL, configuration.server_Timeout);
                    aht1.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    aht1.call(configuration.server_port + SOAP_ACTION, envelope);
                    // Dumps the exchange to files only when the transport's debug flag is set.
                    if(aht1.debug==true) DumpSoap(aht1);
                }
                else if(u.getProtocol().equals("https"))
                {
                    // Uses only the host and port from the URL plus the path
                    // /sslClientAuth/license.php, so any path inside server_url is not used on
                    // this branch.
                    KeepAliveHttpsTransportSE aht1 = new KeepAliveHttpsTransportSE(u.getHost(), port, "/sslClientAuth" + SERVER_URL, configuration.server_Timeout);
                    aht1.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

                    // Client key store (PKCS12) used for client authentication
                    KeyManager[] km = null;
                    try {
                        KeyStore clientKeyStore = null;
                        clientKeyStore = KeyStore.getInstance("PKCS12");
                        // Loading with null initializes an empty PKCS12 store; the load below then
                        // fills it from the decoded bundle.
                        clientKeyStore.load(null, null);

                        byte[] certificateAndPrivateKey = Base64.decode(getP12(), Base64.DEFAULT);
                        ByteArrayInputStream pfxbais = new ByteArrayInputStream(certificateAndPrivateKey);
                        // The store password comes from IcarSDK_Manager.getConfig; the same value
                        // unlocks the private key in kmf.init.
                        clientKeyStore.load(pfxbais, IcarSDK_Manager.getInstance().getConfig("zEvZduN9U+yGVnVY0XX8/jKb2glUiXXAJKHvVQoRGZMlwOR3J+faDk7ndHknCILSRYfOrHknALOErSLpASDZiw==").toCharArray());

                        //Now we can create a key manager using the keyStore
                        KeyManagerFactory kmf = null;
                        // The X509 key manager factory turns the loaded certificate and key into
                        // the key managers offered to the server for client authentication.
                        kmf = KeyManagerFactory.getInstance("X509");
                        kmf.init(clientKeyStore, IcarSDK_Manager.getInstance().getConfig("zEvZduN9U+yGVnVY0XX8/jKb2glUiXXAJKHvVQoRGZMlwOR3J+faDk7ndHknCILSRYfOrHknALOErSLpASDZiw==").toCharArray());
                        km = kmf.getKeyManagers();

                        try{
                            System.out.println("I have loaded [" + clientKeyStore.size() + "] certificates");
                        }
                        catch (Exception e)
                        {}
                    }
                    catch(Exception e)
                    {
                    }

                    // If any step of the key store setup throws, km stays null and the TLS context
                    // below is initialised without a client key.
                    SSLContext sslContext = null;
                    try {
                        sslContext = SSLContext.getInstance("TLS");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Null trust managers and a null random source make the platform use its
                        // defaults, so the server certificate is checked against the platform
                        // trust store.
                        sslContext.init(km, null, null);
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    }
                    // Replaces the default factory for every HttpsURLConnection opened afterwards
                    // in the process, not only for this request.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                    aht1.call(configuration.server_port + SOAP_ACTION, envelope);
                    if(aht1.debug==true) DumpSoap(aht1);
                }
                //Read the answer and Analyze it
                SoapObject response = (SoapObject)envelope.getResponse();
                // The response is cast to SoapObject and parsed; a completed exchange returns from
                // the loop on the first attempt.
                return AnalyzeDataDocument_Payment(response);
            }
            catch (MalformedURLException e)
            {
                // The first two of these catches handle subclasses of IOException, so they must
                // stay above the IOException catch or the code does not compile; each of them
                // records an error and returns false at once.
                Log.e("MALFORMED URL EXCEPTION", e.toString());
                nwRetries=0;
                mPaymentResult.result = IcarPayment_Result.IP_Result.ERROR;
                mPaymentResult.error = IcarPayment_Result.IP_Error.SERVER_CONNECTION;
                mPaymentResult.error_desc = "Malformed URL Exception";
                return false;
            }
            catch (SocketTimeoutException e)
            {
                // TimeOut means the socket timed out on connect or read within server_Timeout.
                Log.e("SOCKET TIMEOUT", e.toString());
                nwRetries=0;
                mPaymentResult.result = IcarPayment_Result.IP_Result.ERROR;
                mPaymentResult.error = IcarPayment_Result.IP_Error.SERVER_CONNECTION;
                mPaymentResult.error_desc = "TimeOut";
                return false;
            }
            catch (IOException e)
            {
                // Does not return, so control reaches the decrement and the loop tries again:
                // nwRetries goes from 2 to 1, and a second IOException brings it to 0 and ends the
                // loop with these error fields kept.
                Log.e("IO EXCEPTION", e.toString());
                mPaymentResult.result = IcarPayment_Result.IP_Result.ERROR;
                mPaymentResult.error = IcarPayment_Result.IP_Error.SERVER_CONNECTION;
                mPaymentResult.error_desc = "IO Exception";
            }
            catch (XmlPullParserException e)
            {
                Log.e("XML PULL EXCEPTION", e.toString());
                nwRetries=0;
                mPaymentResult.result = IcarPayment_Result.IP_Result.ERROR;
                mPaymentResult.error = IcarPayment_Result.IP_Error.SERVER_CONNECTION;
                mPaymentResult.error_desc = "Xml Pull Parser Exception";
                return false;
            }
            nwRetries=nwRetries-1;
        }
        // Reached only after two IOExceptions in a row.
        return false;
    }

    /**
     * Base64 text of a PKCS12 bundle; buyProcess decodes it with Base64.DEFAULT and loads it as
     * the client key store.
     */
    public String getP12()
    {
        return "MIIIQgIBAzCCB/4GCSqGSIb3DQEHAaCCB+8EggfrMIIH5zCCA8AGCSqGSIb3DQEHAaCCA7EEggOtMIIDqTCCA6UGCyqGSIb3DQEMCgECoIICtjCCArIwHAYKKoZIhvcNAQwBAzAOBAjG50mO9/pKqgICB9AEggKQBzZkVNCMyNt9nFB+FUynTDoNHHz2cChUHr9pKTcbIt+bOS50uUluimipcs9y2iCgx/c6ZcdmRADBls5T/feFCETlXBtuhVZvZK/nq5TLCYfBWlHyEhbtqyRvs8c49x35B3HSny0M5c9IK0ee3Gufqq7g/AuqMLTeOX0B3gex6CFS23IzNS1bC6U27KDmMkKv6dJmxgWTVK+djHtBpB6TFOiT8d9Qw1YFgi+7o5uevztwhF/3kKZ8EszN34zNKtoTcVA/J2E8ZwPVgNLZ6RpF6mYPhMI/4pDGSZX6g14nt54yEyA+IVqdn3N7kDKDEDSQZ+B1ya+9QpUutxVwiFcWQvoDDC2L/BL/bJa2aT9wZn02q9Zx4eWcfRDHxjrO7Xum4ZpGHx5+F4UMVZI+T+QYZn6MTk3ALFavZyDMxpWeJ07oHvFkTSIkO5n4BLI3iPjkNiSUugugbXxVhGtjlysAYWw4jpAym+D6EmkPTqMxkzuVizAUz/2Z1T0hfnMxtaIowhwlPKjQ3GCl4dSwKQ9qMygEVBl7rqjo7S3jHkVgDd/O7OS33JMdWX/BY0dk01cA4EBFa0a5+6DPBnZffHF9UJVK5cvu5KFXY8XFmuo/OQQVsk8+h2konxV4Gy+mdwRupLW3etJWYAghPNQ8llYO8iuIPaACjFiEaIEkcAIkNxhBXt4Cqk09Gl0U7AKSemP4bAblKeVvDJZd0btgZea9kpxfTyZ9/qbTob2OUrkh3J15dq7phsbNydnIMhM4uzzcTQ9tkGh7zyd6Fnw9A5KiI+Xr3oQgfghxjPnyWip8s3ARwEE/WBFNHD1oQTlhD4O/IoERGArqDskdsV+AMImKKo63lKTH4jmOM8slmncb8yMxgdswEwYJKoZIhvcNAQkVMQYEBAEAAAAwXQYJKwYBBAGCNxEBMVAeTgBNAGkAYwByAG8AcwBvAGYAdAAgAFMAdAByAG8AbgBnACAAQwByAHkAcAB0AG8AZwByAGEAcABoAGkAYwAgAFAAcgBvAHYAaQBkAGUAcjBlBgkqhkiG9w0BCRQxWB5WAFAAdgBrAFQAbQBwADoAYwBmAGQANgBkADkAMwA3AC0AYwA3ADEANAAtADQANwBjADAALQBiAGIANQA5AC0AMQAwADAANwA1ADAAMwBkADgAZgBkADgwggQfBgkqhkiG9w0BBwagggQQMIIEDAIBADCCBAUGCSqGSIb3DQEHATAcBgoqhkiG9w0BDAEGMA4ECDYG1S3MiUchAgIH0ICCA9ha4d0WPnp9PKF4D8r7Sqizk+dK5ZSI8JKA7+C41o3y5tiQvf3hGWLCZQWTSR2HLUjCQ1kYqRQfvZLmWPDvXifHj2uejZLM2Rjg7Vw1z4kYepMczDp2PGYoi8cbXH6WGLFaLGVDuMTNI+VfjvdzSK4jg2gvba1q9bnHsYLWo7GkLh7zCwyZ1WZmSgTtszjYPv8R9bKTNf6ToE8jrunr/g+OO85knLBtfWKTL49sAKucEx8Q2rIR4qVg0WUYk7S92K4ofeTPkS8YWtt4/qTFCQW7qdWBGDNripRSP/o1qEr27g7Bhnq0bmjOOfiLZEdtxX6ruCNqsDLDB5/ECgjBjHL/qkYWplS9aH2lDLT5Ssl+E5T4oLL41xYKGq8H7NS4BynFo6Y1MSKnUgHrYc38zTWFHC+OTsAblcpABA2YP3cXe0OqEBImMMXHpecg5R2sQn/c6TCWjkM5ahZGr514JpD2j+GUoUImitsJ5b3fj+kE7zqUedTTzZ55dzYo7CVO8t1109Zs6FjlnaCtGt1SR3Tmmm6XueG0ubFzFDlqFEOLhXaI3eIFbTlDbH8r9pLCs8Hi0iSd5aNb93h/H0vaCsWE6ad02u778qgLv8fDDLiWrcC8vXtZwBAPi5djU6Hs1k8kwM9IEC5abQ9ZQ55sbRuN/bMgiO0v2S++0JwyOl1ew4UhW9+5NO0RRSe63Q0WfEaWFBowjzKrQxqqfmqLd1/f9uKjG8tTlNvY3EXd3Q1H8C6h4hEc8uLWE1jWpGQ/rHFzNFo46YF99c8I3UDqt5v2bDQDlRmxtjHx+2waRKLr8B9OR8QzL2md0kNoNU9Fsi8Ej9BiwcF92X4IPorIZ43eTmF5pNE+tDvRw7/7Rgc5/qC0IkSKJP1fDV5U1CWaKFI0g56L+w6aln6BoKkNWVOPlQMqrQDMVE4Khg0qDH0nkKpwTeh0v9Euk6OnBuFkxmjv6C/u26cxlaXPcFQBXihtqIZR1USuCVY907ho3bm8sBPQP+0OSo+PTK0HDOOAFbXHyTWg4IT1K1Ft5cwWlI90g2BCr4V4DTD/pNu9QZVy3OdLYFXcUIRCt3j2C8RcCWaSUNQpiOORHxj3AerxjZERLUy6O0AsMstBHDf0tr2eFU9l+DyyjkNxboB6URQeNK/I22Ejk9fwlaTEcSF2IfqV/Tqy80J757G1d4peegb6uATes7VgQhUQ8zPtQNGhexuCizUHj/QdwYc5DGgf+05d0v+6LqqpDlHKRUAL8Un5eZS3rMW0Er++R75Ecz3Ws9Ft02V+6WemBExZ2c0rP+qj8P0wbHswkcMwOzAfMAcGBSsOAwIaBBQ3VSH9UIjjAt4Bq0BHUPpsMFCpTAQUK/1JZ2SDbJaZdL+rTqBWNSW6n5QCAgfQ";
    }

    /**
     * Keeps no connection between calls, so there is nothing to release and it returns true every
     * time.
     */
    public boolean shutdown()
    {
        boolean status=true;
        return status;
    }

}// ClientSOAP
