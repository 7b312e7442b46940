/*
 * Builds the error objects the framework hands to callers. Each holds an ErrorCode, a readable
 * message, a recovery suggestion, an optional cause and a string map of extra details. The
 * protected constructors all lead to the five-argument one, which fills in a missing message from
 * describe plus the code in hex (and a numeric underlying code when present), and a missing
 * suggestion from recoverySuggestion. Static factories turn raw device codes, session summaries,
 * HTTP responses, timeouts and bad arguments into errors, and several then overwrite message or
 * suggestion after construction. errorCodeFor translates raw device codes into ErrorCode values.
 */
package com.sydavo.ble;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class SyncError {

    private ErrorCode errorCode;
    /**
     * Factories such as fromServerError, fromInvalidParam and fromInvalidApiCall assign these
     * directly after the constructor has filled them in.
     */
    private String message, suggestion;
    private Exception cause;
    /**
     * Keys written by factories include TRFrameworkUnderlyingError, HTTPMethod, HTTPStatusCode,
     * URL and the invalid-parameter and invalid-call keys. The map is stored as passed, not
     * copied.
     */
    private HashMap<String, String> userInfo;

    private SyncError() {
    }

    /**
     * With no cause and no userInfo, message and suggestion both come from the tables for
     * errorCode.
     */
    protected SyncError(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    protected SyncError(ErrorCode errorCode, Exception cause) {
        this(errorCode, cause, null);
    }

    protected SyncError(ErrorCode errorCode, Exception cause, HashMap<String, String> userInfo) {
        this(errorCode, null, null, cause, userInfo);
    }

    /**
     * Only a null message is replaced, and an empty string is kept as given. The extra lines are
     * appended only when the message came from describe.
     */
    protected SyncError(ErrorCode errorCode, String message, String suggestion, Exception cause, HashMap<String, String> userInfo) {
        this.errorCode = errorCode;
        this.message = message;
        if (this.message == null) {
            this.message = describe(errorCode);
            if (this.message != null) {
                // Example: TRFrameworkErrorSyncActive (0x0004) gives "A sync is already
                // active.\nTRFrameworkError: 4". toHexString adds no zero padding.
                this.message += "\nTRFrameworkError: " + Integer.toHexString(this.errorCode.getCode()).toUpperCase();
                if (userInfo != null && userInfo.containsKey("TRFrameworkUnderlyingError")) {
                    String underlyingStr = userInfo.get("TRFrameworkUnderlyingError");
                    if (underlyingStr != null) {
                        long underlying;
                        // Long.MAX_VALUE is the fallback that marks a string that doesn't parse,
                        // and such a string adds no line. The stored "39447" from
                        // fromErrorCode(0x9A17) appends "UnderlyingErrorCode: 9A17".
                        if ((underlying = StringUtils.parseLongOr(underlyingStr, Long.MAX_VALUE)) != Long.MAX_VALUE) {
                            this.message += "\nUnderlyingErrorCode: " + Long.toHexString(underlying).toUpperCase();
                        }
                    }
                }
            }
        }
        this.suggestion = suggestion;
        // Same rule as the message: null is replaced from recoverySuggestion, and an empty string
        // is kept.
        if (this.suggestion == null) {
            this.suggestion = recoverySuggestion(errorCode);
        }
        this.cause = cause;
        this.userInfo = userInfo;
    }

    protected SyncError(ErrorCode errorCode, HashMap<String, String> userInfo) {
        this(errorCode, null, userInfo);
    }

    /**
     * Maps the raw code through errorCodeFor and keeps it in decimal under
     * TRFrameworkUnderlyingError, which the constructor then appends in hex. Example: 0x9A17
     * becomes TRFrameworkErrorBTLEDisconnected with the message "BTLE Link
     * Disconnected.\nTRFrameworkError: 16\nUnderlyingErrorCode: 9A17".
     */
    protected static SyncError fromErrorCode(int errorCode) {
        ErrorCode sdkCode = errorCodeFor(errorCode);
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("TRFrameworkUnderlyingError", String.valueOf(errorCode));
        return new SyncError(sdkCode, userInfo);
    }

    /**
     * A null summary gives TRFrameworkErrorUndefined with no userInfo, so the message has no
     * underlying-code line. Otherwise exitCode is mapped and stored as in fromErrorCode, and
     * serialNumber is stored under TRFrameworkKeyboxSessionTimeKey.
     */
    protected static SyncError fromSessionError(SessionSummary sessionSummary) {
        ErrorCode errorCodeInt = sessionSummary != null ? errorCodeFor(sessionSummary.exitCode) : ErrorCode.TRFrameworkErrorUndefined;
        HashMap<String, String> userInfo = null;
        if (sessionSummary != null) {
            userInfo = new HashMap<>();
            userInfo.put("TRFrameworkUnderlyingError", String.valueOf(sessionSummary.exitCode));
            userInfo.put("TRFrameworkKeyboxSessionTimeKey", String.valueOf(sessionSummary.serialNumber));
        }
        return new SyncError(errorCodeInt, userInfo);
    }

    /**
     * Always reports TRFrameworkErrorUndefined; the specific ServerErrorCode shows up only in
     * userInfo and in the message. bodyErrors is merged after the HTTP fields, so a body key with
     * the same name replaces them. The constructor's message is replaced by the formatted one.
     */
    protected static SyncError fromServerError(ServerErrorCode underlyingError, HttpResponse response, HashMap<String, String> bodyErrors) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("TRFrameworkUnderlyingError", underlyingError.toString());
        userInfo.put("HTTPMethod", response.getRequest().getMethod());
        userInfo.put("HTTPStatusCode", String.valueOf(response.getStatusCode()));
        userInfo.put("URL", response.getRequest().getUrl());
        final String endpointName = UrlUtils.extractEndpointName(response);
        String errorCode = "", sdkMessage = "";
        // With no bodyErrors, the Server Code and Server Msg lines are empty. With bodyErrors that
        // lack ErrorCode or Message, %s prints "null".
        if (bodyErrors != null) {
            userInfo.putAll(bodyErrors);
            errorCode = bodyErrors.get("ErrorCode");
            sdkMessage = bodyErrors.get("Message");
        }
        // Example: a GET with HTTP status 500 yields "GET <endpoint>\nHTTP 500\n...\nTRFramework
        // Error: FFFF\nTRServer Error: " followed by the server code in hex.
        String message = String.format(Locale.getDefault(), "%s %s\nHTTP %d\nServer Code: %s\nServer Msg: %s\nTRFramework Error: %X\nTRServer Error: %X",
                        response.getRequest().getMethod(), endpointName, response.getStatusCode(), errorCode, sdkMessage, ErrorCode.TRFrameworkErrorUndefined.getCode(), underlyingError.getCode());
        SyncError error = new SyncError(ErrorCode.TRFrameworkErrorUndefined, userInfo);
        error.message = message;
        return error;
    }

    /**
     * Unlike fromServerError, this keeps the message built by the constructor and records no HTTP
     * status code.
     */
    protected static SyncError fromTimeout(HttpResponse response) {
        ServerErrorCode underlyingError = ServerErrorCode.TRServerErrorCodeTimeout;
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("TRFrameworkUnderlyingError", underlyingError.toString());
        userInfo.put("HTTPMethod", response.getRequest().getMethod());
        userInfo.put("URL", response.getRequest().getUrl());
        UrlUtils.extractEndpointName(response);
        SyncError error = new SyncError(ErrorCode.TRFrameworkErrorServerTimeout, userInfo);
        return error;
    }

    /**
     * The header name travels as bodyErrors, so it is merged into userInfo. Because that map has
     * no ErrorCode or Message key, the message shows "null" for both.
     */
    protected static SyncError fromMissingHeader(String missing, HttpResponse response) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("MissingHeaderField", missing);
        return fromServerError(ServerErrorCode.TRServerErrorCodeMissingHeaderField, response, userInfo);
    }

    /**
     * Builds on fromServerError, then sets cause and replaces the message. The HTTP fields passed
     * in as bodyErrors overwrite the same keys that fromServerError wrote, with equal values. When
     * e is null, the exception text is left out of the message.
     */
    protected static SyncError fromUnexpectedResponse(String message, HttpResponse response, Exception e) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("HTTPMethod", response.getRequest().getMethod());
        userInfo.put("HTTPStatusCode", String.valueOf(response.getStatusCode()));
        userInfo.put("URL", response.getRequest().getUrl());
        ServerErrorCode serverError = ServerErrorCode.TRServerErrorCodeUnexpectedResponse;
        SyncError error = fromServerError(serverError, response, userInfo);
        error.cause = e;
        final String endpointName = UrlUtils.extractEndpointName(response);
        String exMessage = e != null ? "\n\n" + e.getMessage() : "";
        error.message = String.format(Locale.getDefault(), "Unexpected server response:\n\n%s%s\n\n%s %s\nHTTP %d\nTRFramework Error: %X\nTRServer Error: %X",
                message, exMessage, response.getRequest().getMethod(), endpointName, response.getStatusCode(), ErrorCode.TRFrameworkErrorUndefined.getCode(), serverError.getCode());
        return error;
    }

    /**
     * Message and suggestion are both overwritten. For example, ("userPassword", "User password
     * must not be nil") gives "Invalid param: userPassword, Reason: User password must not be nil"
     * and "Check param userPassword".
     */
    protected static SyncError fromInvalidParam(String param, String reason) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("TRFrameworkInvalidParamKey", param);
        userInfo.put("TRFrameworkInvalidParamReasonKey", reason);
        SyncError error = new SyncError(ErrorCode.TRFrameworkErrorInvalidParam, userInfo);
        error.message = String.format(Locale.getDefault(), "Invalid param: %s, Reason: %s", param, reason);
        error.suggestion = String.format(Locale.getDefault(), "Check param %s", param);
        return error;
    }

    /**
     * Checks run in order: a body ErrorCode of KeyDisabled, in any case, wins over HTTP 401. A 401
     * carrying KeyDisabled therefore reports TRFrameworkErrorSerialNumberDisabled. Both of those
     * use the table message without HTTP details, and Framework.startSync treats both as a reason
     * to delete expired cookies. Every other response becomes an app-error server error.
     */
    protected static SyncError fromResponseError(JSONObject responseBody, HttpResponse response, HashMap<String, String> bodyErrors) {
        String status = JsonUtils.getString(responseBody, "ErrorCode");
        SyncError error;
        if ("KeyDisabled".equalsIgnoreCase(status)) {
            error = new SyncError(ErrorCode.TRFrameworkErrorSerialNumberDisabled);
        } else if (response.getStatusCode() == 401) {
            error = new SyncError(ErrorCode.TRFrameworkErrorAuthorizationInvalidated);
        } else {
            error = fromServerError(ServerErrorCode.TRServerErrorCodeAppError, response, bodyErrors);
        }
        return error;
    }

    /**
     * TRFrameworkErrorInvalidApiCall has no case here, so it falls to default and gives
     * "Unknown-30"; fromInvalidApiCall replaces that message anyway.
     */
    protected static String describe(ErrorCode errorCode) {
        String description;
        switch (errorCode) {
            case TRFrameworkErrorApiNotInitialized:
                description = "An API method was used prior to initializing TRFramework with an authorization code.";
                break;
            case TRFrameworkErrorInvalidAuthCode:
                description = "Invalid Authorization Code.";
                break;
            case TRFrameworkErrorAlreadyAuthorized:
                description = "Framework already authorized. You must remove authorizations to reset.";
                break;
            case TRFrameworkErrorSyncActive:
                description = "A sync is already active.";
                break;
            case TRFrameworkErrorDiscoveryActive:
                description = "A discovery is already active.";
                break;
            case TRFrameworkErrorDeviceActive:
                description = "A device operation is already active.";
                break;
            case TRFrameworkErrorOpenDeviceCardDataNotAccepted:
                description = "Card Data not accepted by lock.";
                break;
            case TRFrameworkErrorDeviceCommunicationFailure:
                description = "Device communication failure.";
                break;
            case TRFrameworkErrorSyncFailure:
                description = "Sync failure.";
                break;
            case TRFrameworkErrorCredentialSyncFailure:
                description = "Credential sync failure.";
                break;
            case TRFrameworkErrorDeviceConnectionFailure:
                description = "Device connection failure.";
                break;
            case TRFrameworkErrorDeviceCredentialsNotFound:
                description = "Device credentials not found.";
                break;
            case TRFrameworkErrorDiscoveryCancelled:
                description = "Discovery cancelled.";
                break;
            case TRFrameworkErrorBTLENotSupported:
                description = "Bluetooth LE Not supported on this device.";
                break;
            case TRFrameworkErrorBTLEOff:
                description = "Bluetooth is Off.";
                break;
            case TRFrameworkErrorBTLEDisconnected:
                description = "BTLE Link Disconnected.";
                break;
            case TRFrameworkErrorTimeValidationFailed:
                description = "Time validation failure.";
                break;
            case TRFrameworkErrorInvalidParam:
                description = "Invalid Param.";
                break;
            case TRFrameworkErrorAuthorizationInvalidated:
                description = "Authorization Invalidated.";
                break;
            case TRFrameworkErrorCredentialsInvalidated:
                description = "Credentials Invalidated.";
                break;
            case TRFrameworkErrorSerialNumberDisabled:
                description = "LSN Disabled.";
                break;
            case TRFrameworkErrorInitFailureIncorrectPassword:
                description = "Incorrect database password.";
                break;
            case TRFrameworkErrorIncorrectPinCode:
                description = "Incorrect pin code.";
                break;
            case TRFrameworkErrorPrivacyModeEnabled:
                description = "Open denied by host lock.";
                break;
            case TRFrameworkErrorBrokerLockout:
                description = "Broker Lockout.";
                break;
            case TRFrameworkErrorBrokerMaintenanceRequired:
                description = "Maintenance required.";
                break;
            case TRFrameworkErrorServerTimeout:
                description = "Server call timed out.";
                break;
            case TRFrameworkErrorRemoteRtcUpdateDownloadFailed:
                description = "Remote RTC Download Failed.";
                break;
            case TRFrameworkErrorUndefinedDeviceFailure:
                description = "Undefined Device Error.";
                break;
            case TRFrameworkErrorUndefined:
                description = "Undefined Error.";
                break;
            default:
                description = String.format(Locale.getDefault(), "Unknown-%X", errorCode.getCode());
        }
        return description;
    }

    /**
     * Null-safe: a null error gives false.
     */
    protected static boolean isAuthorizationInvalidated(SyncError error) {
        return error != null && error.getErrorCode() == ErrorCode.TRFrameworkErrorAuthorizationInvalidated;
    }

    /**
     * Works like fromMissingHeader: the field name lands in userInfo, and the message shows "null"
     * for the server code and message.
     */
    protected static SyncError fromMissingBody(String missing, HttpResponse response) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("MissingBodyField", missing);
        return fromServerError(ServerErrorCode.TRServerErrorCodeMissingBodyField, response, userInfo);
    }

    /**
     * Example: ("initFramework", "Framework already initialized.") gives "Error 30, invalid API
     * Call to method initFramework." with the reason as the suggestion.
     */
    protected static SyncError fromInvalidApiCall(String method, String reason) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("TRFrameworkInvalidApiCallMethodKey", method);
        userInfo.put("TRFrameworkInvalidApiCallReasonKey", reason);
        SyncError error = new SyncError(ErrorCode.TRFrameworkErrorInvalidApiCall, userInfo);
        error.message = String.format(Locale.getDefault(), "Error %X, invalid API Call to method %s.", error.errorCode.getCode(), method);
        error.suggestion = reason;
        return error;
    }

    /**
     * Maps raw device codes case by case. Unlisted codes from 0x9000 to 0x90FF become
     * TRFrameworkErrorUndefinedDeviceFailure, and everything else becomes
     * TRFrameworkErrorUndefined. So 0x9050 gives UndefinedDeviceFailure, while an unlisted 0x9Axx
     * code, or a negative value, gives Undefined.
     */
    protected static ErrorCode errorCodeFor(int underlyingCode) {
        ErrorCode sdkCode;
        switch (underlyingCode) {
            case 0x9027:
            case 0x904B:
            case 0x9076:
                sdkCode = ErrorCode.TRFrameworkErrorTimeValidationFailed;
                break;
            case 0x9028:
            case 0x9086:
            case 0x90DC:
            case 0x90FF:
            case 0x9A02:
            case 0x9A03:
            case 0x9A0D:
            case 0x9A11:
            case 0x9A12:
                sdkCode = ErrorCode.TRFrameworkErrorDeviceCommunicationFailure;
                break;
            case 0x9041:
            case 0x9074:
            case 0x9075:
                sdkCode = ErrorCode.TRFrameworkErrorBrokerLockout;
                break;
            case 0x9042:
            case 0x9043:
            case 0x9046:
            case 0x9A07:
            case 0x9A0B:
                sdkCode = ErrorCode.TRFrameworkErrorAuthorizationInvalidated;
                break;
            case 0x904C:
                sdkCode = ErrorCode.TRFrameworkErrorOpenDeviceCardDataNotAccepted;
                break;
            case 0x9071:
            case 0x9072:
            case 0x9073:
                sdkCode = ErrorCode.TRFrameworkErrorIncorrectPinCode;
                break;
            case 0x907B:
                sdkCode = ErrorCode.TRFrameworkErrorPrivacyModeEnabled;
                break;
            case 0x9080:
            case 0x90F0:
            case 0x90F1:
            case 0x90F2:
            case 0x90F3:
            case 0x90F4:
            case 0x90F5:
            case 0x90F6:
            case 0x90F7:
            case 0x90F8:
                sdkCode = ErrorCode.TRFrameworkErrorBrokerMaintenanceRequired;
                break;
            case 0x9A13:
            case 0x9A23:
                sdkCode = ErrorCode.TRFrameworkErrorDeviceCredentialsNotFound;
                break;
            case 0x9A17:
                sdkCode = ErrorCode.TRFrameworkErrorBTLEDisconnected;
                break;
            case 0x9A21:
                sdkCode = ErrorCode.TRFrameworkErrorDeviceConnectionFailure;
                break;
            case 0x9A25:
                sdkCode = ErrorCode.TRFrameworkErrorRemoteRtcUpdateDownloadFailed;
                break;
            default:
                // 0x90FF is matched by its own case above, so this range only catches the
                // remaining 0x90xx values.
                if (underlyingCode >= 0x9000 && underlyingCode <= 0x90FF) {
                    // any other device-side error
                    sdkCode = ErrorCode.TRFrameworkErrorUndefinedDeviceFailure;
                } else {
                    sdkCode = ErrorCode.TRFrameworkErrorUndefined;
                }
                break;
        }
        return sdkCode;
    }

    /**
     * Every branch, default included, returns a string, with empty strings where there is no
     * advice. So a suggestion is never null after construction unless a factory overwrites it.
     */
    protected static String recoverySuggestion(ErrorCode errorCode) {
        String suggestion;
        switch (errorCode) {
            case TRFrameworkErrorApiNotInitialized:
                suggestion = "Call TRFramework setAuthorizationCode to initialize the framework.";
                break;
            case TRFrameworkErrorInvalidAuthCode:
                suggestion = "Try a different code.";
                break;
            case TRFrameworkErrorAlreadyAuthorized:
                suggestion = "Call TRFramework removeAuthorization to reset the framework.";
                break;
            case TRFrameworkErrorSyncActive:
                suggestion = "Wait for the current sync to finish.";
                break;
            case TRFrameworkErrorDiscoveryActive:
                suggestion = "Call TRFramework stopDiscovery and try again.";
                break;
            case TRFrameworkErrorDeviceActive:
                suggestion = "Wait for the device action to finish.";
                break;
            case TRFrameworkErrorOpenDeviceCardDataNotAccepted:
                suggestion = "Retry the operation or re-sync credentials.";
                break;
            case TRFrameworkErrorDeviceCommunicationFailure:
                suggestion = "";
                break;
            case TRFrameworkErrorSyncFailure:
                suggestion = "";
                break;
            case TRFrameworkErrorCredentialSyncFailure:
                suggestion = "Re-sync credentials.";
                break;
            case TRFrameworkErrorDeviceConnectionFailure:
            case TRFrameworkErrorBTLEDisconnected:
                suggestion = "Try the device operation again.";
                break;
            case TRFrameworkErrorDeviceCredentialsNotFound:
                suggestion = "Re-sync credentials.";
                break;
            case TRFrameworkErrorDiscoveryCancelled:
                suggestion = "";
                break;
            case TRFrameworkErrorBTLENotSupported:
                suggestion = "TRFramework will not work on this device.";
                break;
            case TRFrameworkErrorBTLEOff:
                suggestion = "Turn on Bluetooth and try again.";
                break;
            case TRFrameworkErrorTimeValidationFailed:
                suggestion = "Re-sync credentials and try again.  Then check broker time and/or credential access window.";
                break;
            case TRFrameworkErrorInvalidParam:
                suggestion = "Check parameters.";
                break;
            case TRFrameworkErrorAuthorizationInvalidated:
                suggestion = "Call removeAuthorization, generate a new auth code, and then call setAuthorizationCode.";
                break;
            case TRFrameworkErrorCredentialsInvalidated:
                suggestion = "Perform a credential sync and try the operation again.";
                break;
            case TRFrameworkErrorSerialNumberDisabled:
                suggestion = "LSN has been disabled.  Re-enable and retry the sync.";
                break;
            case TRFrameworkErrorInitFailureIncorrectPassword:
                suggestion = "Check user pin code and try again.  If error persists, call [TRFramework resetSharedFramework] and re-authorize.";
                break;
            case TRFrameworkErrorIncorrectPinCode:
                suggestion = "Check user pin code and try again.";
                break;
            case TRFrameworkErrorPrivacyModeEnabled:
                suggestion = "Lock either has privacy mode enabled, or an out of shift payload was used.";
                break;
            case TRFrameworkErrorBrokerLockout:
                suggestion = "Wait 15 minutes and try again.";
                break;
            case TRFrameworkErrorBrokerMaintenanceRequired:
                suggestion = "Check the lock with a BMK to further diagnose the problem.";
                break;
            case TRFrameworkErrorServerTimeout:
                suggestion = "Check sync timeout interval and/or network connection.";
                break;
            case TRFrameworkErrorRemoteRtcUpdateDownloadFailed:
                suggestion = "Verify the server supports remote RTC update or check network connection.";
                break;
            case TRFrameworkErrorUndefinedDeviceFailure:
                suggestion = "Try the operation again. If the problem persists, contact developer support.";
                break;
            case TRFrameworkErrorInvalidApiCall:
                suggestion = "";
                break;
            case TRFrameworkErrorUndefined:
                suggestion = "";
                break;
            default:
                suggestion = "";
        }
        return suggestion;
    }

    /**
     * Null-safe, like isAuthorizationInvalidated.
     */
    protected static boolean isSerialNumberDisabled(SyncError error) {
        return error != null && error.getErrorCode() == ErrorCode.TRFrameworkErrorSerialNumberDisabled;
    }

    public final ErrorCode getErrorCode() {
        return errorCode;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Example: "4: A sync is already active.\nTRFrameworkError: 4". If formatting throws, for
     * instance when errorCode is null, Object.toString is used instead.
     */
    @Override
    public String toString() {
        String value;
        try {
            value = String.format(Locale.getDefault(), "%X: %s", errorCode.getCode(), message != null ? message : "null");
        } catch (Exception e) {
            value = super.toString();
        }
        return value;
    }

}
