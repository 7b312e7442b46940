/*
 * Tests the screens reached from a saved hotel's home. Each test saves the backend's hotel reply,
 * builds home, taps a tile or drawer entry, then builds the started activity from the queued
 * intent and checks its views or the next intent it starts. The helpers chain this way: home saves
 * the hotel and builds MainActivity; tile and drawer return the intent a tap started; open asserts
 * the target class, builds and settles the screen; loaded reads the URL its web view last loaded.
 * started pops one intent from the application's queue on each call. Several tests also drive
 * Robolectric's looper clock, location and video shadows directly.
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;


import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.hotelvip.beans.Info;
import es.norrevia.hotelvip.beans.Myhotel;
import es.norrevia.senatorbanus.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hotel screens, reached from the home grid or drawer of a hotel the stand-in backend serves (stubs/backend). */
public class HotelScreensTest extends HotelvipTest {

    /** Saves the backend's hotel as the app does after finding it, and opens home. */
    private static MainActivity home(long hotelId) throws Exception {
        // The hotel information is fetched on the test thread and its hotel object is saved, so
        // MainActivity's setup finds the hotel already stored.
        JSONObject reply = new JSONObject(new HotelApiV5().getHotelInformation(hotelId));
        HotelvipApp.getInstance().saveHotel(new Hotel(reply.getJSONObject("hotel")));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the intent the tile's tap started, or null if the tap started nothing.
     */
    private static Intent tile(MainActivity main, String title) {
        tapTile(main, title);
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent drawer(MainActivity main, String title) {
        // The entry is found by its visible title, so a test names it as the drawer shows it in
        // the current language.
        AppStartTest.drawerEntry(main, title).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // Checking the class name first makes a wrong tap fail with a clear mismatch instead of
        // building the wrong screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    private static String loaded(android.app.Activity screen) {
        // This is null when the web view never loaded anything, which the diary test relies on.
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static Intent started() {
        // Each call consumes one intent, so two taps in a row are read with two calls, in the
        // order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void myhotelListsTheEntriesWithRoomServiceOnlyWhenTheHotelHasIt() throws Exception {
        // Hotel 169 offers room service, so its list has four entries, with room service at
        // position 2.
        MyhotelActivity myhotel = open(MyhotelActivity.class, tile(home(169), "My hotel"));
        ListView list = (ListView) myhotel.findViewById(R.id.myhotellist);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((Myhotel) list.getAdapter().getItem(i)).getTitle());
        assertEquals(List.of("Welcome", "Restaurant", "Room service", "Spa and gym"), titles);
        // performItemClick with a null view goes straight to the list's listener. Position 2
        // starts room service, and position 1 passes its row as JSON in the MYHOTEL extra, whose
        // id is 2.
        list.performItemClick(null, 2, 0);
        assertEquals(RoomServiceActivity.class.getName(), started().getComponent().getClassName());
        list.performItemClick(null, 1, 0);
        assertEquals("2", new JSONObject(started().getStringExtra("MYHOTEL")).getString("id"));

        // Saving another hotel replaces the stored one. A freshly opened screen lists only one
        // entry for it.
        saveHotel("/hotel170.json"); // hid 170 without room service
        list = (ListView) open(MyhotelActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyhotelActivity.class)).findViewById(R.id.myhotellist);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void myhotelEntryShowsItsDetailAndButtons() throws Exception {
        home(169);
        // Before parsing as a JSON array, substring drops the reply's first character and its last
        // two. Row 1 is the restaurant and row 0 the welcome entry.
        String rows = new HotelApiV2().getMyhotel("169"); // as MyhotelActivity lists them
        Myhotel restaurant = new Myhotel(new JSONArray(rows.substring(1, rows.length() - 2)).getJSONObject(1));
        // The phone permission is granted here but not in the next test, so the two show that both
        // paths start the same tel: intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MyhotelDetailActivity detail = open(MyhotelDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyhotelDetailActivity.class).putExtra("MYHOTEL", restaurant.getJson()));

        assertEquals("Restaurant", ((TextView) detail.findViewById(R.id.titletv)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.desctv)).getText().toString().startsWith("Mediterranean cuisine"));
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.imagesvp)).getAdapter().getCount());
        detail.findViewById(R.id.callbtn).performClick();
        assertEquals("tel:+34910000169", started().getDataString());
        detail.findViewById(R.id.gobtn).performClick();
        // The geo URI queries the entry's coordinates followed by its name in brackets.
        assertEquals("geo:0,0?q=40.4203,-3.7058 (Norrevia Gran Via)", started().getDataString());
        detail.findViewById(R.id.viewbtn).performClick();
        // The view button starts the link screen, whose web view loads the entry's page.
        MyhotelLinkActivity link = open(MyhotelLinkActivity.class, started());
        assertEquals("http://app.backend.example/app/pages/menu169.html", loaded(link));
    }

    @Test
    public void myhotelSlideshowTurnsBackAfterTheLastImageAndCallDialsWithoutThePhonePermission() throws Exception {
        home(169);
        String rows = new HotelApiV2().getMyhotel("169");
        Myhotel welcome = new Myhotel(new JSONArray(rows.substring(1, rows.length() - 2)).getJSONObject(0));
        MyhotelDetailActivity detail = open(MyhotelDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyhotelDetailActivity.class).putExtra("MYHOTEL", welcome.getJson()));
        ViewPager images = (ViewPager) detail.findViewById(R.id.imagesvp);
        assertEquals(2, images.getAdapter().getCount());
        // idleFor moves the paused main looper's clock 5 s ahead and runs whatever fell due, so
        // the slideshow moves to image 1. Another 5 s wraps it back to 0, because there are only
        // two images.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, images.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, images.getCurrentItem());

        // No phone permission was granted in this test, yet the same tel: URI is started.
        detail.findViewById(R.id.callbtn).performClick();
        assertEquals("tel:+34910000169", started().getDataString());
    }

    @Test
    public void informationListsCategoriesWithTheirEntriesAndButtons() throws Exception {
        // Categories and entries share one flat list, with each category title followed by its
        // entries.
        InfoActivity info = open(InfoActivity.class, drawer(home(169), "Information"));
        ListView list = (ListView) info.findViewById(R.id.polllist);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((Info) list.getAdapter().getItem(i)).getTitle());
        assertEquals(List.of("Emergencies", "Emergency number", "Hospital La Paz", "Transport", "Taxi", "Atocha station",
                "Pharmacies", "Farmacia Gran Via"), titles);

        // getView builds a fresh row for position 2, the hospital. Its buttons are live, and each
        // click starts an intent.
        View hospital = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, hospital.findViewById(R.id.callbtn).getVisibility());
        hospital.findViewById(R.id.gobtn).performClick();
        // The address is URL-encoded into the geo query, with spaces as plus and the comma as %2C.
        assertEquals("geo:0,0?q=Paseo+de+la+Castellana+261%2C+Madrid", started().getDataString());
        hospital.findViewById(R.id.webbtn).performClick();
        assertEquals("https://example.org/lapaz", started().getDataString());
        hospital.findViewById(R.id.callbtn).performClick(); // without the phone permission
        assertEquals("tel:+34917277000", started().getDataString());
        // The emergency number has no address and no web link, so those two buttons are GONE.
        View emergency = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, emergency.findViewById(R.id.gobtn).getVisibility());
        assertEquals(View.GONE, emergency.findViewById(R.id.webbtn).getVisibility());
    }

    @Test
    public void bookingShowsItsImageAndOpensTheBookingLink() throws Exception {
        BookingActivity booking = open(BookingActivity.class, tile(home(169), "Booking"));
        // The image view holds a drawable once settle has let the booking image load.
        assertNotNull(((ImageView) booking.findViewById(R.id.imageiv)).getDrawable());
        Button book = (Button) booking.findViewById(R.id.bookbtn);
        assertEquals("Book now", book.getText().toString());
        book.performClick();
        BookingWebActivity web = open(BookingWebActivity.class, started());
        // The page name carries the hotel id, 169.
        assertEquals("http://app.backend.example/app/pages/booking169.html", loaded(web));
    }

    @Test
    public void clubAndDiariesLoadTheirPagesAndAHotelWithoutOneShowsTheError() throws Exception {
        MainActivity main = home(169);
        // The club and hotel diary pages are named after hotel id 169. The city diary uses 7, a
        // number taken from the hotel's data.
        assertEquals("http://app.backend.example/app/pages/club169.html", loaded(open(HotelClubActivity.class, tile(main, "Club"))));
        assertEquals("http://app.backend.example/app/pages/diary169.html", loaded(open(HotelDiaryActivity.class, tile(main, "Hotel diary"))));
        assertEquals("http://app.backend.example/app/pages/city7.html", loaded(open(CityDiaryActivity.class, tile(main, "City diary"))));

        // Saving hotel 171 replaces 169. Its diary screen, opened by a direct intent since no tile
        // exists, loads nothing and shows an alert titled Hotel diary.
        home(171); // no hotel diary: nor tile, nor page
        HotelDiaryActivity none = open(HotelDiaryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HotelDiaryActivity.class));
        assertNull(loaded(none));
        assertEquals("Hotel diary", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void servicesTileShowsTheServicePageOfTheSavedLanguage() throws Exception {
        // The language saved before home is built reaches the services URL as its lang parameter.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("HOTELVIP_LANG", "it").commit();
        WebViewActivity services = open(WebViewActivity.class, tile(home(169), "Services"));
        assertEquals("http://app.backend.example/app/pages/services169.html?lang=it", loaded(services));
    }

    @Test
    public void settingsStoresTheChosenLanguageRelabelsAndKeepsIt() throws Exception {
        MainActivity main = home(170);
        SettingsActivity settings = open(SettingsActivity.class, drawer(main, "Settings"));
        ((Spinner) settings.findViewById(R.id.langsp)).setSelection(1);
        // settle lets the spinner's selection listener run. Position 1 is Spanish, which is saved
        // as es, and the screen is relabelled at once.
        settle();
        assertEquals("es", HotelvipApp.getInstance().getSavedLanguage());
        assertEquals("Elige tu idioma", ((TextView) settings.findViewById(R.id.titletv)).getText().toString());
        assertEquals("Ajustes", settings.getActionBar().getTitle().toString());
        // A home built after the change shows its first tile in Spanish, so the choice applies
        // beyond settings.
        assertEquals("Mi hotel", AppStartTest.tileTitles(Robolectric.buildActivity(MainActivity.class).setup().get()).get(0));

        // On reopening, settings reads the saved language back and preselects it in the spinner.
        SettingsActivity again = open(SettingsActivity.class, drawer(main, "Settings"));
        assertEquals("es", HotelvipApp.getInstance().getSavedLanguage());
        assertEquals("Español", ((Spinner) again.findViewById(R.id.langsp)).getSelectedItem().toString());
    }

    @Test
    public void hotelSearchSuggestsListsAndOpensTheChosenHotel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A GPS location near the city centre is fed to the location manager's shadow, so the
        // hotel list measures its distances from this point.
        Location sol = new Location(LocationManager.GPS_PROVIDER);
        sol.setLatitude(40.4168);
        sol.setLongitude(-3.7038);
        sol.setTime(1);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(sol);
        // The QUERY and SEARCH extras start the screen on a chain search, which lists that chain's
        // three hotels.
        SearchHotelActivity search = open(SearchHotelActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchHotelActivity.class)
                .putExtra("QUERY", "Norrevia").putExtra("SEARCH", "{\"id\":\"1\",\"name\":\"Norrevia Hotels\",\"type\":\"chain\"}"));
        ListView hotels = (ListView) search.findViewById(R.id.hotellist);
        assertEquals(3, hotels.getAdapter().getCount()); // the chain's hotels, nearest first

        ((EditText) search.findViewById(R.id.findhotelet)).setText("Sev");
        // Typing three letters and settling fills the suggestion list and makes it visible, with
        // Sevilla first.
        settle();
        ListView suggestions = (ListView) search.findViewById(R.id.searcassistant);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals("Sevilla", ((TextView) suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.titletv)).getText().toString());
        // Choosing a suggestion replaces the list with that city's single hotel. Its subtitle
        // gives the distance from the simulated location in km with two decimals, followed by
        // place names.
        suggestions.performItemClick(null, 0, 0);
        settle();
        assertEquals(1, hotels.getAdapter().getCount());
        View triana = hotels.getAdapter().getView(0, null, hotels);
        assertEquals("Norrevia Triana", ((TextView) triana.findViewById(R.id.titletv)).getText().toString());
        assertEquals("391.43 km - Sevilla (Sevilla)", ((TextView) triana.findViewById(R.id.subtitletv)).getText().toString());

        // Tapping the hotel saves hotel 170, starts home and finishes the search screen.
        hotels.performItemClick(null, 0, 0);
        settle();
        assertEquals(Long.valueOf(170), HotelvipApp.getInstance().getHotel().getId());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    @Test
    public void suggestionTappedAsTheScreenComesBackListsEachHotelOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The controller is kept instead of calling open, so the test can step through the
        // lifecycle itself.
        ActivityController<SearchHotelActivity> screen = Robolectric.buildActivity(SearchHotelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchHotelActivity.class)).setup();
        SearchHotelActivity search = screen.get();
        ((EditText) search.findViewById(R.id.findhotelet)).setText("Sev");
        settle();
        screen.pause().stop().restart(); // connects again, which starts the nearby search (all hotels)
        ((ListView) search.findViewById(R.id.searcassistant)).performItemClick(null, 0, 0); // Sevilla
        // The suggestion is tapped after restart but before resume, so the nearby search and the
        // city search overlap. Resume and settle let both finish.
        screen.resume();
        settle();
        // Three rows, each hotel once, show that the results were not appended on top of each
        // other.
        ListView hotels = (ListView) search.findViewById(R.id.hotellist);
        assertEquals(3, hotels.getAdapter().getCount()); // the search started last
    }

    @Test
    public void myhomeMenuAndHowItWorksList() throws Exception {
        // The screen is built with no intent and no saved hotel.
        MyhomeActivity myhome = Robolectric.buildActivity(MyhomeActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        myhome.getWindow().getDecorView().findViewsWithText(found, "House rules", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(MyhomeRulesActivity.class.getName(), started().getComponent().getClassName());
        // findViewsWithText appends to the same list, so after this second search the How it works
        // view sits at index 1.
        myhome.getWindow().getDecorView().findViewsWithText(found, "How it works", View.FIND_VIEWS_WITH_TEXT);
        found.get(1).performClick();

        MyhomeHowtoworkActivity howto = open(MyhomeHowtoworkActivity.class, started());
        ListView list = (ListView) howto.findViewById(R.id.howtoworklist);
        assertEquals(7, list.getAdapter().getCount()); // header and six entries
        assertEquals("Wifi", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 0); // its detail screen is not written: nothing opens
        assertNull(started());
    }

    @Test
    public void fullScreenVideoPlaysTheIntroAndClosesAtItsEnd() throws Exception {
        FullScreenVideoActivity video = Robolectric.buildActivity(FullScreenVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class).putExtra("url", "intro")).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.myvideoview));
        // The url extra intro resolves to the raw resource of that name in the app's package.
        assertEquals("android.resource://es.norrevia.senatorbanus/" + R.raw.intro, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Calling the completion listener directly stands for the video reaching its end, after
        // which the screen finishes.
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }
}
