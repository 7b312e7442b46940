/*
 * Sends captured document images, or a bare connectivity check, to the idCloud service and reports
 * the outcome through a delegate. checkIdCloud and processIdCloud store their arguments in
 * instance fields. They reject bad input or an invalid license key by calling connectionDidCancel
 * at once, and otherwise start a CallWebServiceTask. The task runs the SOAP call off the main
 * thread, then onPostExecute routes to processCheckResult or processResult according to m_bCheck,
 * and each of those ends with one delegate call. All request state lives in fields, so a new
 * request on the same instance should wait until the delegate has been called, or it overwrites
 * what the running task reads.
 */
package com.callenex.icarsdk.idCloudConnection;

import static com.callenex.icarsdk.IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.VALID_LICENSE;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.analytics.Tracker;
import com.callenex.icarsdk.IcarSDK_Settings;
import com.callenex.icarsdk.idCloudConnection.IdCloud_Result.IC_Error;
import com.callenex.icarsdk.idCloudConnection.IdCloud_Result.IC_Result;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.payment.IcarSDK_Manager;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Main class to do the connection to idCloud and get the result
 */

public class IdCloud_Connection {

    /**
     * These timing fields are static, so every connection instance shares them. processIdCloud
     * sets tStart, and onPostExecute sets tEnd and tDelta, which processResult sends to analytics.
     */
    private static long tStart;
    private static long tEnd;
    private static long tDelta;
    private Context m_Context;
    /**
     * Chooses the path both in the background step and in onPostExecute: true for checkIdCloud,
     * false for processIdCloud.
     */
    private boolean m_bCheck = false;
    private IdCloud_LocalImages m_LocalImages = null;
    private IdCloud_Connection_Delegate m_Delegate = null;
    private CallWebServiceTask m_CallWebServiceTask = null;
    /**
     * One SOAP client per connection, reused across requests. Its error list is cleared at the
     * start of each request so earlier errors do not carry into the next result.
     */
    private IdCloud_ClientSOAP m_IdCloud_ClientSOAP = new IdCloud_ClientSOAP();
    private IdCloud_Configuration m_IdCloud_Configuration = null;
    private IdCloud_DataResult m_IdCloud_DataResult = null;

    /**
     * The delegate to get the Cancel or Complete analysis
     */
    public interface IdCloud_Connection_Delegate {
        void connectionDidCancel(IdCloud_Result data);

        void connectionDidComplete(IdCloud_Result data);
    }

    /**
     * This class makes the call in background to idCloud system
     */
    static class CallWebServiceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute(), because doInBackground and onPostExecute both read
         * the connection's fields through it.
         */
        public IdCloud_Connection connection;

        boolean result = false;

        public CallWebServiceTask() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            if (connection.m_bCheck)
                result = connection.m_IdCloud_ClientSOAP.CheckIdCloud(connection.m_IdCloud_Configuration);
            else {
                // In test mode the background thread sleeps for timeToResponse milliseconds,
                // truncated to int (1500.7f sleeps 1500 ms), and the real ProcessIdCloud call
                // still runs afterwards. The check path never sleeps.
                if (connection.m_IdCloud_Configuration.connectionTestMode.enableTestMode) {
                    SystemClock.sleep((int) connection.m_IdCloud_Configuration.connectionTestMode.timeToResponse);
                }
                result = connection.m_IdCloud_ClientSOAP.ProcessIdCloud(
                        connection.m_IdCloud_Configuration,
                        connection.m_LocalImages, connection.m_Context);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the delegate callbacks made by
            // processCheckResult and processResult arrive there. For a processIdCloud request,
            // tDelta covers the time from its tStart to here, including any test-mode sleep.
            tEnd = System.currentTimeMillis();
            tDelta = tEnd - tStart;
            if (connection.m_bCheck)
                connection.processCheckResult();
            else
                connection.processResult();
        }

        protected void onDestroy() {
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Turns the check call's errors into one result. Codes 101, 102 and 113 stop the scan at once.
     * Codes 1000 to 1004 are recorded but scanning continues, so a later matching error overwrites
     * the code and description: [1001, 1003] gives 1003, and [1000, 102] gives 102. Other codes
     * are ignored, and with nothing else the check reports OK.
     */
    private void processCheckResult() {

        IdCloud_Result result = new IdCloud_Result();

        boolean isFatalError = false;
        boolean isServerError = false;

        for (int ind = 0; ind < m_IdCloud_ClientSOAP.mErrorList.size(); ind++) {
            IdCloud_ClientSOAP.Error errorSOAP = m_IdCloud_ClientSOAP.mErrorList.get(ind);

            if (errorSOAP.code == 101 || errorSOAP.code == 102 || errorSOAP.code == 113) {
                result.error_desc = errorSOAP.description;
                result.error_code = String.valueOf(errorSOAP.code);
                isFatalError = true;
                break;
            } else if (errorSOAP.code == 1000 || errorSOAP.code == 1001 || errorSOAP.code == 1002
                    || errorSOAP.code == 1003 || errorSOAP.code == 1004) {
                result.error_desc = errorSOAP.description;
                result.error_code = String.valueOf(errorSOAP.code);
                isServerError = true;
            }
        }

        if (isFatalError || isServerError) {
            result.result = IdCloud_Result.IC_Result.ERROR;
            result.error = IdCloud_Result.IC_Error.SERVER_CONNECTION_ERROR;
            m_Delegate.connectionDidCancel(result);

        } else {
            result.result = IdCloud_Result.IC_Result.OK;
            m_Delegate.connectionDidComplete(result);
        }
    }

    /**
     * Saves the raw XML response through m_IdCloud_DataResult before looking at errors, so the
     * data result's getters can read it even when the call failed. It then sends the time and the
     * request and response sizes to analytics.
     */
    private void processResult() {

        IdCloud_Result result = new IdCloud_Result();

        m_IdCloud_DataResult.saveData(m_IdCloud_ClientSOAP.mXMLResponse, m_Context);

        result.sizeRequest = m_IdCloud_ClientSOAP.mSizeRequest;
        result.sizeResponse = m_IdCloud_ClientSOAP.mSizeResponse;

        Tracker gaTracker = IcarSDK_Utils.initGA(m_Context, "UA-XXXXXXXX-X", false, false);
        IcarSDK_Utils.sendGA(gaTracker, "CLOUD_CONNECTION", "RESULT", "TIME_CONNECTION", tDelta);
        IcarSDK_Utils.sendGA(gaTracker, "CLOUD_CONNECTION", "RESULT", "SIZE_REQUEST", m_IdCloud_ClientSOAP.mSizeRequest);
        IcarSDK_Utils.sendGA(gaTracker, "CLOUD_CONNECTION", "RESULT", "SIZE_RESPONSE", m_IdCloud_ClientSOAP.mSizeResponse);

        // Only the first error decides the result. 113 and 101 become SERVER_CONNECTION_ERROR,
        // 1000 and 1002 SERVER_TIMEOUT, 1001 and 1014 SERVER_CONNECTION_ERROR, 1003 INVALID_XML
        // and 1013 INVALID_CONFIG. For any other code, error keeps the value IdCloud_Result gave
        // it, while error_code and error_desc still carry the server's values.
        if (m_IdCloud_ClientSOAP.mErrorList.size() != 0) {
            result.result = IdCloud_Result.IC_Result.ERROR;
            IdCloud_ClientSOAP.Error errorSOAP = m_IdCloud_ClientSOAP.mErrorList.get(0);
            result.error_code = String.valueOf(errorSOAP.code);
            result.error_desc = errorSOAP.description;

            if (errorSOAP.code == 113 || errorSOAP.code == 101)
                result.error = IC_Error.SERVER_CONNECTION_ERROR;
            // This chain is separate from the check above, but none of its codes is 113 or 101, so
            // that earlier assignment stands for those two.
            if (errorSOAP.code == 1000 || errorSOAP.code == 1002)
                result.error = IC_Error.SERVER_TIMEOUT;
            else if (errorSOAP.code == 1001)
                result.error = IC_Error.SERVER_CONNECTION_ERROR;
            else if (errorSOAP.code == 1003)
                result.error = IC_Error.INVALID_XML;
            else if (errorSOAP.code == 1013)
                result.error = IC_Error.INVALID_CONFIG;
            else if (errorSOAP.code == 1014)
                result.error = IC_Error.SERVER_CONNECTION_ERROR;

            m_Delegate.connectionDidCancel(result);

        } else {
            // With no errors, the result string picks OK, NOT_CORRECT or NOT_PROCESSED, and the
            // last two also pass on the warning. Any other string leaves result as IdCloud_Result
            // created it, and the result still goes to connectionDidComplete.
            if (m_IdCloud_ClientSOAP.mResult.compareTo("Ok") == 0)
                result.result = IdCloud_Result.IC_Result.OK;
            else if (m_IdCloud_ClientSOAP.mResult.compareTo("NotCorrect") == 0) {
                result.result = IdCloud_Result.IC_Result.NOT_CORRECT;
                result.warning = m_IdCloud_ClientSOAP.mWarning;
            } else if (m_IdCloud_ClientSOAP.mResult.compareTo("NotProcessed") == 0) {
                result.result = IdCloud_Result.IC_Result.NOT_PROCESSED;
                result.warning = m_IdCloud_ClientSOAP.mWarning;
            }
            m_Delegate.connectionDidComplete(result);
        }
    }

    /**
     * Check the connection to the idCloud system with your IdCloud_Configuration.
     *
     * @param m_IdCloud_Configuration configuration
     * @param m_Delegate              delegate to get complete or cancel calls
     * @param c                       context
     */
    public void checkIdCloud(IdCloud_Configuration m_IdCloud_Configuration,
                             IdCloud_Connection_Delegate m_Delegate, Context c) {

        // Unlike processIdCloud, this path sets neither m_Context nor tStart; processCheckResult
        // uses neither.
        m_IdCloud_ClientSOAP.mErrorList.clear();
        m_bCheck = true;
        this.m_Delegate = m_Delegate;
        this.m_IdCloud_Configuration = m_IdCloud_Configuration;

        // A null configuration is rejected through the delegate before the license is looked at,
        // and the result carries no description.
        if (m_IdCloud_Configuration == null) {
            IdCloud_Result result = new IdCloud_Result();
            result.error = IC_Error.INVALID_CONFIG;
            result.result = IC_Result.ERROR;
            this.m_Delegate.connectionDidCancel(result);
            return;
        }

        // The stored key is validated again on every request against the given context, so a key
        // accepted when it was set can still be rejected here, for example with INVALID_DATE.
        IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT valid_license =
                IcarSDK_Manager.getInstance()
                    .isValidIcarLicenseKey(IcarSDK_Settings.getInstance().getIcarLicenseKey(), c);

        if (valid_license != VALID_LICENSE) {
            IdCloud_Result result = new IdCloud_Result();
            result.result = IC_Result.ERROR;
            result.error = IC_Error.INVALID_ICAR_LICENSE_KEY;
            result.error_desc = "Invalid Acme license key";
            this.m_Delegate.connectionDidCancel(result);
            return;
        }

        // A new task is built each time, since an AsyncTask instance can be executed only once.
        m_CallWebServiceTask = new CallWebServiceTask();
        m_CallWebServiceTask.connection = this;
        m_CallWebServiceTask.execute();
    }

    /**
     * Process the analysis will send the information to idCloud and return the data.
     * As a result the error could be present or the result.
     *
     * @param m_IdCloud_Configuration configuration to call
     * @param m_LocalImages           all Images (front/back/face) Bitmap to send
     * @param m_Delegate              delegate to get complete or cancel calls
     * @param m_IdCloud_DataResult    data to save the result from idCloud
     * @param c                       android context
     */
    public void processIdCloud(final IdCloud_Configuration m_IdCloud_Configuration,
                               final IdCloud_LocalImages m_LocalImages,
                               final IdCloud_Connection_Delegate m_Delegate,
                               final IdCloud_DataResult m_IdCloud_DataResult,
                               Context c) {

        // Recorded before validation. Because tStart is static, a request started later on another
        // instance replaces it before this one's onPostExecute runs.
        tStart = System.currentTimeMillis();

        m_Context = c;
        this.m_IdCloud_DataResult = m_IdCloud_DataResult;
        m_IdCloud_ClientSOAP.mErrorList.clear();
        m_bCheck = false;
        this.m_Delegate = m_Delegate;
        this.m_LocalImages = m_LocalImages;
        this.m_IdCloud_Configuration = m_IdCloud_Configuration;

        // Inputs are checked in a fixed order, and only the first failure is reported:
        // configuration, data result, local images, at least front or back ready, the ready files
        // on disk, then the license. A face image alone does not pass the fourth check.
        if (m_IdCloud_Configuration == null) {
            IdCloud_Result result = new IdCloud_Result();
            result.result = IC_Result.ERROR;
            result.error = IC_Error.INVALID_CONFIG;
            result.error_desc = "Invalid Config (IdCloud_Configuration = null)";
            this.m_Delegate.connectionDidCancel(result);
            return;
        } else if (m_IdCloud_DataResult == null) {
            IdCloud_Result result = new IdCloud_Result();
            result.result = IC_Result.ERROR;
            result.error = IC_Error.INVALID_DATA_RESULT;
            result.error_desc = "Invalid Data Result (IdCloud_DataResult = null)";
            this.m_Delegate.connectionDidCancel(result);
            return;
        } else if (m_LocalImages == null) {
            IdCloud_Result result = new IdCloud_Result();
            result.result = IC_Result.ERROR;
            result.error = IC_Error.INVALID_LOCAL_IMAGES;
            result.error_desc = "Invalid local images (IdCloud_LocalImages = null)";
            this.m_Delegate.connectionDidCancel(result);
            return;
        } else if ((m_LocalImages.imageBackReadyToSend == false) && (m_LocalImages.imageFrontReadyToSend == false)) {
            IdCloud_Result result = new IdCloud_Result();
            result.result = IC_Result.ERROR;
            result.error = IC_Error.AT_LEAST_ONE_IMAGE_CAPTURED_TO_CALL_IDCLOUD;
            result.error_desc = "At least one Captured Image to call idcloud";
            this.m_Delegate.connectionDidCancel(result);
            return;
        } else {
            boolean imagesFound = true;

            // An else-if chain, so checking stops at the first ready image whose file is missing,
            // in the order back, front, face. Every case gives the same
            // IMAGES_READY_TO_SEND_NOT_FOUND error.
            if (m_LocalImages.imageBackReadyToSend && !IcarImage.existBitmapFile(c, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK))
                imagesFound = false;
            else if (m_LocalImages.imageFrontReadyToSend && !IcarImage.existBitmapFile(c, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT))
                imagesFound = false;
            else if (m_LocalImages.imageFaceReadyToSend && !IcarImage.existBitmapFile(c, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE))
                imagesFound = false;

            if (!imagesFound) {
                IdCloud_Result result = new IdCloud_Result();
                result.result = IC_Result.ERROR;
                result.error = IC_Error.IMAGES_READY_TO_SEND_NOT_FOUND;
                result.error_desc = "Images Ready to send NOT FOUND";
                this.m_Delegate.connectionDidCancel(result);
                return;
            }
        }

        IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT valid_license =
                IcarSDK_Manager.getInstance()
                    .isValidIcarLicenseKey(IcarSDK_Settings.getInstance().getIcarLicenseKey(), c);
        if (valid_license != VALID_LICENSE) {
            IdCloud_Result result = new IdCloud_Result();
            result.result = IC_Result.ERROR;
            result.error = IC_Error.INVALID_ICAR_LICENSE_KEY;
            result.error_desc = "Invalid Acme license key";
            this.m_Delegate.connectionDidCancel(result);
            return;
        }

        m_CallWebServiceTask = new CallWebServiceTask();
        m_CallWebServiceTask.connection = this;
        m_CallWebServiceTask.execute();
    }

    /**
     * Stores the given key and request time as defaults at once, then starts a background download
     * that passes any key listed for this app to setPDF417_Key. The method returns before the
     * download finishes, and nothing reports its outcome.
     */
    public void synchronizePDF417WithKey(String key, String requestTime, Context c) {
        IcarSDK_Manager.getInstance().setDefault_PDF417_Key(key, requestTime);

        SynchPDF syncPDF417 = new SynchPDF();
        syncPDF417._context = c;
        syncPDF417.execute();
    }

    /**
     * Downloads a remote XML listing of PDF417 license entries. _context must be set before
     * execute(), since the loop reads the package name through it.
     */
    static class SynchPDF extends AsyncTask<Void, Void, Boolean> {

        public Context _context;

        public SynchPDF() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            boolean result = false;

            try {
                URL url = new URL("https://www.sdk-vendor.example/FTP/mobile/sdk_mobile.xml");
                URLConnection conn = url.openConnection();

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it, to block external entities
                try {
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(conn.getInputStream());

                doc.getDocumentElement().normalize();
                doc.getElementsByTagName("icarSDK_Mobile");

                final NodeList nodeList = doc.getElementsByTagName("licensePDF417");

                // Only entries whose bundleID equals this app's package name and whose platform is
                // exactly "Android" are passed on, each in document order. Both comparisons are
                // case-sensitive.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);

                    String key = element.getAttribute("key");
                    String platform = element.getAttribute("platform");
                    String date = element.getAttribute("date");
                    String bundleID = element.getAttribute("bundleID");

                    if (bundleID.compareTo(_context.getPackageName()) == 0) {

                        if (platform.compareTo("Android") == 0)
                            IcarSDK_Manager.getInstance().setPDF417_Key(key, date, _context);
                    }
                }

                result = true;

            } catch (MalformedURLException e) {
                throw new RuntimeException(e);

            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {

        }

        protected void onDestroy() {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
