package es.norrevia.hotelvip;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.AsymmetricGridView;

import es.norrevia.senatorbanus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends HotelvipTest {

    static List<String> tileTitles(MainActivity main) {
        ListAdapter rows = ((AsymmetricGridView) main.findViewById(R.id.mainGV)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getView(i, null, null);
            for (int j = 0; j < row.getChildCount(); j++) {
                titles.add(((TextView) row.getChildAt(j).findViewById(R.id.init_title)).getText().toString());
            }
        }
        return titles;
    }

    static View drawerEntry(MainActivity main, String title) {
        ((android.widget.Toolbar) main.findViewById(R.id.toolbar)).getNavigationView().performClick();
        ArrayList<View> found = new ArrayList<View>();
        main.findViewById(R.id.nav_view).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void startWithoutHotelOpensTheHotelFinderWhereBackDoesNothing() {
        InitActivity splash = Robolectric.buildActivity(InitActivity.class, launch()).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.imageiv)).getDrawable());
        assertNotNull(((ImageView) splash.findViewById(R.id.logoiv)).getDrawable());

        Intent next = afterSplash(launch());
        assertEquals(FindhotelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("InitActivity", next.getStringExtra("FROM"));

        FindhotelActivity finder = Robolectric.buildActivity(FindhotelActivity.class, next).setup().get();
        finder.onBackPressed();
        assertFalse(finder.isFinishing());
    }

    @Test
    public void startWithSavedHotelOpensHomeInItsColoursWithItsTilesAndEntries() {
        saveHotel("/hotel170.json");
        Intent next = afterSplash(launch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ColorDrawable toolbar = (ColorDrawable) main.findViewById(R.id.toolbar).getBackground();
        assertEquals(Color.parseColor("#8E24AA"), toolbar.getColor());
        assertEquals(List.of("My hotel", "Open door", "Chat", "Around", "Tourism", "Map", "Information"), tileTitles(main));

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < nav.getMenu().size(); i++) entries.add(nav.getMenu().getItem(i).getTitle().toString());
        assertEquals(List.of("Home", "Enter hotel", "My hotel", "Open door", "Chat", "Notifications", "Around",
                "Tourism", "Map", "Information", "Settings"), entries);
    }

    @Test
    public void splashLeftDuringItsWaitOpensNothingAndOnceBackOpensTheNextScreenOnce() {
        ActivityController<InitActivity> splash = Robolectric.buildActivity(InitActivity.class, launch()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(FindhotelActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedHotelWithOneColourOpensHomeInItAndWithoutAZoneStillWithItsTiles() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("HOTELVIP_HOTEL",
                "{\"id\":170,\"hid\":\"170\",\"zoneid\":null,\"colours\":[\"#8E24AA\"],\"func_chat\":true}").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, afterSplash(launch())).setup().get();
        assertEquals(Color.parseColor("#8E24AA"), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertTrue(tileTitles(main).contains("Chat"));
    }

    @Test
    public void notificationExtrasShowInADialogAndTheSplashStillMovesOn() {
        Intent launch = launch().putExtra("title", "Pool closed").putExtra("notiftext", "Reopens at 10:00");
        Intent next = afterSplash(launch);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pool closed", shadowOf(dialog).getTitle().toString());
        assertEquals("Reopens at 10:00", shadowOf(dialog).getMessage().toString());
        assertEquals(FindhotelActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void drawerEntryAndTileOpenTheirScreens() {
        saveHotel("/hotel170.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        drawerEntry(main, "Enter hotel").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FindhotelActivity.class.getName(), started.getComponent().getClassName());

        AsymmetricGridView grid = (AsymmetricGridView) main.findViewById(R.id.mainGV);
        ViewGroup firstRow = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        firstRow.getChildAt(0).performClick(); // "My hotel"
        assertEquals(MyhotelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
