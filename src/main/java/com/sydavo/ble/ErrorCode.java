/*
 * Gives each framework error a fixed integer code. SyncError prints these codes in hexadecimal,
 * both in its built messages and in toString, so the hex form is what a reader sees.
 */
package com.sydavo.ble;

public enum ErrorCode {

    TRFrameworkErrorApiNotInitialized (0x0001),
    TRFrameworkErrorInvalidAuthCode  (0x0002),
    TRFrameworkErrorAlreadyAuthorized (0x0003),
    TRFrameworkErrorSyncActive (0x0004),
    TRFrameworkErrorDiscoveryActive (0x0005),
    TRFrameworkErrorDeviceActive (0x0006),
    TRFrameworkErrorOpenDeviceCardDataNotAccepted (0x0007),
    TRFrameworkErrorDeviceCommunicationFailure (0x0008),
    TRFrameworkErrorSyncFailure (0x0009),

    /**
     * The values go from 0x0009 straight to 0x0010, leaving 0x000A to 0x000F unassigned. Because
     * SyncError formats codes with %X, 0x0010 is shown as "10".
     */
    TRFrameworkErrorCredentialSyncFailure (0x0010),
    TRFrameworkErrorDeviceConnectionFailure (0x0011),
    TRFrameworkErrorDeviceCredentialsNotFound (0x0012),
    TRFrameworkErrorDiscoveryCancelled (0x0013),
    TRFrameworkErrorBTLENotSupported (0x0014),
    TRFrameworkErrorBTLEOff (0x0015),
    TRFrameworkErrorBTLEDisconnected (0x0016),
    TRFrameworkErrorTimeValidationFailed (0x0017),
    TRFrameworkErrorInvalidParam (0x0018),
    TRFrameworkErrorAuthorizationInvalidated (0x0019),
    TRFrameworkErrorCredentialsInvalidated (0x0020),
    TRFrameworkErrorSerialNumberDisabled (0x0021),
    TRFrameworkErrorInitFailureIncorrectPassword (0x0022),
    TRFrameworkErrorIncorrectPinCode (0x0023),
    TRFrameworkErrorPrivacyModeEnabled (0x0024),
    TRFrameworkErrorBrokerLockout (0x0025),
    TRFrameworkErrorBrokerMaintenanceRequired (0x0026),
    TRFrameworkErrorServerTimeout (0x0027),
    TRFrameworkErrorRemoteRtcUpdateDownloadFailed (0x0028),
    TRFrameworkErrorUndefinedDeviceFailure (0x0029),

    TRFrameworkErrorInvalidApiCall (0x0030),

    /**
     * SyncError uses this code for unmapped underlying codes, for a null session summary and for
     * every server-side error, and it prints as "FFFF".
     */
    TRFrameworkErrorUndefined (0xffff);

    /**
     * Read only through getCode; SyncError.describe and toString print it in hex.
     */
    private int code;

    ErrorCode(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }

}
