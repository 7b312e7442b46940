/*
 * Checks that buying MRZ credits fails at two levels. IcarPayment_Manager.buyProcess, under the
 * placeholder key, reports INVALID_ICAR_LICENSE_KEY through the delegate's cancel callback. The
 * SOAP client, pointed at license.example on port 8091, gets an ERROR result with a NOT_ALLOWED
 * description, and the MRZ credit counter stays at 0.
 */
package com.callenex.icarsdk.payment;

import android.app.Application;

import com.callenex.icarsdk.IcarSDK_Settings;

import es.norrevia.hotelvip.HotelvipTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Buying credits: the licence check refuses it; behind it the licence server stand-in (stubs/licence) refuses too. */
public class IcarPaymentTest extends HotelvipTest {

    @Test
    public void buyingCreditsIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // The placeholder key is set first, so buyProcess sees it.
        IcarSDK_Settings.getInstance().setIcarLicenseKey(app, "YOUR_ICAR_LICENSE_KEY");
        IcarPayment_Configuration config = new IcarPayment_Configuration(IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_MRZ,
                10, 5000, "hotel", "secret", "norrevia");
        // Collects cancel results; completion throws, so any successful purchase fails the test.
        final List<IcarPayment_Result> cancels = new ArrayList<>();
        new IcarPayment_Manager().buyProcess(config, new IcarPayment_Manager.IcarPayment_Delegate() {
            public void paymentDidCancel(IcarPayment_Result error) {
                cancels.add(error);
            }

            public void paymentDidComplete(IcarPayment_Result result) {
                throw new AssertionError("bought");
            }
        }, app);
        // The cancel must arrive before buyProcess returns, or get(0) throws.
        assertEquals(IcarPayment_Result.IP_Error.INVALID_ICAR_LICENSE_KEY, cancels.get(0).error);

        // The SOAP client itself, at the licence server's stand-in (license.example in stubs/hosts).
        config.server_url = "http://license.example";
        config.server_port = "8091";
        IcarPayment_ClientSOAP client = new IcarPayment_ClientSOAP();
        // Called with the manager's unique device ID as the device to buy for.
        client.buyProcess(config, IcarSDK_Manager.getInstance().getUniqueID(), app);
        assertEquals(IcarPayment_Result.IP_Result.ERROR, client.mPaymentResult.result);
        assertEquals("NOT_ALLOWED: MRZ credits are not sold to this device", client.mPaymentResult.error_desc);
        assertEquals(0, IcarSDK_Manager.getInstance().getProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_MRZ, app));
    }
}
