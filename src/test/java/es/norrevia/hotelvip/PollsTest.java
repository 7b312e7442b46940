/*
 * Checks the hotel poll and staff poll screens, opened from home with a logged-in guest, and the
 * requests they send. A default ResponseCache installed before each test records the path and
 * query of each request URI handed to it. sent(op) filters those records by operation, so tests
 * can count loads and read the parameters of a save. sendWithGoneSession forces one failed send
 * before the real one, which is why each rating test reads the second save request.
 */
package es.norrevia.hotelvip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.senatorbanus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating the hotel and its staff, from home with a logged-in guest, against the stand-in backend. */
public class PollsTest extends HotelvipTest {

    /** What the app asked the backend: each request's path and decoded query. */
    private final List<String> sent = new ArrayList<String>();

    @Before
    public void watchRequests() {
        // get receives the request URI before a fetch. Returning null means no cached answer, so
        // the request still goes out. put also returns null, so nothing is cached and a repeated
        // request is recorded again.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // The list is locked because requests may be made on background threads while the
                // test thread reads it. URI.getQuery decodes only percent escapes, so "+" stays,
                // as in "comments=Great+breakfast".
                synchronized (sent) { sent.add(uri.getPath() + "?" + uri.getQuery()); }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
    }

    @After
    public void stopWatching() {
        // Removing the recorder keeps it from catching requests made by later test classes in the
        // same JVM.
        ResponseCache.setDefault(null);
    }

    private List<String> sent(String op) {
        synchronized (sent) {
            // An op counts either as the last path segment followed by "?" or as an "op="
            // parameter followed by "&". So "savePolls" does not match a "/savePollsPersonal?"
            // request.
            return sent.stream().filter(s -> s.contains("/" + op + "?") || s.contains("op=" + op + "&")).collect(Collectors.toList());
        }
    }

    private static String label(View row) {
        TextView label = row.findViewById(R.id.labeltv);
        // Rows with a label text view yield its text. The comments row has none, so its EditText
        // hint is returned in brackets, such as "[Comments]".
        return label != null ? label.getText().toString() : "[" + ((EditText) row.findViewById(R.id.textet)).getHint() + "]";
    }

    private static List<String> labels(ListView list) {
        List<String> shown = new ArrayList<String>();
        // Only children currently laid out are read, so rows scrolled out of view are missing. The
        // hotel rating test relies on this to see "Location" only after scrolling.
        for (int i = 0; i < list.getChildCount(); i++) shown.add(label(list.getChildAt(i)));
        return shown;
    }

    private static View row(ListView list, String label) {
        // Fails the test with the missing label named when no laid-out row carries it.
        for (int i = 0; i < list.getChildCount(); i++) if (label.equals(label(list.getChildAt(i)))) return list.getChildAt(i);
        throw new AssertionError(label + " not shown");
    }

    private static AlertDialog dialog(String title, String message) {
        // Takes the newest dialog of any kind. The isShowing check keeps an earlier, already
        // dismissed dialog with the same text from passing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void tap(AlertDialog dialog, int which) throws InterruptedException {
        dialog.getButton(which).performClick();
        settle();
    }

    /** Sends with a session the server no longer knows, then puts the guest's session back. */
    private static void sendWithGoneSession(View send) throws InterruptedException {
        // The guest user is kept, and a user with an unknown token is swapped in for one click.
        // The first settle lets the failing reply arrive before the guest is restored, and the
        // second lets the restore finish.
        HVUser guest = HotelvipApp.getInstance().getHVUser();
        HotelvipApp.getInstance().saveUser(new Gson().fromJson("{\"token\":\"tok-gone\"}", HVUser.class));
        send.performClick();
        settle();
        HotelvipApp.getInstance().saveUser(guest);
        settle();
    }

    private static PorterDuffColorFilter star(Activity a, int color) {
        // Builds the expected star filter: the colour resource applied with SRC_IN, which equals
        // compares against the ImageView's filter.
        return new PorterDuffColorFilter(ContextCompat.getColor(a, color), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void rateTheHotel() throws Exception {
        MainActivity main = homeWithGuestCode("VIP169");
        tapTile(main, "Rate us");
        PollActivity poll = next(PollActivity.class);

        // Opening the poll fetches its questions exactly once.
        assertEquals(1, sent("getRating").size());
        ListView list = poll.findViewById(R.id.polllist);
        // Only the first three labels are checked, because the list lays out only the rows that
        // fit on screen.
        assertEquals(List.of("Room", "Cleaning", "Staff"), labels(list).subList(0, 3));
        assertFalse(labels(list).contains("Location")); // the rest is below
        // The fourth star gives Room a rating of 4.
        row(list, "Room").findViewById(R.id.ratingIV4).performClick();
        sendWithGoneSession(poll.findViewById(R.id.sendB)); // before the lower rows were drawn
        tap(dialog("Rate us", "Something went wrong. Please try again."), DialogInterface.BUTTON_POSITIVE);
        // After the error dialog is confirmed, the screen stays open so the guest can send again.
        assertFalse(poll.isFinishing());

        // Two scrolls of 1000 pixels bring the last rows into view, and settle lets the list lay
        // them out.
        list.scrollListBy(1000); // the guest scrolls down to the end
        list.scrollListBy(1000);
        settle();
        assertTrue(String.join(",", labels(list)).endsWith("Location,[Comments]"));
        row(list, "Location").findViewById(R.id.ratingIV2).performClick();
        ((EditText) row(list, "[Comments]").findViewById(R.id.textet)).setText("Great breakfast");
        poll.findViewById(R.id.sendB).performClick();
        settle();
        // Index 1 is the second savePolls request, because the first was the one sent with the
        // unknown token. In values, 611 carries Room's 4 and 615 Location's 2, while the untouched
        // 612 to 614 are sent as 1.
        String saved = sent("savePolls").get(1);
        assertTrue(saved, saved.contains("token=tok-vip169") && saved.contains("pollid=61")
                && saved.contains("values=611#4#;#612#1#;#613#1#;#614#1#;#615#2") && saved.contains("comments=Great+breakfast"));
        tap(dialog("Rate us", "Thank you for your rating."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(poll.isFinishing());
    }

    @Test
    public void staffListShowsTheHotelsStaff() throws Exception {
        MainActivity main = homeWithGuestCode("VIP169");
        AppStartTest.drawerEntry(main, "Rate the staff").performClick();
        PollPersonalListActivity staff = next(PollPersonalListActivity.class);
        ListView list = staff.findViewById(R.id.polllist);
        assertEquals(3, list.getChildCount()); // header and two people
        // Child 0 is the header, so the people start at child 1.
        assertEquals("Maria (reception)", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Jorge (concierge)", ((TextView) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void anEmptyStaffListClosesOnItsNotice() throws Exception {
        // With this guest code the staff list comes back empty, and confirming the notice must
        // close the screen.
        tapTile(homeWithGuestCode("ATO171"), "Rate our staff");
        PollPersonalListActivity staff = next(PollPersonalListActivity.class);
        tap(dialog("Rate our staff", "There is nobody to rate yet."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(staff.isFinishing());
    }

    @Test
    public void rateAPerson() throws Exception {
        MainActivity main = homeWithGuestCode("VIP169");
        tapTile(main, "Rate our staff");
        PollPersonalListActivity staff = next(PollPersonalListActivity.class);
        ListView list = staff.findViewById(R.id.polllist);
        // Child 2 is the second person, because child 0 is the header.
        list.performItemClick(list.getChildAt(2), 2, 0);
        PollPersonalActivity person = next(PollPersonalActivity.class);

        assertNotNull(((ImageView) person.findViewById(R.id.imageIV)).getDrawable());
        assertEquals("Jorge (concierge)", ((TextView) person.findViewById(R.id.nameTV)).getText().toString());
        // The screen opens with four stars lit: star four uses the on colour and star five the off
        // colour.
        assertEquals(star(person, R.color.hotelvip_rating_on), ((ImageView) person.findViewById(R.id.ratingIV4)).getColorFilter());
        assertEquals(star(person, R.color.hotelvip_rating_off), ((ImageView) person.findViewById(R.id.ratingIV5)).getColorFilter());

        // The third star sets the rating to 3, which is sent as values=3.
        person.findViewById(R.id.ratingIV3).performClick();
        ((EditText) person.findViewById(R.id.commentsET)).setText("Very helpful");
        sendWithGoneSession(person.findViewById(R.id.sendB));
        AlertDialog failed = dialog("Rate our staff", "Something went wrong. Please try again.");
        // The failure dialog's positive button reads Retry. Tapping it resends with the restored
        // guest token, which becomes the second savePollsPersonal request.
        assertEquals("Retry", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        tap(failed, DialogInterface.BUTTON_POSITIVE);
        String saved = sent("savePollsPersonal").get(1);
        assertTrue(saved, saved.contains("token=tok-vip169") && saved.contains("pollid=72")
                && saved.contains("values=3") && saved.contains("comments=Very+helpful"));
        tap(dialog("Rate our staff", "Thank you for your rating."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(person.isFinishing());
    }
}
