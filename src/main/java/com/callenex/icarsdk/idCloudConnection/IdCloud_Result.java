package com.callenex.icarsdk.idCloudConnection;

import java.io.Serializable;

/** Result of an IdCloud call. </br>
 * You can check if the result is OK with the parameter 'result'. If you receive an error, you can check
 * it with the parameter 'error'.
 */

public class IdCloud_Result  implements Serializable{
    /**
     * Changing this makes previously serialized results fail to deserialize.
     */
    private static final long serialVersionUID = 1;

    public enum IC_Error{
        INVALID_CONFIG,
        INVALID_LOCAL_IMAGES,
        INVALID_DATA_RESULT,
        AT_LEAST_ONE_IMAGE_CAPTURED_TO_CALL_IDCLOUD,
        IMAGES_READY_TO_SEND_NOT_FOUND,
        INVALID_XML,
        INVALID_JSON,
        CONNECTION_NULL,
        SERVER_CONNECTION_ERROR,
        SERVER_TIMEOUT,
        INVALID_ICAR_LICENSE_KEY, NONE
    }

    public enum IC_Result{
        OK,
        NOT_PROCESSED,
        NOT_CORRECT,
        ERROR, NONE
    }

    public int sizeRequest;
    public int sizeResponse;

    /**
     * NONE in both fields means no call outcome has been recorded yet.
     */
    public IC_Error error = IC_Error.NONE;
    public IC_Result result  = IC_Result.NONE;

    public String error_code = "";
    public String error_desc = "";
    public String warning = "";

    public IdCloud_Result(){
    }
    /**
     * An error always sets result to ERROR.
     */
    public IdCloud_Result(IC_Error error){
        this.error = error;
        this.result = IC_Result.ERROR;
    }
}
