/*
 * Keeps one process-wide facade. It opens the encrypted local database from a user password,
 * derives and stores authorization keys from an authorization code and PIN, runs server syncs
 * through SyncClient and forwards device, discovery and scan calls to a DiscoveryManager.
 * getInstance returns null until initialize succeeds, and removeAuthorization clears the instance
 * so initialize can run again. Failures come back either as a returned SyncError or through a
 * CompletionCallback, and exceptions thrown by callbacks are logged and swallowed. A second sync
 * is refused while activeSync holds a request.
 */
package com.sydavo.ble;

import android.content.Context;
import android.util.Base64;

import org.apache.commons.codec.binary.Base32;

public final class Framework {

    private final Context context;
    /**
     * Set when startSync hands a request to SyncClient and cleared in that sync's completion
     * callback. While it is non-null, startSync reports TRFrameworkErrorSyncActive.
     */
    private SyncRequest activeSync;
    /**
     * Set only by a successful initialize and cleared by removeAuthorization, so getInstance
     * returns null outside that window.
     */
    private static Framework instance;

    /**
     * Built with the same context as the Framework. queryData, storeRecord, setLocationProvider,
     * getLastRecord and clearState all forward to it.
     */
    private final DiscoveryManager dataManager;

    /**
     * Framework passes along whatever error it receives, including null, so a null argument means
     * no error was reported.
     */
    public interface CompletionCallback {

        void onComplete(SyncError error);
    }

    /**
     * queryData hands this straight to DiscoveryManager.connectDevice.
     */
    public interface DataCallback {

        void onData(final Permission permission, final boolean locked, final SyncError error);
    }

    /**
     * Only initialize calls this, after the database has opened without error.
     */
    private Framework(Context context) {
        this.context = context;
        this.dataManager = new DiscoveryManager(context);
    }

    /**
     * The instance is cleared whatever error is returned, so initialize can run again afterwards.
     * Its Bluetooth receiver is released with it, as the next initialize registers a new one.
     */
    public static SyncError removeAuthorization(Context context) {
        SyncError removeError = TrFrameworkDatabase.getDatabase(context);
        if (instance != null) {
            instance.dataManager.release();
        }
        instance = null;
        return removeError;
    }

    /**
     * Returns null on success. While an instance exists, the call fails with
     * TRFrameworkErrorInvalidApiCall and leaves the database alone. A null password gives
     * TRFrameworkErrorInvalidParam. Otherwise the password is encrypted, encoded and used to open
     * the database. SyncClient and the singleton are set up only when that returns no error, so
     * after a failed open getInstance still returns null.
     */
    public static SyncError initialize(Context context, String userPassword) {
        SyncError setupError = null;
        if (instance != null) {
            setupError = SyncError.fromInvalidApiCall("initFramework", "Framework already initialized.");
        } else {
            if (userPassword == null) {
                setupError = SyncError.fromInvalidParam("userPassword", "User password must not be nil");
            } else {
                setupError = encodePassword(context, userPassword);
            }
            if (setupError == null) {
                SyncClient.init(context);
                instance = new Framework(context);
            }
        }
        return setupError;
    }

    public static Framework getInstance() {
        return instance;
    }

    /**
     * Also used to deliver a null error on success. An exception from the caller's callback is
     * logged and dropped, so it cannot unwind into the sync completion path or into authorize.
     */
    private void notifyError(final SyncError error, final CompletionCallback callback) {
        if (callback != null) {
            try {
                callback.onComplete(error);
            } catch (Exception e) {
                Logger.logException(getClass(), "notifyErrorDelegate", e);
            }
        }
    }

    /**
     * Android's Base64.DEFAULT adds line breaks, including a trailing newline, so the string
     * passed to getDatabase contains them. Changing the flags changes the password string the
     * database receives.
     */
    private static SyncError encodePassword(Context context, String password) {
        byte[] dbPassword = CryptoUtils.encryptPassword(context, password);
        String encodedDbPassword = android.util.Base64.encodeToString(dbPassword, Base64.DEFAULT);
        return TrFrameworkDatabase.getDatabase(context, encodedDbPassword);
    }

    /**
     * Authorization is judged only by hasKpinToken, not by the key and id that authorize stores.
     */
    private boolean isAuthorized() {
        return TrFrameworkDatabase.getInstance().hasKpinToken();
    }

    /**
     * No authorization check happens here; connectDevice gets the arguments and callback
     * unchanged.
     */
    public final void queryData(final Permission permission, final String keyboxSerialNumber, final boolean forceUpdate, final DataCallback callback) {
        dataManager.connectDevice(permission, keyboxSerialNumber, forceUpdate, callback);
    }

    /**
     * Starts discovery on dataManager with the given tuning. getLastRecord later returns
     * dataManager's discovery parameters.
     */
    public final void storeRecord(SensorTuning tuning) {
        dataManager.startDiscovery(tuning);
    }

    /**
     * The provider becomes dataManager's scan settings.
     */
    public final void setLocationProvider(LocationProvider locationProvider) {
        dataManager.setScanSettings(locationProvider);
    }

    /**
     * Authentication is checked before the active-sync guard, so an unauthenticated call reports
     * TRFrameworkErrorApiNotInitialized even while a sync is running. Rejections go to the
     * request's callback and are never thrown or returned.
     */
    public final void startSync(final SyncRequest request) {
        SyncError error = null;
        if (!TrFrameworkDatabase.getInstance().isAuthenticated()) {
            error = new SyncError(ErrorCode.TRFrameworkErrorApiNotInitialized);
        } else if (activeSync != null) {
            error = new SyncError(ErrorCode.TRFrameworkErrorSyncActive);
        }
        if (error != null) {
            notifyError(error, request.getCallback());
        } else {
            System.currentTimeMillis();
            // activeSync is set before sync is called, so a startSync made from inside sync is
            // already rejected as active.
            activeSync = request;
            SyncClient.getInstance().sync(request, new CompletionCallback() {
                @Override
                public void onComplete(SyncError error) {
                    // activeSync is cleared before the caller is notified, so the caller's
                    // callback can start another sync. Discovery is stopped whatever the outcome.
                    activeSync = null;
                    dataManager.stopDiscovery();
                    // An invalidated authorization or a disabled serial number (see
                    // SyncError.fromResponseError) makes the database delete expired cookies
                    // before the caller hears of the error.
                    if (error != null && (SyncError.isAuthorizationInvalidated(error) || SyncError.isSerialNumberDisabled(error))) {
                        TrFrameworkDatabase.getInstance().deleteExpiredCookies();
                    }
                    notifyError(error, request.getCallback());
                }
            });
        }
    }

    /**
     * The arguments are checked in the order authorizationCode, syncUrl, pinCode, and only the
     * first failure is reported. isAuthorized is consulted only when all three are non-empty.
     * Failures go to the callback. On success the same callback is handed to
     * SyncClient.ensureAuthorized.
     */
    public final void authorize(String authorizationCode, String syncUrl, String pinCode, final CompletionCallback callback) {
        SyncError error = null;
        if (StringUtils.isEmpty(authorizationCode)) {
            error = SyncError.fromInvalidParam("authorizationCode", "authorizationCode is nil");
        } else if (StringUtils.isEmpty(syncUrl)) {
            error = SyncError.fromInvalidParam("syncUrl", "syncUrl is nil");
        } else if (StringUtils.isEmpty(pinCode)) {
            error = SyncError.fromInvalidParam("pinCode", "pinCode is nil");
        } else {
            if (isAuthorized()) {
                error = new SyncError(ErrorCode.TRFrameworkErrorAlreadyAuthorized);
            }
        }
        if (error == null) {
            byte[] salt = CryptoUtils.toBytes("ElectronicKeyWebApplicationInterface");
            TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
            // The sync URL is stored before any key is derived.
            database.setDns(syncUrl);
            // The authorization code is Base32-decoded with Apache Commons Codec. combined is laid
            // out as decoded code, then salt, then PIN bytes. For example, a 10-byte decoded code
            // and a 4-byte PIN give 14 bytes plus the salt length, with the salt starting at
            // offset 10 and the PIN at offset 10 plus the salt length.
            byte[] authCodeBytes = new Base32().decode(authorizationCode);
            byte[] pinCodeBytes = CryptoUtils.toBytes(pinCode);
            byte[] combined = new byte[authCodeBytes.length + salt.length + pinCodeBytes.length];
            int nextTarget = 0;
            ByteUtil.copy(authCodeBytes, 0, combined, nextTarget, authCodeBytes.length);
            nextTarget += authCodeBytes.length;
            ByteUtil.copy(salt, 0, combined, nextTarget, salt.length);
            nextTarget += salt.length;
            ByteUtil.copy(pinCodeBytes, 0, combined, nextTarget, pinCodeBytes.length);
            // The authorization id is hashed from the full key256, not from the truncated key, and
            // each stored value is the first 16 bytes of its hash.
            byte[] key256 = CryptoUtils.hash(combined);
            byte[] aid256 = CryptoUtils.hash(key256);
            byte[] key128 = new byte[16];
            ByteUtil.copy(key256, 0, key128, 0, key128.length);
            byte[] aid128 = new byte[16];
            ByteUtil.copy(aid256, 0, aid128, 0, aid128.length);
            database.setEncryptionKey(key128);
            database.setAuthorizationId(aid128);
            // ensureAuthorized receives the caller's callback, so the final result of authorize
            // arrives from SyncClient.
            SyncClient.getInstance().ensureAuthorized(callback);
        } else {
            notifyError(error, callback);
        }
    }

    /**
     * Reads the discovery parameters back from dataManager.
     */
    public final SensorTuning getLastRecord() {
        return dataManager.getDiscoveryParams();
    }

    /**
     * Stops discovery only; activeSync and the singleton are left as they are.
     */
    public final void clearState() {
        dataManager.stopDiscovery();
    }
}
