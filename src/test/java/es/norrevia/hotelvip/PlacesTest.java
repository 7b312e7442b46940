/*
 * Checks the places, tourism and map screens of hotel 169 under Robolectric, with a fixed last
 * known GPS position and granted location and call permissions. Distances in row titles and detail
 * views are measured from that position, so their values are fixed. Screens are reached through
 * home tiles or drawer entries, and each started screen is taken with next(...). Call, route, web
 * and video actions are checked only through the data string of the Intent they start, read with
 * started().
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import es.norrevia.hotelvip.beans.Place;
import es.norrevia.hotelvip.beans.Tourist;
import es.norrevia.senatorbanus.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Places around, tourism and the map of hotel 169 (entered as guest), against the stand-in backend. */
public class PlacesTest extends HotelvipTest {

    /**
     * Shared by the permission grants, the location manager shadow and started(), because started
     * activities are recorded on this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The guest is at Casa Lucio (place 101) and has allowed location and calls. */
    @Before
    public void deviceAtCasaLucio() {
        // Both permissions are granted up front. The two dialer tests deny CALL_PHONE afterwards
        // to check the other branch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        // The fix is placed exactly at the first place in the list, which is why that place shows
        // "0.00 km".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4122);
        fix.setLongitude(-3.7089);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Pops the next Intent recorded on the application's shadow. Each call consumes one, so
     * consecutive button clicks are checked in the order they were made.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Searches from the window's decor view so that any view in the activity can be read by id.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Renders every row through the adapter with a null convertView instead of reading ListView
     * children, so rows off screen are included too. Only each row's title text is collected.
     */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titletv)).getText().toString());
        }
        return titles;
    }

    private static void tapRow(ListView list, int position) {
        // The position is passed as the row id too, since performItemClick needs a view, a
        // position and an id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Marker marker(MapView map, String title) {
        // Returns the first marker whose title equals the given one, or null. Calling title.equals
        // keeps a marker with a null title from throwing.
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    private PlaceListActivity eatList() throws Exception {
        // Taps the Around tile and checks both category titles and that the second category's
        // background image loaded. It then taps the first category's background to open its place
        // list.
        tapTile(homeAsGuest(), "Around");
        PlacesActivity places = next(PlacesActivity.class);
        assertEquals("Eat and drink", text(places, R.id.places_title_0));
        assertEquals("Things to do", text(places, R.id.places_title_1));
        assertNotNull(((ImageView) places.findViewById(R.id.places_back_1)).getDrawable());
        places.findViewById(R.id.places_back_0).performClick();
        return next(PlaceListActivity.class);
    }

    @Test
    public void aroundShowsTwoCategoriesAndTheTappedOneListsItsPlacesNearestFirst() throws Exception {
        ListView list = eatList().findViewById(R.id.placelist);
        // Rows are sorted nearest first. The first place sits at the device position, giving 0.00
        // km, and the next is 0.07 km away.
        assertEquals(List.of("Casa Lucio - (0.00 km)", "Taberna La Concha - (0.07 km)"), rows(list));
    }

    @Test
    public void placeDetailShowsThePlaceAndCallsRoutesOpensItsWebAndItsVideo() throws Exception {
        tapRow(eatList().findViewById(R.id.placelist), 0);
        PlaceDetailActivity detail = next(PlaceDetailActivity.class);
        assertEquals("Casa Lucio", text(detail, R.id.titletv));
        assertEquals("Traditional food", text(detail, R.id.subtitletv));
        assertEquals("Cava Baja 35, Madrid", text(detail, R.id.addresstv));
        assertEquals("0.00 km", text(detail, R.id.distancetv));
        assertEquals("Famous for its huevos rotos.", text(detail, R.id.descriptiontv).trim());
        ViewPager pager = detail.findViewById(R.id.imagesvp);
        // Three pages, one per image of the place.
        assertEquals(3, pager.getChildCount());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.imageiv)).getDrawable());
        Marker onMap = ((MapView) detail.findViewById(R.id.mapview)).getMarkers().get(0);
        assertEquals("Casa Lucio", onMap.getTitle());
        assertEquals(40.4122, onMap.getPosition().latitude, 1e-9);

        detail.findViewById(R.id.callbtn).performClick();
        assertEquals("tel:+34913653252", started().getDataString());
        detail.findViewById(R.id.gobtn).performClick();
        // The route Intent is a geo query with the address URL-encoded (spaces to "+", comma to
        // "%2C") and the name in parentheses.
        assertEquals("geo:0,0?q=Cava+Baja+35%2C+Madrid (Casa Lucio)", started().getDataString());
        detail.findViewById(R.id.webbtn).performClick();
        assertEquals("https://example.org/casalucio", started().getDataString());

        pager.setCurrentItem(2, true); // the guest swipes to the third image, then taps it
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap on the page now showing. Here
        // that is the third image, which starts the video Intent.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals("vnd.youtube://aBcDeFgHiJk", started().getDataString());
    }

    @Test
    public void placeDetailCallOpensTheDialerWithoutThePhonePermission() throws Exception {
        // With CALL_PHONE denied, the call button must still start an Intent with the same tel:
        // data, so the number reaches the dialer instead of the click doing nothing.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        tapRow(eatList().findViewById(R.id.placelist), 0);
        next(PlaceDetailActivity.class).findViewById(R.id.callbtn).performClick();
        assertEquals("tel:+34913653252", started().getDataString());
    }

    @Test
    public void touristDetailCallOpensTheDialerWithoutThePhonePermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        AppStartTest.drawerEntry(homeAsGuest(), "Tourism").performClick();
        TouristListActivity tourism = next(TouristListActivity.class);
        tourism.findViewById(R.id.btn1).performClick(); // museums
        tapRow(tourism.findViewById(R.id.touristlist), 0);
        next(TouristDetailActivity.class).findViewById(R.id.callbtn).performClick();
        assertEquals("tel:+34913302800", started().getDataString());
    }

    @Test
    public void tourismListsACategoryTheButtonsSwitchItAndARowOpensTheDetail() throws Exception {
        MainActivity main = homeAsGuest();
        AppStartTest.drawerEntry(main, "Tourism").performClick();
        TouristListActivity tourism = next(TouristListActivity.class);
        ListView list = tourism.findViewById(R.id.touristlist);
        // The first category is listed before any button is pressed. btn1 swaps the rows of the
        // same ListView in place.
        assertEquals(List.of("Plaza Mayor - (0.39 km)"), rows(list));
        tourism.findViewById(R.id.btn1).performClick();
        assertEquals(List.of("Museo del Prado - (1.43 km)"), rows(list));

        tapRow(list, 0);
        TouristDetailActivity detail = next(TouristDetailActivity.class);
        assertEquals("Museo del Prado", text(detail, R.id.titletv));
        assertEquals("10:00-20:00", text(detail, R.id.timetabletv));
        assertEquals("15 EUR", text(detail, R.id.pricetv));
        assertEquals("One of the great art museums.", text(detail, R.id.descriptiontv).trim());
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.imagesvp)).getChildCount());
        assertEquals("Museo del Prado", ((MapView) detail.findViewById(R.id.mapview)).getMarkers().get(0).getTitle());
        detail.findViewById(R.id.callbtn).performClick();
        assertEquals("tel:+34913302800", started().getDataString());
        detail.findViewById(R.id.gobtn).performClick();
        // For a tourist sight the geo query carries latitude and longitude instead of an encoded
        // address.
        assertEquals("geo:0,0?q=40.4138,-3.6921 (Museo del Prado)", started().getDataString());
        detail.findViewById(R.id.webbtn).performClick();
        assertEquals("https://example.org/prado", started().getDataString());
    }

    @Test
    public void mapShowsHotelAndPlacesAndATappedMarkersInfoOpensItsDetail() throws Exception {
        tapTile(homeAsGuest(), "Map");
        MapActivity map = next(MapActivity.class);
        MapView mapView = map.findViewById(R.id.mapv);
        // Nine markers are expected from this hotel's data, and one of them is the hotel's own.
        assertEquals(9, mapView.getMarkers().size());
        assertNotNull(marker(mapView, "Norrevia Gran Via"));

        marker(mapView, "Museo del Prado").performClick();
        // settle lets the info window's image load before it is read from the map view's first
        // child.
        settle();
        View info = mapView.getChildAt(0);
        assertEquals("Museo del Prado", ((TextView) info.findViewById(R.id.titletv)).getText().toString());
        assertNotNull(((ImageView) info.findViewById(R.id.imageiv)).getDrawable());
        info.performClick();
        // Tapping a sight's info window starts its detail with the Tourist as the serializable
        // extra "tourist". A place's window uses the extra "place".
        assertEquals("202", ((Tourist) started().getSerializableExtra("tourist")).getId());

        marker(mapView, "Casa Lucio").performClick();
        settle();
        mapView.getChildAt(0).performClick();
        assertEquals("Casa Lucio", ((Place) started().getSerializableExtra("place")).getTitle());
    }
}
