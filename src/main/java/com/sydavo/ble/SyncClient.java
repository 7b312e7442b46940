/*
 * Runs each exchange with the sync server on a new daemon thread and hands the outcome back
 * through mainHandler on the main thread. sync chains three steps: upload one batch of tracking
 * records, then one batch of debug logs, then fetch credentials, stopping at the first error.
 * ensureAuthorized and downloadRtcUpdateCookie each make a single call. Every call goes through
 * post, which builds a new AuthSession from stored values, encrypts and sends the body, and turns
 * any failure into a SyncError. Replies update TrFrameworkDatabase: uploaded rows are deleted only
 * after success, and tokens, cookies and settings come from the decrypted JSON.
 */
package com.sydavo.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework's HTTP client to the sync server at the stored dns URL. Every call is a POST to
 * dns + "/" + endpoint carrying AuthSession's ID and Auth headers and, as body, the request JSON
 * encrypted as CryptoUtils.encryptString does with the session's body key (the client challenge
 * under encryption version 2). A 2xx reply must carry the encrypted Auth header and body that
 * AuthSession checks; any other status is an error, its body plain JSON with ErrorCode and
 * Message. Calls run on their own thread and callbacks run on the main thread.
 */
final class SyncClient {

    /**
     * Called on the main thread. When post fails, the cookie is null and the last argument is 0.
     * When only Data is missing, it may still carry the reply's Time.
     */
    interface RtcCookieCallback {
        void onComplete(SyncError error, byte[] rtcCookie, long serialNumber);
    }

    /**
     * A successful reply: the HTTP response and its decrypted JSON body (empty when it had none).
     */
    private static final class Reply {
        /**
         * Set by post as soon as any HTTP reply has been read, even one with an error status, so a
         * later missing-field error can cite it.
         */
        HttpResponse response;
        /**
         * Set only when post returns null; otherwise it stays null.
         */
        JSONObject json;
    }

    /**
     * One sync sends at most one batch of each kind, so any rows beyond this count wait for the
     * next sync.
     */
    private static final int UPLOAD_BATCH = 500;
    /**
     * Null until init runs, so getInstance returns null before then; the context passed to init is
     * not kept.
     */
    private static SyncClient instance;

    /**
     * Callbacks are posted here so they run on the main thread, whichever worker thread finished.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SyncClient() {
    }

    public static void init(Context context) {
        instance = new SyncClient();
    }

    public static SyncClient getInstance() {
        return instance;
    }

    /**
     * Checks the stored authorization with the server and stores the kpin token and the settings
     * it returns; the kpin token is what Framework counts as authorised.
     */
    public void ensureAuthorized(final Framework.CompletionCallback callback) {
        runInBackground("ensureAuthorized", new Runnable() {
            @Override
            public void run() {
                Reply reply = new Reply();
                // Even an empty request goes out encrypted with the usual auth headers.
                SyncError error = post("Authorize", new JSONObject(), reply);
                if (error == null) {
                    // A missing or non-Base64 KPinToken is skipped quietly here, whereas
                    // fetchCredentials fails the sync for it.
                    byte[] kpinToken = JsonUtils.getBytes(reply.json, "KPinToken");
                    if (kpinToken != null) {
                        TrFrameworkDatabase.getInstance().setKpinToken(kpinToken);
                    }
                    // Settings are stored whether or not a token came back.
                    storeSettings(reply.json);
                }
                complete(callback, error);
            }
        });
    }

    /**
     * Uploads pending tracking records and debug logs, then fetches the kpin token, the sync
     * token, the cookies and the settings. A full sync replaces every stored cookie.
     */
    public void sync(final SyncRequest request, final Framework.CompletionCallback callback) {
        runInBackground("sync", new Runnable() {
            @Override
            public void run() {
                // Each step runs only if the previous one returned null, so a failed upload leaves
                // the stored tokens and cookies untouched.
                SyncError error = uploadTrackingRecords();
                if (error == null) {
                    error = uploadDebugLogs();
                }
                if (error == null) {
                    // request must not be null; only its type is sent.
                    error = fetchCredentials(request.getType());
                }
                complete(callback, error);
            }
        });
    }

    /**
     * Asks the server for an RTC update cookie for the device whose nonce is given. The callback
     * gets the cookie bytes and the time the server set in it, in milliseconds.
     */
    public void downloadRtcUpdateCookie(final byte[] deviceNonce, final String serialNumber, final RtcCookieCallback callback) {
        runInBackground("downloadRtcUpdateCookie", new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                JsonUtils.put(body, "DeviceSerialNumber", serialNumber);
                // deviceNonce must not be null: encoding it would throw on the worker thread and
                // the callback would never run.
                JsonUtils.put(body, "DeviceNonce", Base64.encodeToString(deviceNonce, Base64.NO_WRAP));
                Reply reply = new Reply();
                SyncError error = post("RtcUpdateCookie", body, reply);
                byte[] cookie = null;
                long time = 0;
                if (error == null) {
                    cookie = JsonUtils.getBytes(reply.json, "Data");
                    Long cookieTime = JsonUtils.getLong(reply.json, "Time");
                    // A missing Time becomes 0.
                    time = cookieTime != null ? cookieTime : 0L;
                    // A reply without Data is an error even though post succeeded.
                    if (cookie == null) {
                        error = SyncError.fromMissingBody("Data", reply.response);
                    }
                }
                // Copied into finals so the main-thread Runnable can capture them.
                final SyncError result = error;
                final byte[] rtcCookie = cookie;
                final long rtcTime = time;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(result, rtcCookie, rtcTime);
                    }
                });
            }
        });
    }

    /**
     * Sends up to UPLOAD_BATCH stored tracking records; having none to send counts as success.
     */
    private SyncError uploadTrackingRecords() {
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        ArrayList<TrackingRecord> records = database.getKeyboxLogs(UPLOAD_BATCH);
        if (records == null || records.isEmpty()) {
            return null;
        }
        SyncError error = post("TrackingRecords", batch("Records", records), new Reply());
        if (error == null) {
            // Rows are deleted only after the server accepted them, so a failed post keeps them
            // for the next sync.
            database.deleteKeyboxLogs(records);
        }
        return error;
    }

    /**
     * Same flow as uploadTrackingRecords, for pending debug logs sent under the key Logs.
     */
    private SyncError uploadDebugLogs() {
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        ArrayList<UploadRecord> logs = database.getPendingDebugLogs(UPLOAD_BATCH);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        SyncError error = post("DebugLogs", batch("Logs", logs), new Reply());
        if (error == null) {
            database.deleteDebugLogs(logs);
        }
        return error;
    }

    /** An upload body: the records as JSON under the given key. */
    private static JSONObject batch(String key, List<? extends DataRecord> records) {
        // Each record serialises itself, giving a body such as {"Records":[{...},{...}]}.
        JSONArray array = new JSONArray();
        for (DataRecord record : records) {
            array.put(record.toJson());
        }
        JSONObject body = new JSONObject();
        JsonUtils.put(body, key, array);
        return body;
    }

    private SyncError fetchCredentials(SyncType type) {
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        JSONObject body = new JSONObject();
        // The enum goes out by its name. A null stored sync token leaves the key out entirely.
        JsonUtils.put(body, "SyncType", type);
        JsonUtils.put(body, "SyncToken", database.getSyncToken());
        Reply reply = new Reply();
        SyncError error = post("Sync", body, reply);
        if (error != null) {
            return error;
        }
        JSONObject json = reply.json;
        byte[] kpinToken = JsonUtils.getBytes(json, "KPinToken");
        // A missing token fails the sync before anything else from this reply is stored.
        if (kpinToken == null) {
            return SyncError.fromMissingBody("KPinToken", reply.response);
        }
        database.setKpinToken(kpinToken);
        String syncToken = JsonUtils.getString(json, "SyncToken");
        // Without a SyncToken in the reply, the stored one is kept.
        if (syncToken != null) {
            database.setSyncToken(syncToken);
        }
        JSONArray cookies = json.optJSONArray("Cookies");
        // The full-sync delete runs even when the reply has no Cookies array, which leaves no
        // cookies stored.
        if (type == SyncType.TRSyncTypeFull) {
            database.delete(TrCookie.TABLE_NAME, null, null);
        }
        for (int i = 0; cookies != null && i < cookies.length(); i++) {
            TrCookie cookie = new TrCookie();
            cookie.fillFromJson(cookies.optJSONObject(i));
            // Entries without a number are dropped.
            if (cookie.getNumber() != null) {
                database.replace(TrCookie.class, cookie);
            }
        }
        storeSettings(json);
        return null;
    }

    /**
     * Each setting is written only when its key is present, so absent keys keep their stored
     * values. A key present with JSON null still counts, and optBoolean or optInt then give false
     * or 0.
     */
    private void storeSettings(JSONObject json) {
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        Long serialNumber = JsonUtils.getLong(json, "SerialNumber");
        if (serialNumber != null) {
            database.setSerialNumber(serialNumber);
        }
        if (json.has("TrustKeyTime")) {
            database.setTrustKeyTime(json.optBoolean("TrustKeyTime"));
        }
        if (json.has("NumBackReads")) {
            database.setNumBackReads(json.optInt("NumBackReads"));
        }
        if (json.has("DebugLoggingEnabled")) {
            database.setDebugLoggingEnabled(json.optBoolean("DebugLoggingEnabled"));
        }
    }

    /**
     * Posts the JSON to the endpoint and fills reply; returns the error instead when the call
     * fails.
     */
    private SyncError post(String endpoint, JSONObject json, Reply reply) {
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        String dns = database.getDns() != null ? database.getDns() : "";
        // Trailing slashes are trimmed so exactly one slash sits before the endpoint. A missing
        // dns gives a relative URL, which fails in new URL below and comes back as the no-reply
        // error.
        while (dns.endsWith("/")) {
            dns = dns.substring(0, dns.length() - 1);
        }
        HttpResponse.Request request = new HttpResponse.Request("POST", dns + "/" + endpoint);
        // A new session per call, so whatever it checks the reply against belongs to this request
        // alone.
        AuthSession session = new AuthSession(database.getEncryptionKey(), DeviceUtils.hardwareInfo());
        session.authorizationIdBytes = database.getAuthorizationId();
        // Under v2 the body key is the client challenge decoded from Base64, otherwise the stored
        // key; encryptString still prefers session.sessionKey when it is set.
        byte[] bodyKey = session.usesEncryptionV2() ? Base64.decode(session.clientChallenge, Base64.DEFAULT) : session.encryptionKey;
        String body = CryptoUtils.encryptString(session.sessionKey, bodyKey, json.toString(), session.usesEncryptionV2());

        HttpResponse response;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The stored timeout is cast to int and used in milliseconds for both connecting and
            // reading.
            int timeout = (int) database.getSyncTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(request.getMethod());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            for (Map.Entry<String, String> header : session.buildHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            HashMap<String, String> headers = new HashMap<>();
            // Only the first value of each header is kept. The null key, which holds the status
            // line, is skipped.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            // Statuses of 400 and up are read from the error stream, which can be null and then
            // gives a null body.
            response = new HttpResponse(request, status, headers,
                    readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
        } catch (SocketTimeoutException e) {
            // Both failure paths wrap a placeholder response with status 0 and no headers or body.
            return SyncError.fromTimeout(new HttpResponse(request, 0, new HashMap<String, String>(), null));
        } catch (Exception e) {
            return SyncError.fromUnexpectedResponse("No reply from the sync server.", new HttpResponse(request, 0, new HashMap<String, String>(), null), e);
        } finally {
            if (connection != null) {
                // Runs only after the body has been read in full, or after a failure.
                connection.disconnect();
            }
        }
        // Stored before the status checks, so the caller can see the response even when an error
        // follows.
        reply.response = response;

        if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
            JSONObject errorJson = null;
            try {
                // A null body makes new String throw, so errorJson stays null and bodyErrors
                // passes null.
                errorJson = new JSONObject(new String((byte[]) response.getBody(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // no JSON body: the status alone decides
            }
            return SyncError.fromResponseError(errorJson, response, bodyErrors(errorJson));
        }
        // Only a 2xx reply reaches the session that built this request; decryptedResponse is read
        // only if it returns null.
        SyncError error = session.handleResponse(response);
        if (error != null) {
            return error;
        }
        // A missing or non-object decrypted body becomes an empty object, so later reads need no
        // null check.
        JSONObject decrypted = session.decryptedResponse instanceof JSONObject ? (JSONObject) session.decryptedResponse : new JSONObject();
        // A 2xx reply can still carry a failure as an ErrorCode inside its decrypted body.
        if (JsonUtils.getString(decrypted, "ErrorCode") != null) {
            return SyncError.fromResponseError(decrypted, response, bodyErrors(decrypted));
        }
        reply.json = decrypted;
        return null;
    }

    /**
     * Null when no JSON was parsed; otherwise both keys are present, each with a null value when
     * absent.
     */
    private static HashMap<String, String> bodyErrors(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, String> errors = new HashMap<>();
        errors.put("ErrorCode", JsonUtils.getString(json, "ErrorCode"));
        errors.put("Message", JsonUtils.getString(json, "Message"));
        return errors;
    }

    /**
     * Closes the stream it reads; a null stream gives a null body.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    private void runInBackground(String name, Runnable operation) {
        // A new daemon thread per call, so calls may overlap in any order and do not keep the
        // process alive.
        Thread thread = new Thread(operation, "TRSync-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void complete(final Framework.CompletionCallback callback, final SyncError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread; a null callback just drops the result.
                if (callback != null) {
                    callback.onComplete(error);
                }
            }
        });
    }
}
