package com.sydavo.ble;

/**
 * Each constant carries a fixed code, from 0xA001 to 0xA008 in declaration order. Use getCode
 * rather than ordinal(), which starts at 0.
 */
enum ServerErrorCode {

    //!< Received unexpected response from server
    TRServerErrorCodeUnexpectedResponse(0xA001),

    //!< Response is missing a required header field
    TRServerErrorCodeMissingHeaderField(0xA002),

    //!< Response is missing a required body field
    TRServerErrorCodeMissingBodyField(0xA003),

    //!< Response failed decryption
    TRServerErrorCodeDecryptFailed(0xA004),

    //!< Client challenge mismatch
    TRServerErrorCodeClientChallengeMismatch(0xA005),

    //!< Authorization id mismatch
    TRServerErrorCodeAuthorizationIdMismatch(0xA006),

    //!< Application specific error
    TRServerErrorCodeAppError(0xA007),

    //!< Server communication timeout
    TRServerErrorCodeTimeout(0xA008);

    private int code;

    ServerErrorCode(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }
}
