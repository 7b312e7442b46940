/*
 * Drives the guest's chat, room service and shop screens under Robolectric and checks what they
 * show and what they write to the in-process Firebase database. Before each test the database
 * singleton is reset, so records never carry over. Each test seeds records at paths built from
 * hotel 169 and the signed-in user's id, opens a screen through the drawer with open, and drains
 * the main looper so listeners fire before stored reads the data back. orderCancelAndAccept holds
 * the whole order flow, and the room service and shop tests only pass their entry, screen, list,
 * table and expected strings.
 */
package es.norrevia.hotelvip;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import es.norrevia.hotelvip.beans.ChatMessage;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.config.AppConfig;
import es.norrevia.senatorbanus.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat, room service and shop with guest VIP169 of hotel 169, on the in-process database (stubs/java).
 */
public class OrdersTest extends HotelvipTest {

    /** A new process starts with a new database, as the server's data outlives no test. */
    @Before
    public void newDatabase() throws Exception {
        // Setting the private static field instance to null by reflection drops the database the
        // previous test filled. The first argument of set is null because the field is static.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The drawer click only records an Intent on main's shadow. The target activity is then built
     * from that recorded Intent and run through setup (create, start, resume), and settle lets its
     * first database callbacks arrive before the caller reads views.
     */
    private static <T extends Activity> T open(MainActivity main, String entry, Class<T> screen) throws Exception {
        AppStartTest.drawerEntry(main, entry).performClick();
        T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /**
     * Callers join segments with "/", and child accepts a multi-segment path, so
     * ref("chat/169/clients/...") addresses a nested node.
     */
    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** What the database holds at path, printed for the record. */
    private static Object stored(String path) {
        // A one-element array lets the anonymous listener hand the snapshot value out, because a
        // captured local must be effectively final.
        final Object[] value = new Object[1];
        ValueEventListener reader = ref(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }
        });
        // Idling the main looper delivers the pending onDataChange, so value[0] is filled before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is removed so later writes to the same path do not keep overwriting
        // value[0] or stack up listeners. A path with nothing stored yields null, which the cancel
        // check expects.
        ref(path).removeEventListener(reader);
        System.out.println("DATABASE " + path + " = " + value[0]);
        return value[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Renders a fresh row for position and reads its order button's background colour, which tells
     * a pending order from an accepted or absent one. The cast assumes the background is a
     * ColorDrawable.
     */
    private static int orderColour(ListView list, int position) {
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).findViewById(R.id.orderbtn).getBackground()).getColor();
    }

    /**
     * Clicks a button such as DialogInterface.BUTTON_POSITIVE on the latest AlertDialog, then
     * idles so the database write it triggers is applied before the next assertion.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatListsBothSidesSendsATextAndMarksTheHotelsMessagesRead() throws Exception {
        // Seeds an unread hotel message, sends a guest text, then writes a hotel reply keyed just
        // after the guest's message. It checks row order, the cleared input, the stored guest
        // message, the client's name and room, and that both hotel messages were marked read while
        // the chat was on screen.
        MainActivity main = homeWithGuestCode("VIP169");
        String client = "chat/169/clients/" + HotelvipApp.getInstance().getFirebaseUserId();
        // mine=false makes this a hotel message, and read=false gives the screen something to mark
        // as read.
        ref(client + "/chats/1000").updateChildren(Map.<String, Object>of("mine", false, "text", "Welcome!", "read", false, "time", 1000));
        ChatActivity chat = open(main, "Chat", ChatActivity.class);

        assertShows(R.drawable.hotelvip_icon_send, chat.findViewById(R.id.sendbtn));
        ((EditText) chat.findViewById(R.id.chatET)).setText("Two towels, please");
        chat.findViewById(R.id.sendbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> sent = (Map<String, Object>) stored(client);
        // The guest message's key is read from lastchat on the client node. If lastchat is 5000,
        // the reply goes to 5001 and so lists right after the guest's text.
        String mine = String.valueOf(sent.get("lastchat"));
        String reply = String.valueOf(Long.parseLong(mine) + 1);
        ref(client + "/chats/" + reply).updateChildren(Map.<String, Object>of("mine", false, "text", "On their way", "read", false, "time", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // The ListView's adapter is a HeaderViewListAdapter, so the inner adapter is unwrapped to
        // index the ChatMessage items from 0 without header rows.
        ListAdapter rows = ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.chatlist)).getAdapter()).getWrappedAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            ChatMessage message = (ChatMessage) rows.getItem(i);
            shown.add((message.isMine() ? "guest: " : "hotel: ") + message.getText());
        }
        assertEquals(List.of("hotel: Welcome!", "guest: Two towels, please", "hotel: On their way"), shown);
        assertEquals("", ((EditText) chat.findViewById(R.id.chatET)).getText().toString());
        // The guest's message stores time equal to its own key, and read stays false because only
        // hotel messages get marked.
        assertEquals(Map.of("mine", true, "text", "Two towels, please", "read", false, "time", Long.valueOf(mine)),
                stored(client + "/chats/" + mine));
        // Both the seeded hotel message and the later reply must now have read set to true.
        assertEquals(List.of("John Smith", "305", true, true), List.of(sent.get("name"), sent.get("room"),
                stored(client + "/chats/1000/read"), stored(client + "/chats/" + reply + "/read")));
    }

    @Test
    public void chatInTheBackgroundLeavesTheHotelsNewMessageUnreadUntilItShowsAgain() throws Exception {
        // A hotel message that arrives while the chat is paused and stopped stays unread. After
        // restart and resume it is marked read, so marking happens only while the screen is in the
        // foreground.
        MainActivity main = homeWithGuestCode("VIP169");
        String client = "chat/169/clients/" + HotelvipApp.getInstance().getFirebaseUserId();
        AppStartTest.drawerEntry(main, "Chat").performClick();
        // The ActivityController is kept instead of the activity so the test can drive pause,
        // stop, restart and resume itself.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        chat.pause().stop();
        ref(client + "/chats/2000").updateChildren(Map.<String, Object>of("mine", false, "text", "Your room is ready", "read", false, "time", 2000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, stored(client + "/chats/2000/read"));

        chat.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, stored(client + "/chats/2000/read"));
    }

    @Test
    public void chatWithoutAGuestAsksOnceForTheGuestCode() throws Exception {
        saveHotel("/hotel170.json");
        // No guest code was entered for this hotel, so opening Chat must show exactly one dialog.
        // A count of two would mean the screen asked twice.
        open(Robolectric.buildActivity(MainActivity.class).setup().get(), "Chat", ChatActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Guest code required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * On the screen opened from the drawer entry: the first item's second option (its price replacing the first's) is ordered (after a fresh
     * checkUser) and cancelled, and an order the guest placed earlier at position 1 turns from pending to
     * accepted when the hotel writes state 2. Returns the first item's order as it was stored.
     */
    private Map<String, Object> orderCancelAndAccept(String entry, Class<? extends BaseActivity> type, int listId,
                                                     String table, List<String> firstItem, String confirmation) throws Exception {
        MainActivity main = homeWithGuestCode("VIP169");
        String orders = table + "/169/" + HotelvipApp.getInstance().getFirebaseUserId();
        // An earlier order is seeded under key 1 with state 1, which the screen must show as
        // pending in row 1 before anything else happens.
        ref(orders + "/1").updateChildren(Map.<String, Object>of("id", "0", "state", 1));
        BaseActivity screen = open(main, entry, type);
        ListView list = screen.findViewById(listId);

        // This row view is built once and kept. The quantity dialog updates this same view, so its
        // texts are read from it afterwards.
        View row = list.getAdapter().getView(0, null, list);
        // The price is captured before choosing the option, because the choice replaces it. For
        // room service, 18.50€ becomes 37.00€ for "2 x person", that is 2 × 18.50.
        String firstPrice = text(row, R.id.pricetv);
        row.findViewById(R.id.quantitybtn).performClick();
        // Picks the second entry of the quantity dialog, since the index is zero-based.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(firstItem, List.of(text(row, R.id.titletv), text(row, R.id.availabletv), firstPrice, text(row, R.id.quantitybtn), text(row, R.id.pricetv)));

        // A user named "stale" is saved just before ordering. The stored order is later checked
        // for the guest's real name, so ordering must refresh the user first.
        HotelvipApp.getInstance().saveUser(new Gson().fromJson("{\"token\":\"tok-vip169\",\"name\":\"stale\"}", HVUser.class));
        assertShows(R.drawable.hotelvip_icon_order, row.findViewById(R.id.orderbtn));
        row.findViewById(R.id.orderbtn).performClick();
        // settle lets the refreshed user come back before the confirmation dialog's message is
        // read.
        settle();
        assertEquals(confirmation, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first item's order is stored under key 0 of the guest's orders node and is returned
        // for the caller's field checks.
        Map<String, Object> order = (Map<String, Object>) stored(orders + "/0");
        assertEquals(AppConfig.pendingColor, orderColour(list, 0));

        // A freshly rendered row reflects the pending order. Tapping its button again and
        // confirming deletes the node, so stored returns null and the button goes back to the
        // primary colour.
        list.getAdapter().getView(0, null, list).findViewById(R.id.orderbtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored(orders + "/0"));
        assertEquals(HotelvipApp.getInstance().getPrimaryColor(), orderColour(list, 0));

        assertEquals(AppConfig.pendingColor, orderColour(list, 1));
        // The hotel's acceptance is state 2, which shows in the primary colour, the same colour as
        // a row with no order.
        ref(orders + "/1").updateChildren(Map.<String, Object>of("state", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HotelvipApp.getInstance().getPrimaryColor(), orderColour(list, 1));
        // updateChildren merges, so id "0" survives. state reads back as the Long 2.
        assertEquals(Map.of("id", "0", "state", 2L), stored(orders + "/1"));
        return order;
    }

    @Test
    public void roomServiceOrderWaitsCancelsAndShowsTheHotelsAnswer() throws Exception {
        // Room service: quantity option "2 x person" turns 18.50€ into 37.00€.
        Map<String, Object> order = orderCancelAndAccept("Room service", RoomServiceActivity.class, R.id.roomservicelist, "room_services",
                List.of("Breakfast in the room", "7:00-11:00", "18.50€", "2 x person", "37.00€"), "Do you want to order Breakfast in the room");
        // id, quantity, price, name, room, username and iswithDate are stored as strings, while
        // state is the Long 1, meaning pending.
        assertEquals(List.of("31", "2", "37.00", "Breakfast in the room", "305", "John Smith", 1L, "0"), List.of(order.get("id"),
                order.get("quantity"), order.get("price"), order.get("name"), order.get("room"), order.get("username"), order.get("state"), order.get("iswithDate")));
    }

    @Test
    public void shopReservationWaitsCancelsAndShowsTheHotelsAnswer() throws Exception {
        // Shop: the quantity button shows a plain "2", and 2 × 45.00 gives 90.00.
        Map<String, Object> order = orderCancelAndAccept("Shop", HotelShopActivity.class, R.id.shoplist, "shop",
                List.of("Bathrobe", "Available at any time", "45.00€", "2", "90.00€"), "Do you want to reserve Bathrobe");
        assertEquals(List.of("51", "2", "90.00", "Bathrobe", "305", "John Smith", 1L, "0"), List.of(order.get("id"),
                order.get("quantity"), order.get("price"), order.get("name"), order.get("room"), order.get("username"), order.get("state"), order.get("iswithDate")));
    }
}
