package com.callenex.icarsdk.payment;

/**
 * Result of a payment request. You can check if the purchase went through with 'result'; on an
 * error, 'error' says which and 'error_desc' describes it.
 */
public class IcarPayment_Result {

    public enum IP_Error {
        PENDING_TRANSACTION,
        INVALID_CONFIG,
        INVALID_ICAR_LICENSE_KEY,
        INVALID_AMMOUNT,
        SERVER_CONNECTION,
        NONE
    }

    public enum IP_Result {
        BOUGHT,
        ERROR,
        NONE
    }

    /**
     * NONE in both fields means no outcome has been recorded yet.
     */
    public IP_Result result = IP_Result.NONE;
    public IP_Error error = IP_Error.NONE;
    public String error_desc = "";

    public IcarPayment_Result() {
    }
}
