/*
 * Runs a purchase or a return of capture-process credits against a web service. buyProcess and
 * returnProcesses check the request and the license through IcarSDK_Manager, store a
 * configuration, set the running flag and start an AsyncTask. That task calls the SOAP client's
 * buyProcess on a worker thread and then calls processBuyResult on the main thread.
 * processBuyResult clears the flag and either passes the client's result to paymentDidCancel, or
 * adds the configured amount to the stored counter and calls paymentDidComplete. The task reads
 * the configuration, unique ID and context fields, so these are all set before execute is called.
 */
package com.callenex.icarsdk.payment;

import android.content.Context;
import android.os.AsyncTask;

import com.callenex.icarsdk.IcarSDK_Settings;

public class IcarPayment_Manager {

    /**
     * IcarSDK_Manager stores counters only for CAPTURE_MRZ and CAPTURE_PDF417; it reports -1 for
     * CAPTURE_IMAGE and 0 for NONE.
     */
    public static enum ICAR_CaptureProcess{
        CAPTURE_IMAGE,
        CAPTURE_MRZ,
        CAPTURE_PDF417,
        NONE
    };

    /**
     * Parsed from the license key by IcarSDK_Manager; FLAT_FEE makes getProcessCounterWithConf
     * report -1.
     */
    public static enum BundleMode{
        PREPAYMENT,
        FLAT_FEE,
        NONE
    };

    public static  interface IcarPayment_Delegate {

        public void    paymentDidCancel( IcarPayment_Result error );
        public void    paymentDidComplete( IcarPayment_Result result );
    }

    private IcarPayment_Delegate                        m_Delegate = null;
    private CallWebServiceTask                          m_CallWebServiceTask = null;
    private IcarPayment_Configuration                   m_IcarPayment_Configuration = null;
    private IcarPayment_ClientSOAP                      m_IcarPayment_ClientSOAP = new IcarPayment_ClientSOAP();
    private Context                                     m_Context = null;
    private String                                      m_UniqueID = "";

    /**
     * Set only after every check has passed and cleared only in processBuyResult; while it is
     * true, both entry points answer with PENDING_TRANSACTION.
     */
    private Boolean                                     m_bRunningProcess = false;

    public void buyProcess(IcarPayment_Configuration configuration, IcarPayment_Delegate Delegate, Context context)
    {
        // m_Delegate has not been replaced yet, so this rejection goes to the delegate of the
        // request that is already running.
        if (m_bRunningProcess)
        {
            IcarPayment_Result error = new IcarPayment_Result();
            error.error = IcarPayment_Result.IP_Error.PENDING_TRANSACTION;
            error.result = IcarPayment_Result.IP_Result.ERROR;
            m_Delegate.paymentDidCancel(error);
            return;
        }

        m_Context = context;

        m_Delegate = Delegate;

        if (configuration==null)
        {
            IcarPayment_Result error = new IcarPayment_Result();
            error.result = IcarPayment_Result.IP_Result.ERROR;
            error.error  = IcarPayment_Result.IP_Error.INVALID_CONFIG;
            m_Delegate.paymentDidCancel(error);
            return;
        }

        // The background task and processBuyResult read this stored instance rather than the
        // caller's argument.
        m_IcarPayment_Configuration = new IcarPayment_Configuration(configuration);

        // check license key

        IcarSDK_Manager IcarSDK_Manager_Obj = IcarSDK_Manager.getInstance();

        IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT iResult = IcarSDK_Manager_Obj.isValidIcarLicenseKey(IcarSDK_Settings.getInstance().getIcarLicenseKey(), context);

        if (iResult != IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.VALID_LICENSE)
        {
            IcarPayment_Result error = new IcarPayment_Result();
            error.result = IcarPayment_Result.IP_Result.ERROR;
            error.error = IcarPayment_Result.IP_Error.INVALID_ICAR_LICENSE_KEY;
            error.error_desc = "Invalid Acme license key";

            m_Delegate.paymentDidCancel(error);

            return;
        }

        // Purchases need a positive amount; returnProcesses skips this check because it sends a
        // negative one.
        if(m_IcarPayment_Configuration.ammount<=0) {
            IcarPayment_Result error = new IcarPayment_Result();
            error.result = IcarPayment_Result.IP_Result.ERROR;
            error.error  = IcarPayment_Result.IP_Error.INVALID_AMMOUNT;
            m_Delegate.paymentDidCancel(error);
            return;
        }

        // Every early return above leaves the flag false, so a rejected call does not block the
        // next one.
        m_bRunningProcess = true;

        // A new ID is made for each request from the device model, the SDK level, the current time
        // and a random float.
        m_UniqueID = IcarSDK_Manager.getInstance().getUniqueID();

        m_CallWebServiceTask = new CallWebServiceTask();
        m_CallWebServiceTask.connection = this;
        m_CallWebServiceTask.execute();

    }

    /**
     * Passes through to IcarSDK_Manager: CAPTURE_IMAGE gives -1, NONE gives 0, and MRZ or PDF417
     * give the stored credits.
     */
    public int getProcessCounter(ICAR_CaptureProcess process, Context context)
    {
        IcarSDK_Manager IcarSDK_Manager_Obj = IcarSDK_Manager.getInstance();
        return IcarSDK_Manager_Obj.getProcessCounter(process, context);
    }

    /**
     * Matching is exact and case-sensitive, so "mrz" maps to NONE; a null argument throws
     * NullPointerException.
     */
    ICAR_CaptureProcess getProcessName(String strProcess)
    {
        if(strProcess.compareTo("IMAGE")==0)
        {
            return ICAR_CaptureProcess.CAPTURE_IMAGE;
        }
        else if (strProcess.compareTo("MRZ")==0)
        {
            return ICAR_CaptureProcess.CAPTURE_MRZ;
        }
        else if (strProcess.compareTo("PDF417")==0)
        {
            return ICAR_CaptureProcess.CAPTURE_PDF417;
        }

        return ICAR_CaptureProcess.NONE;
    }

    /**
     * Runs on the main thread from onPostExecute; the outcome depends only on
     * mPaymentResult.result as the SOAP client left it.
     */
    public void processBuyResult() {
        m_bRunningProcess = false;

        if (m_IcarPayment_ClientSOAP.mPaymentResult.result == IcarPayment_Result.IP_Result.ERROR)
        {
            m_Delegate.paymentDidCancel(m_IcarPayment_ClientSOAP.mPaymentResult);
        }
        else {

            // update ICAR_SDK_PREFERENCES with processName and ammount
            ICAR_CaptureProcess ProcessName = m_IcarPayment_Configuration.process;

            // For a return this holds the negated counter, so adding it clears the credits: a
            // stored 5 gives an amount of -5, and the counter becomes 0.
            int Ammount = m_IcarPayment_Configuration.ammount;

            IcarSDK_Manager IcarSDK_Manager_Obj = IcarSDK_Manager.getInstance();
            IcarSDK_Manager_Obj.addProcessCounter(ProcessName, Ammount, m_Context);

            // call paymentDidComplete
            m_Delegate.paymentDidComplete(m_IcarPayment_ClientSOAP.mPaymentResult);
        }
    }

    /**
     * Asks the service to take back every stored credit of the configured process; on success,
     * processBuyResult subtracts them locally.
     */
    public void returnProcesses(IcarPayment_Configuration configuration, IcarPayment_Delegate Delegate, Context Context) {

        if (m_bRunningProcess)
        {
            IcarPayment_Result error = new IcarPayment_Result();
            error.error = IcarPayment_Result.IP_Error.PENDING_TRANSACTION;
            error.result = IcarPayment_Result.IP_Result.ERROR;
            error.error_desc = "Pending transaction";
            m_Delegate.paymentDidCancel(error);
            return;
        }

        m_Context = Context;

        m_Delegate = Delegate;

        if (configuration==null)
        {
            IcarPayment_Result error = new IcarPayment_Result();
            error.error  = IcarPayment_Result.IP_Error.INVALID_CONFIG;
            m_Delegate.paymentDidCancel(error);
            return;
        }

        // check license key

        IcarSDK_Manager IcarSDK_Manager_Obj = IcarSDK_Manager.getInstance();
        IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT iResult = IcarSDK_Manager_Obj.isValidIcarLicenseKey(IcarSDK_Settings.getInstance().getIcarLicenseKey(), Context);

        if (iResult != IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.VALID_LICENSE)
        {
            IcarPayment_Result error = new IcarPayment_Result();
            error.result = IcarPayment_Result.IP_Result.ERROR;
            error.error = IcarPayment_Result.IP_Error.INVALID_ICAR_LICENSE_KEY;
            error.error_desc = "Invalid Acme license key";
            m_Delegate.paymentDidCancel(error);
            return;
        }

        m_bRunningProcess = true;

        m_IcarPayment_Configuration = new IcarPayment_Configuration(configuration);

        // get current counter of the configured process
        int Ammount = IcarSDK_Manager_Obj.getProcessCounter(m_IcarPayment_Configuration.process, Context);

        // Example: 12 stored MRZ credits are sent as -12; for CAPTURE_IMAGE the counter is -1, so
        // 1 is sent and addProcessCounter then stores nothing.
        Ammount = -Ammount;

        m_UniqueID = IcarSDK_Manager.getInstance().getUniqueID();

        m_IcarPayment_Configuration.ammount = Ammount;

        m_CallWebServiceTask = new CallWebServiceTask();
        m_CallWebServiceTask.connection = this;
        m_CallWebServiceTask.execute();
    }

    /**
     * Static nested class, so it reaches the manager only through connection, which must be
     * assigned before execute.
     */
    static class CallWebServiceTask extends AsyncTask<Void, Void, Boolean> {
        public IcarPayment_Manager connection;

        @Override
        protected void onPreExecute() { }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // The Boolean returned by the SOAP client becomes onPostExecute's argument.
            return connection.m_IcarPayment_ClientSOAP.buyProcess(connection.m_IcarPayment_Configuration, connection.m_UniqueID, connection.m_Context);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // processBuyResult is called whatever the value of success, so the flag is cleared
            // after every run that is not cancelled.
            connection.processBuyResult();
        }

        @Override
        protected void onCancelled() { }

        protected void onDestroy(){ }
    }

}
