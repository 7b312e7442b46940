/*
 * Tests the open-door tile end to end. A guest reaches home with a code and taps the tile; the
 * screen then syncs keys, lists the doors the lock shadows advertise and opens one, or it shows
 * one of several error dialogs. The config swaps in ShadowDoorLock and ShadowLockAdvertisement,
 * whose static counters and log let tests check what the lock received. Both hooks remove the lock
 * framework's authorisation against this test's Application, and the before-hook also fixes the
 * Firebase user the app sees. Tests wait with until, which polls the main looper, as well as with
 * settle from the base class.
 */
package es.norrevia.hotelvip;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.sydavo.ble.Framework;

import doorlock.ShadowDoorLock;
import doorlock.ShadowLockAdvertisement;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.senatorbanus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The open-door tile against the stand-in backend, the sync stand-in (both running) and the lock stand-in. */
@Config(shadows = {ShadowDoorLock.class, ShadowLockAdvertisement.class})
public class OpenDoorTest extends HotelvipTest {

    // This is the Application of the current test; the base class's before-hook has already
    // pointed the app singleton at it.
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new install on the same phone (one Firebase id on every run, so the backend hands it the key it handed it
     * before): no framework left over from an earlier test in this class loader; Bluetooth LE, on.
     */
    @Before
    public void newPhone() throws Exception {
        // The String constructor and the private firebaseUser field are reached by reflection. The
        // built user replaces whatever sign-in the base class let through.
        Constructor<FirebaseUser> user = FirebaseUser.class.getDeclaredConstructor(String.class);
        user.setAccessible(true);
        Field signedIn = HotelvipApp.class.getDeclaredField("firebaseUser");
        signedIn.setAccessible(true);
        signedIn.set(HotelvipApp.getInstance(), user.newInstance("phone-of-the-door-tests"));
        Framework.removeAuthorization(app);
        // LE support and an enabled adapter are set here. The Bluetooth-off test turns the adapter
        // off only after this hook has run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Releases this test's framework, and its Bluetooth receiver, while its application still stands. */
    @After
    public void releaseFramework() {
        Framework.removeAuthorization(app);
    }

    private OpenDoorActivity openDoorTile(MainActivity main) throws Exception {
        // Goes through the real home tile, so the screen starts from the intent home built.
        tapTile(main, "Open door");
        return next(OpenDoorActivity.class);
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 3000 times, idling the looper and then sleeping 10 ms, so it waits about 30
        // s at most. The final assert fails the test if the condition never held.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog() {
        // This is null until a dialog has been shown in this test.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void close(AlertDialog dialog, int button) {
        // Idling after the click lets the button's handler, whether finish, retry or navigation,
        // run before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Long> trackedOperations() {
        List<Long> codes = new ArrayList<Long>();
        // The framework's tracking table is read straight from its SQLite file, opened read-only
        // and ordered by id, so operation codes come back in the order they were recorded.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("trframework_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT operation_code FROM tr_tracking ORDER BY id", null)) {
            while (c.moveToNext()) codes.add(c.getLong(0));
        }
        db.close();
        return codes;
    }

    @Test
    public void guestOpensRoom305AndAfterTheLockLostItsClockAnRtcUpdateLetsItOpenAgain() throws Exception {
        // Code VIP169 gives a guest with one key. The wait lasts until the sync has stored the key
        // and its time and the scan has listed the one door.
        OpenDoorActivity door = openDoorTile(homeWithGuestCode("VIP169"));
        GridView doors = door.findViewById(R.id.doorsList);
        until(() -> doors.getAdapter().getCount() == 1);
        assertEquals("JBSWY3DPEHPK3PXP", PreferenceManager.getDefaultSharedPreferences(app).getString("HOTELVIP_ONITY_IS_AUTH", null));
        // The stored sync time must fall within the last minute.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("HOTELVIP_ONITY_LAST_SYNC", 0) > System.currentTimeMillis() - 60000);
        assertEquals("305", ((TextView) doors.getAdapter().getView(0, null, doors).findViewById(R.id.titletv)).getText().toString());

        // Selecting the door puts its room into the label above the open button.
        doors.performItemClick(null, 0, 0);
        assertEquals("Room 305", ((TextView) door.findViewById(R.id.roomtv)).getText().toString());
        Button open = door.findViewById(R.id.openBtn);
        open.performClick();
        // The label reads Opening… while the lock is contacted and returns to Open when that
        // finishes.
        assertEquals("Opening…", open.getText().toString());
        until(() -> "Open".contentEquals(open.getText()));
        assertEquals(1, ShadowDoorLock.opened());

        // Once the lock has lost its clock, the next open is refused for time, the app updates the
        // lock's RTC and opens again, so the count reaches two.
        ShadowDoorLock.loseClock();
        open.performClick();
        until(() -> ShadowDoorLock.opened() == 2 && "Open".contentEquals(open.getText()));
        List<String> lock = ShadowDoorLock.log();
        assertEquals(28, lock.size()); // four connections: open; refused for the time; RTC update; open
        assertEquals("cookie for lock 305: time not valid, 0x9027", lock.get(13));
        assertTrue(lock.get(18).startsWith("rtc cookie accepted"));
        assertEquals("open: door opened", lock.get(26));
        // One tracked row is recorded per lock connection, and both opens record 0.
        assertEquals(List.of(0L, 36L, 48L, 0L), trackedOperations());
    }

    @Test
    public void aDoorTheScanNoLongerFindsIsNotOpenedWhenTheOpenButtonIsTapped() throws Exception {
        OpenDoorActivity door = openDoorTile(homeWithGuestCode("VIP169"));
        GridView doors = door.findViewById(R.id.doorsList);
        until(() -> doors.getAdapter().getCount() == 1);
        doors.performItemClick(null, 0, 0);
        // An empty result fed to the last scan record's listener clears the found locks, so
        // tapping open leaves the label at Open.
        Framework.getInstance().getLastRecord().getListener().onResults(new ArrayList<>()); // the lock went out of range
        Button open = door.findViewById(R.id.openBtn);
        open.performClick();
        assertEquals("Open", open.getText().toString());
    }

    @Test
    public void aFailedSyncShowsTheErrorWithRetryInsteadOfWaiting() throws Exception {
        // the key is remembered as authorised, but the lock framework holds no authorisation: its sync fails
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HOTELVIP_ONITY_IS_AUTH", "JBSWY3DPEHPK3PXP").commit();
        openDoorTile(homeWithGuestCode("VIP169"));
        // The failed sync is reported after background work, so the test waits for the dialog
        // instead of reading it at once.
        until(() -> dialog() != null);
        assertEquals(app.getString(R.string.general_error_general_text), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void guestWithoutKeyIsToldSoAndTheScreenCloses() throws Exception {
        // Code NOKEY169 gives a guest with no key. The dialog shows at once, and its positive
        // button closes the screen.
        OpenDoorActivity door = openDoorTile(homeWithGuestCode("NOKEY169"));
        assertEquals(app.getString(R.string.opendoor_error_nokeys), shadowOf(dialog()).getMessage().toString());
        close(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(door.isFinishing());
    }

    @Test
    public void keyInUseOnAnotherPhoneIsToldAndTheScreenCloses() throws Exception {
        // Code FULL169 gives a key already in use elsewhere, with the same dialog-then-close path.
        OpenDoorActivity door = openDoorTile(homeWithGuestCode("FULL169"));
        assertEquals(app.getString(R.string.opendoor_error_nomorekeys), shadowOf(dialog()).getMessage().toString());
        close(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(door.isFinishing());
    }

    @Test
    public void expiredSessionShowsTheExpiredDialogWhichLeadsToTheHotelFinder() throws Exception {
        MainActivity main = homeAsGuest();
        // After entering as guest, a user with an old token is saved, so the door request is
        // answered as expired. The positive button clears the user and starts the finder.
        HotelvipApp.getInstance().saveUser(new Gson().fromJson("{\"token\":\"tok-old169\",\"hotelid\":169}", HVUser.class));
        OpenDoorActivity door = openDoorTile(main);
        assertEquals(app.getString(R.string.general_error_user_expired_text), shadowOf(dialog()).getMessage().toString());
        close(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(HotelvipApp.getInstance().getHVUser());
        assertEquals(FindhotelActivity.class.getName(), shadowOf(door).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorOffersRetryWhichAsksAgainAndCancelWhichCloses() throws Exception {
        saveHotel("/hotel170.json"); // saved before the hotel's door keys were switched off at the backend
        HotelvipApp.getInstance().saveUser(new Gson().fromJson("{\"token\":\"tok-abc123\",\"hotelid\":170}", HVUser.class));
        // Home is built straight from the splash's intent with user and hotel already saved,
        // without passing through the finder.
        OpenDoorActivity door = openDoorTile(Robolectric.buildActivity(MainActivity.class, afterSplash(launch())).setup().get());
        AlertDialog error = dialog();
        assertEquals(app.getString(R.string.general_error_general_text), shadowOf(error).getMessage().toString());
        // The positive button retries: a new error dialog, not the first one, is showing
        // afterwards. The negative button cancels and finishes the screen.
        close(error, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(dialog() != error && dialog().isShowing());
        close(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(door.isFinishing());
    }

    @Test
    public void bluetoothOffShowsBluetoothRequiredAndCloses() throws Exception {
        // The adapter is switched off after the before-hook turned it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        OpenDoorActivity door = openDoorTile(homeWithGuestCode("VIP169"));
        assertEquals("Bluetooth required", shadowOf(dialog()).getTitle().toString());
        close(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(door.isFinishing());
    }

    @Test
    public void withoutAGuestTheUserRequiredDialogShows() throws Exception {
        // Entering as guest leaves no saved user, so the tile shows the user-required dialog
        // instead of syncing.
        openDoorTile(homeAsGuest());
        assertEquals(app.getString(R.string.general_error_user_required_title), shadowOf(dialog()).getTitle().toString());
    }
}
