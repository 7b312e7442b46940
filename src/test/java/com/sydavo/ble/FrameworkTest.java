/*
 * Exercises the Bluetooth sync Framework under Robolectric. It covers the initialize and
 * removeAuthorization cycle over a password-protected database, and refusals before authorization
 * or when Bluetooth LE is missing or off. It also covers a Permission round trip through a Parcel
 * and the queueing of debug logs. setUp and releaseFramework both call removeAuthorization, so
 * each test starts and ends with no framework instance. Callbacks are recorded as short strings in
 * heard or as errors in lists, and compared after the main looper is idled.
 */
package com.sydavo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private Context context;
    /**
     * Events from recordingTuning listeners, in arrival order, as strings such as "state true
     * BTLEOff" or "results 0".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Drops any framework an earlier test left behind before this test initializes.
        Framework.removeAuthorization(context);
    }

    /** Releases this test's framework, and its Bluetooth receiver, while its application still stands. */
    @After
    public void releaseFramework() {
        Framework.removeAuthorization(context);
    }

    /**
     * Shortens an error code name by removing the TRFrameworkError part, e.g.
     * TRFrameworkErrorInvalidParam becomes InvalidParam; no error becomes "none".
     */
    private String code(SyncError error) {
        return error == null ? "none" : error.getErrorCode().name().replace("TRFrameworkError", "");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the process holds in memory is gone, the database file stays. */
    private void restartProcess() throws Exception {
        // Clears the static instance, so the next initialize must open the database from its file
        // again.
        Field instance = Framework.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void setBluetooth(boolean le, boolean on) {
        // le sets whether the device reports the BLE feature, on whether the adapter is enabled;
        // the tests use (false, true) and (true, false) for the two refusals.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(on);
    }

    private SensorTuning recordingTuning() {
        // Every listener callback appends one entry to heard, so a test can compare the whole
        // sequence at once.
        SensorTuning tuning = SensorTuning.create();
        tuning.setListener(new SensorTuning.TuningListener() {
            public void onStateChanged(boolean running, SyncError reason) {
                heard.add("state " + running + " " + code(reason));
            }

            public void onResults(ArrayList<Permission> permissions) {
                heard.add("results " + permissions.size());
            }

            public void onStart() {
                heard.add("start");
            }

            public void onStop() {
                heard.add("stop");
            }
        });
        return tuning;
    }

    @Test
    public void initializeOpensTheDatabaseOnceAndAgainAfterRemoval() {
        // A null password is refused and leaves no instance behind.
        assertEquals("InvalidParam", code(Framework.initialize(context, null)));
        assertNull(Framework.getInstance());

        assertNull(Framework.initialize(context, "1234"));
        assertNotNull(Framework.getInstance());
        // A second initialize is refused while an instance already exists.
        assertEquals("InvalidApiCall", code(Framework.initialize(context, "1234")));
        // Set here so the check after re-initialization shows this stored value was dropped.
        TrFrameworkDatabase.getInstance().setDns("http://sync.example");

        assertNull(Framework.removeAuthorization(context));
        assertNull(Framework.getInstance());
        assertNull(Framework.initialize(context, "5678"));
        assertNull(TrFrameworkDatabase.getInstance().getDns());
        // After two initializations only one Bluetooth state receiver is registered, so removal
        // unregisters the earlier one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size());
    }

    @Test
    public void aPermissionWithoutACookieGoesThroughAParcelAndComesBackWithoutOne() {
        Permission permission = new Permission();
        permission.bind(null, null, 0.5f);
        Parcel parcel = Parcel.obtain();
        permission.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);

        Permission back = Permission.CREATOR.createFromParcel(parcel);
        assertEquals(Integer.valueOf(-127), back.getScore());
        assertNull(back.getPermissionId());
        assertNull(back.getDetails());
    }

    @Test
    public void anotherPasswordIsRefusedAndTheRightOneStillOpens() throws Exception {
        assertNull(Framework.initialize(context, "1234"));
        TrFrameworkDatabase.getInstance().setDns("http://sync.example");
        // The database file stays after the restart, so only the first password may open it again.
        restartProcess();

        assertEquals("InitFailureIncorrectPassword", code(Framework.initialize(context, "9999")));
        assertNull(Framework.getInstance());
        assertNull(Framework.initialize(context, "1234"));
        // The DNS stored before the restart is read back, so the same database was reopened.
        assertEquals("http://sync.example", TrFrameworkDatabase.getInstance().getDns());
    }

    @Test
    public void beforeAuthorizationSyncDoorsAndAuthorizeWithoutArgumentsAreRefused() {
        assertNull(Framework.initialize(context, "1234"));
        setBluetooth(true, true);
        Framework framework = Framework.getInstance();
        final List<SyncError> errors = new ArrayList<>();
        Framework.CompletionCallback callback = new Framework.CompletionCallback() {
            public void onComplete(SyncError error) {
                errors.add(error);
            }
        };

        SyncRequest request = SyncRequest.create(SyncType.TRSyncTypeFull);
        request.setCallback(callback);
        framework.startSync(request);
        framework.queryData(new Permission(), "1234", true, new Framework.DataCallback() {
            public void onData(Permission permission, boolean success, SyncError error) {
                errors.add(error);
            }
        });
        framework.storeRecord(recordingTuning());
        // Each authorize call leaves one argument empty or null: the code, the sync URL, the pin
        // code.
        framework.authorize("", "http://sync.example", "1234", callback);
        framework.authorize("MZXW6===", null, "1234", callback);
        framework.authorize("MZXW6===", "http://sync.example", "", callback);
        idle();

        // errors holds startSync's refusal first, then the three authorize refusals, and
        // queryData's device refusal last, although queryData was called before them.
        assertEquals("ApiNotInitialized", code(errors.get(0)));
        for (int i = 1; i < 4; i++) {
            assertEquals("InvalidParam", code(errors.get(i)));
        }
        assertTrue(errors.get(1).getMessage().contains("authorizationCode"));
        assertTrue(errors.get(2).getMessage().contains("syncUrl"));
        assertTrue(errors.get(3).getMessage().contains("pinCode"));
        assertTrue(errors.get(4).getMessage().contains("Invalid param: device"));
        // storeRecord reports its refusal only through its listener, as a running state with the
        // reason.
        assertEquals("[state true ApiNotInitialized]", heard.toString());
    }

    @Test
    public void discoveryRefusesWithoutBluetoothLeAndReportsItsState() {
        assertNull(Framework.initialize(context, "1234"));
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        database.setDns("http://sync.example");
        // Filling the stored encryption key, authorization id and token lets Bluetooth decide the
        // outcome of the calls below.
        database.setEncryptionKey(new byte[16]);
        database.setAuthorizationId(new byte[16]);
        database.setKpinToken(new byte[16]);
        Framework framework = Framework.getInstance();

        setBluetooth(false, true);
        framework.storeRecord(recordingTuning());
        idle();
        setBluetooth(true, false);
        framework.storeRecord(recordingTuning());
        idle();
        // Each refusal reaches its own listener as a running state with its reason.
        assertEquals("[state true BTLENotSupported, state true BTLEOff]", heard.toString());
        assertNull(framework.getLastRecord());

        setBluetooth(true, true);
        heard.clear();
        framework.storeRecord(recordingTuning());
        idle();
        // With Bluetooth ready the listener gets an empty results list and then start.
        assertEquals("[results 0, start]", heard.toString());
        // After clearState no last record remains.
        framework.clearState();
        idle();
        assertNull(framework.getLastRecord());
    }

    @Test
    public void newDebugLogsArePendingUpload() {
        assertNull(Framework.initialize(context, "1234"));
        TrFrameworkDatabase database = TrFrameworkDatabase.getInstance();
        // Logging is switched on before the entry is written, and that one entry must come back as
        // pending upload.
        database.setDebugLoggingEnabled(true);
        database.logEntry("TRTracking", "Open Device", 0L, 7L, "{}", "tag");
        assertEquals(1, database.getPendingDebugLogs(10).size());
    }
}
