package com.sydavo.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Framework against the running sync server stand-in (stubs/sync, hotel 169's opendoor_onity_url and pin). */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {
    private static final String URL = "http://app.backend.example:8081/";
    private static final String PIN = "1690";
    private final List<Object> heard = new ArrayList<>();
    private final Framework.CompletionCallback callback = new Framework.CompletionCallback() {
        public void onComplete(SyncError error) {
            heard.add(error == null ? "ok" : error.getErrorCode().name().replace("TRFrameworkError", ""));
        }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Framework.removeAuthorization(context);
        Framework.initialize(context, PIN);
    }

    /** Releases this test's framework, and its Bluetooth receiver, while its application still stands. */
    @After
    public void releaseFramework() {
        Framework.removeAuthorization(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until n callbacks were heard. */
    private void await(int n) throws InterruptedException {
        for (int i = 0; i < 1000 && heard.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void sync() {
        SyncRequest request = SyncRequest.create(SyncType.TRSyncTypeFull);
        request.setCallback(callback);
        Framework.getInstance().startSync(request);
    }

    private long cookies() {
        return TrFrameworkDatabase.getInstance().count(TrCookie.TABLE_NAME, null, null);
    }

    @Test
    public void authorizeKnownUnknownDisabledAndTwice() throws Exception {
        Framework framework = Framework.getInstance();
        framework.authorize("GEZDGNBVGY3TQOJQ", URL, PIN, callback);
        await(1);
        framework.authorize("ONSWG4TFOQ======", URL, PIN, callback);
        await(2);
        framework.authorize("JBSWY3DPEHPK3PXP", URL, PIN, callback);
        await(3);
        framework.authorize("JBSWY3DPEHPK3PXP", URL, PIN, callback);
        await(4);
        assertEquals(Arrays.asList("AuthorizationInvalidated", "SerialNumberDisabled", "ok", "AlreadyAuthorized"), heard);
        assertTrue(TrFrameworkDatabase.getInstance().isAuthenticated());
    }

    @Test
    public void fullSyncStoresCredentialsUploadsRecordsAndLosesLocksWhenInvalidated() throws Exception {
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        Framework.getInstance().authorize("KRSXG5CTMVRXEZLU", URL, PIN, callback);
        await(1);
        TrackingRecord record = new TrackingRecord();
        record.setOperationCode(0);
        record.setDeviceSerial(305L);
        record.setKeyTimestamp(System.currentTimeMillis());
        database.insert(TrackingRecord.class, record);
        database.setDebugLoggingEnabled(true);
        database.logEntry("TRTracking", "Open Device", 0L, 305L, "{}", "tag");

        sync();
        sync();
        await(3);
        assertEquals(Arrays.asList("ok", "SyncActive", "ok"), heard);
        assertArrayEquals(hex("102132435465768798a9bacbdcedfe0f"), database.getKpinToken());
        assertEquals("sync-9002-1", database.getSyncToken());
        assertEquals(9002L, database.getStoredSerialNumber());
        assertEquals(true, database.isTrustKeyTime());
        assertEquals(false, database.isDebugLoggingEnabled());
        assertEquals(4, cookies());
        assertEquals("305", database.findCookieByTypeAndSerial(52, 305).getDeviceName());
        assertEquals(0, database.getKeyboxLogs(10).size());
        assertEquals(0, database.getPendingDebugLogs(10).size());

        sync(); // this authorisation allows one sync, then the server withdraws it
        await(4);
        assertEquals("AuthorizationInvalidated", heard.get(3));
        assertEquals(2, cookies());
        assertNotNull(database.findCookieByType(0));
        assertNotNull(database.findCookieByType(1));
    }

    @Test
    public void rtcCookieIsMadeForTheLockSerialAndNonce() throws Exception {
        Framework.getInstance().authorize("JBSWY3DPEHPK3PXP", URL, PIN, callback);
        await(1);
        final byte[] nonce = hex("0102030405060708090a0b0c0d0e0f10");
        SyncClient.getInstance().downloadRtcUpdateCookie(nonce, "305", new SyncClient.RtcCookieCallback() {
            public void onComplete(SyncError error, byte[] rtcCookie, long time) {
                heard.add(error);
                heard.add(rtcCookie);
                heard.add(time);
            }
        });
        await(4);
        byte[] cookie = (byte[]) heard.get(2);
        long time = (Long) heard.get(3);
        assertNull(heard.get(1));
        assertNotNull(cookie);
        assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000);
        byte[] head = Arrays.copyOf(cookie, 16);
        Arrays.fill(head, 9, 16, (byte) 0);
        assertArrayEquals(Arrays.copyOf(hex("490000013100000000"), 5), Arrays.copyOf(cookie, 5));
        assertEquals(time / 1000 - DateUtils.toMillisUtc(2000, 1, 1, 0, 0, 0) / 1000, ByteUtil.readNumber(1, cookie, 5));
        byte[] tag = CryptoUtils.encrypt(hex("5a17c0de9b3e4f6182a4d6e8f0123456"), nonce, head);
        assertArrayEquals(Arrays.copyOf(tag, 16), Arrays.copyOfRange(cookie, 9, 25));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
