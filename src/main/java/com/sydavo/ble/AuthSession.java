/*
 * Holds the state of one authenticated sync exchange with a server and builds and checks its HTTP
 * headers. The constructor stores the shared encryption key and a fresh random client challenge.
 * buildHeaders then produces a plain "ID" header and an encrypted "Auth" header that carries that
 * challenge. handleResponse decrypts the reply's Auth header and requires the server to echo the
 * same challenge. Under encryption version 2 it uses the decoded challenge as the key for the
 * response body, leaving the parsed result in decryptedResponse. Failures come back as a
 * SyncError, with null meaning success.
 */
package com.sydavo.ble;

import android.util.Base64;

import java.util.HashMap;

import org.json.JSONObject;

class AuthSession
{
    /**
     * Sent as the sync code in outgoing requests; the code returned by the server is stored in
     * syncCode instead.
     */
    public String defaultSyncCode;
    public String authorizationId;
    /**
     * When set, replaces authorizationId with its Base64 text each time the ID header is built.
     */
    public byte[] authorizationIdBytes;
    public String clientChallenge;
    /**
     * The challenge echoed back in the decrypted Auth header; it must equal clientChallenge.
     */
    public String serverChallenge;
    public String syncCode;
    public String hardwareInfo;
    public byte[] encryptionKey;
    /**
     * Passed together with encryptionKey to every encrypt and decrypt call.
     */
    public byte[] sessionKey;
    /**
     * Version 2 or higher switches body decryption to the challenge key; lower versions also
     * accept a body that was not decrypted.
     */
    public int encryptionVersion = 2;
    /**
     * A JSONObject after a decrypted body, or the raw body object for versions below 2; otherwise
     * it keeps its previous value.
     */
    public Object decryptedResponse;

    public AuthSession(byte[] encryptionKey, String hardwareInfo)
    {
        this.encryptionKey = encryptionKey;
        this.hardwareInfo = hardwareInfo;
        this.clientChallenge = generateChallenge();
        this.defaultSyncCode = "0000";
    }

    private String generateChallenge()
    {
        // 16 random bytes encoded without line breaks give a 24-character Base64 string.
        byte[] buffer = CryptoUtils.randomBytes(16);
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    private boolean challengeMatches()
    {
        boolean ret = false;
        // Either side being null counts as a mismatch.
        if (clientChallenge != null && serverChallenge != null)
        {
            ret = clientChallenge.equals(serverChallenge);
        }
        return ret;
    }

    public final SyncError handleResponse(HttpResponse response)
    {
        SyncError ret = null;
        try
        {
            // A missing Auth header fails before any decryption is tried.
            String authHeader = response.getHeader("Auth");
            if (authHeader == null)
            {
                ret = SyncError.fromMissingHeader("Auth", response);
            }
            else
            {
                // The authHeader will contain the sessionToken and clientChallenge
                String decryptedAuth = CryptoUtils.decryptString(sessionKey, this.encryptionKey, authHeader, usesEncryptionV2());
                if (decryptedAuth == null)
                {
                    ret = SyncError.fromServerError(ServerErrorCode.TRServerErrorCodeDecryptFailed, response, null);
                }
                else
                {
                    JSONObject authJson;
                    // new JSONObject throws on malformed text, and the catch below turns that into
                    // a generic SyncError.
                    authJson = new JSONObject(decryptedAuth);
                    if (authJson == null)
                    {
                        ret = SyncError.fromUnexpectedResponse("Auth header expected to be valid JSON object", response, null);
                    }
                    else
                    {
                        if (authJson != null)
                        {
                            syncCode = JsonUtils.getString(authJson, "SyncCode");
                            serverChallenge = JsonUtils.getString(authJson, "ClientChallenge");
                        }
                        // The echoed challenge is checked before the sync code, so a reply missing
                        // both reports the challenge.
                        if (serverChallenge == null)
                        {
                            ret = SyncError.fromMissingHeader("Auth" + "." + AuthSession.JsonKeys.clientChallenge, response);
                        }
                        else if (syncCode == null)
                        {
                            ret = SyncError.fromMissingHeader("Auth" + "." + AuthSession.JsonKeys.syncCode, response);
                        }
                        else
                        {
                            // Check that the clientChallenge matches the one that was originally sent.
                            if (!challengeMatches())
                            {
                                ret = SyncError.fromServerError(ServerErrorCode.TRServerErrorCodeClientChallengeMismatch, response, null);
                            }
                            else
                            {
                                // It matches. With encryption version 2 the clientChallenge is the body key.
                                byte[] encryptionKey = this.encryptionKey;
                                if (usesEncryptionV2())
                                {
                                    // Decoding the 24-character challenge gives back the original
                                    // 16 random bytes, which become the body key.
                                    encryptionKey = Base64.decode(clientChallenge, Base64.DEFAULT);
                                }

                                // The body data is either binary or another object.
                                Object decoded = response.getBody();
                                if (decoded != null)
                                {
                                    // Only a byte[] body is decrypted: its ASCII text is
                                    // Base64-decoded, decrypted and parsed as JSON. Other body
                                    // types are left for the fallback below.
                                    if (decoded instanceof byte[])
                                    {
                                        // Need to convert to string
                                        byte[] textBytes = (byte[]) decoded;
                                        // readAsciiString stops at the first zero byte, so
                                        // anything after it is not decoded.
                                        String text = StringUtils.readAsciiString(textBytes, 0, textBytes.length);
                                        if (text != null && text.length() > 0)
                                        {
                                            byte[] bodyBytes = Base64.decode(text, Base64.DEFAULT);
                                            String decrypted = CryptoUtils.decryptBytes(sessionKey, encryptionKey, bodyBytes, usesEncryptionV2());
                                            Logger.logInfo(getClass(), "parseResponse", "Decrypted JSON length: " + (decrypted != null ? decrypted.length() : 0));
                                            decryptedResponse = new JSONObject(decrypted);
                                        }
                                    }
                                }
                                // For versions below 2, a body that was not decrypted is passed
                                // through unchanged.
                                if (encryptionVersion < 2 && decryptedResponse == null)
                                {
                                    if (response.getBody() != null)
                                    {
                                        decryptedResponse = response.getBody();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including JSON parse errors, becomes a framework error; ret stays
            // null only when every check passed.
            ret = new SyncError(ErrorCode.TRFrameworkErrorUndefined, e);
        }
        return ret;
    }

    public final boolean usesEncryptionV2()
    {
        return encryptionVersion >= 2;
    }

    public final String buildAuthorizationJson()
    {
        // The ID header JSON is not encrypted and carries only the authorization id and the
        // encryption version.
        if (authorizationIdBytes != null)
        {
            authorizationId = Base64.encodeToString(authorizationIdBytes, Base64.NO_WRAP);
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put(AuthSession.JsonKeys.authorizationID, authorizationId);
        map.put(AuthSession.JsonKeys.encryptionVersion, encryptionVersion);
        return JsonUtils.toJson(map);
    }

    public final String buildSyncJson()
    {
        HashMap<String, Object> map = new HashMap<>();
        map.put(AuthSession.JsonKeys.authorizationID, authorizationId);
        map.put(AuthSession.JsonKeys.syncCode, defaultSyncCode);
        map.put(AuthSession.JsonKeys.hardwareInfo, hardwareInfo);
        map.put(AuthSession.JsonKeys.clientChallenge, clientChallenge);
        return JsonUtils.toJson(map);
    }

    public final HashMap<String, String> buildHeaders()
    {
        // buildAuthorizationJson must run first. It refreshes authorizationId from
        // authorizationIdBytes, and buildSyncJson reads that field, so both headers carry the same
        // id.
        String id = buildAuthorizationJson();
        String authJson = buildSyncJson();
        // Only the sync JSON, which holds the client challenge, is encrypted.
        String encryptedAuth = CryptoUtils.encryptString(sessionKey, encryptionKey, authJson, usesEncryptionV2());
        HashMap<String, String> map = new HashMap<>();
        map.put("ID", id);
        map.put("Auth", encryptedAuth);
        return map;
    }

    /**
     * Key names used for the outgoing JSON and in the error messages of handleResponse.
     */
    private static class JsonKeys
    {
        public static final String authorizationID = "AuthorizationID";
        public static final String syncCode = "SyncCode";
        public static final String hardwareInfo = "HardwareInfo";
        public static final String encryptionVersion = "EncryptionVersion";
        public static final String clientChallenge = "ClientChallenge";
    }
}
