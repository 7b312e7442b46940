/*
 * Tests the hotel finder's ways in: a guest code is typed and enter is tapped, or the guest button
 * is tapped. Each test then checks what the app singleton holds (user and hotel), the device-token
 * flag in default preferences, and which activity was started. The base class points the singleton
 * at each test's new Application before the test runs. settle runs the main looper until the
 * AsyncTask pool has been quiet, so the assertions after a tap already see the backend's answer.
 * The last test calls refreshUser directly, with no screen.
 */
package es.norrevia.hotelvip;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;

import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.senatorbanus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entering the hotel, against the stand-in backend (stubs/backend), which must be running. */
public class GuestCodeTest extends HotelvipTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences of this test's Application. The first test writes the
     * device token here and reads the sent flag back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The launch intent goes through the splash's 3 s of looper time, and the activity it started
     * is built and carried through setup to resumed.
     */
    private FindhotelActivity finderFromSplash() {
        return Robolectric.buildActivity(FindhotelActivity.class, afterSplash(launch())).setup().get();
    }

    /**
     * After the code is typed and enter is tapped, settle waits for the background request and its
     * callbacks. Callers can then assert on the outcome without waiting.
     */
    private void enter(FindhotelActivity finder, String code) throws InterruptedException {
        ((EditText) finder.findViewById(R.id.guestcodeet)).setText(code);
        finder.findViewById(R.id.enterbtn).performClick();
        settle();
    }

    @Test
    public void guestCodeLogsInLinksTheUserAndOpensHomeForItsHotel() throws Exception {
        // The token is seeded before the finder is built, so the test can check below that logging
        // in marks it as sent.
        prefs.edit().putString("HOTELVIP_DEVICETOKEN", "device-token-1").commit(); // as the push service leaves it
        FindhotelActivity finder = finderFromSplash();
        enter(finder, "ABC123");

        // For code ABC123 the backend replies with token tok-abc123 and hotel 170.
        assertEquals("tok-abc123", HotelvipApp.getInstance().getHVUser().getToken());
        assertEquals(Long.valueOf(170), HotelvipApp.getInstance().getHotel().getId());
        assertTrue(prefs.getBoolean("HOTELVIP_DEVICETOKEN_SENDED", false));
        assertTrue(finder.isFinishing());
        // The finder finishes and home's intent is queued on the application.
        // getNextStartedActivity pops it here, so a second call would return null.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // Home is built from that same queued intent and then settled, so the hotel's colour,
        // tiles and logo have loaded before they are checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        settle();
        assertEquals(Color.parseColor("#4A148C"), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(List.of("My hotel", "Check-in", "Room service", "Around", "Tourism", "Map", "Hotel diary",
                "City diary", "Rate us", "Rate our staff", "Information", "Booking"), AppStartTest.tileTitles(main));
        assertNotNull(((ImageView) main.findViewById(R.id.hotellogo)).getDrawable());
    }

    @Test
    public void unknownCodeLeavesTheUserOnTheScreenWithNothingSaved() throws Exception {
        FindhotelActivity finder = finderFromSplash();
        enter(finder, "NOSUCHCODE");
        // An unknown code saves neither user nor hotel, keeps the finder open and starts nothing.
        assertNull(HotelvipApp.getInstance().getHVUser());
        assertNull(HotelvipApp.getInstance().getHotel());
        assertFalse(finder.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyCodeDoesNothing() throws Exception {
        FindhotelActivity finder = finderFromSplash();
        // An empty code starts nothing, just as an unknown one does.
        enter(finder, "");
        assertFalse(finder.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void enterAsGuestClearsTheSessionAndOpensHomeForHotel169() throws Exception {
        // A user for hotel 170 is saved first, so the assertions show that entering as guest drops
        // that user instead of keeping it.
        HotelvipApp.getInstance().saveUser(new Gson().fromJson("{\"token\":\"tok-abc123\",\"hotelid\":170}", HVUser.class));
        FindhotelActivity finder = finderFromSplash();
        finder.findViewById(R.id.allhotelbtn).performClick();
        settle();

        assertNull(HotelvipApp.getInstance().getHVUser());
        // Entering as guest selects hotel 169 whatever hotel the dropped user had.
        assertEquals(Long.valueOf(169), HotelvipApp.getInstance().getHotel().getId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshKeepsAKnownUserUpToDateAndClearsAnUnknownOne() {
        HotelvipApp hotelvip = HotelvipApp.getInstance();
        // The user is built from minimal JSON holding a stale name. refreshUser replaces the saved
        // record with the backend's record for that token, so the name and room change. No settle
        // is needed, because the assertions follow the call directly.
        hotelvip.saveUser(new Gson().fromJson("{\"token\":\"tok-abc123\",\"name\":\"old name\"}", HVUser.class));
        hotelvip.refreshUser();
        assertEquals("Laura Martin", hotelvip.getHVUser().getName());
        assertEquals("214", hotelvip.getHVUser().getRoom());

        // An unknown token makes refreshUser clear the saved user rather than keep the stale one.
        hotelvip.saveUser(new Gson().fromJson("{\"token\":\"tok-unknown\"}", HVUser.class));
        hotelvip.refreshUser();
        assertNull(hotelvip.getHVUser());
    }
}
