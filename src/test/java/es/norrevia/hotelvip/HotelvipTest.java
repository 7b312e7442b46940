package es.norrevia.hotelvip;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.AsymmetricGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import es.norrevia.senatorbanus.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: a fresh process per test, a saved hotel, the launch, and waiting for the
 * app's background tasks (which reach the stand-in backend, README).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HotelvipTest {

    @Rule
    public final TestName test = new TestName();

    /**
     * Robolectric makes a new Application for each test in the same class loader, while HotelvipApp keeps the
     * first instance in a static field, as one process would: point it at this test's Application.
     */
    @Before
    public void newProcess() throws Exception {
        Field instance = HotelvipApp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle(); // the sign-in reaches the app
    }

    /**
     * With -Drobolectric.graphicsMode=NATIVE, the windows left on screen at a test's end (screen, then dialogs)
     * are saved as target/<TestClass>-<test>-<n>.png.
     */
    @After
    public void saveScreens() throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) return;
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int n = 0; n < windows.length; n++) {
            AppHost.save(WindowManagerGlobal.getInstance().getRootView(windows[n]),
                    "target/" + getClass().getSimpleName() + "-" + test.getMethodName() + "-" + n + ".png");
        }
    }

    /** The image view (or button) shows the given picture: the same colour near the top of its shape. */
    public static void assertShows(int drawable, View button) {
        assertEquals(android.graphics.BitmapFactory.decodeResource(button.getResources(), drawable).getPixel(20, 3),
                ((android.graphics.drawable.BitmapDrawable) ((ImageView) button).getDrawable()).getBitmap().getPixel(20, 3));
    }

    static void saveHotel(String resource) {
        InputStream in = HotelvipTest.class.getResourceAsStream(resource);
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("HOTELVIP_HOTEL", json).commit();
    }

    protected static Intent launch() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the launcher activity, lets the splash's 3 s pass and returns what it started. */
    protected static Intent afterSplash(Intent launch) {
        InitActivity splash = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Enters the guest code on the hotel finder the splash opens, and opens home for the guest's hotel. */
    static MainActivity homeWithGuestCode(String code) throws InterruptedException {
        FindhotelActivity finder = Robolectric.buildActivity(FindhotelActivity.class, afterSplash(launch())).setup().get();
        ((EditText) finder.findViewById(R.id.guestcodeet)).setText(code);
        finder.findViewById(R.id.enterbtn).performClick();
        settle();
        return next(MainActivity.class);
    }

    /** Enters as guest on the hotel finder the splash opens (hotel 169), and opens home. */
    static MainActivity homeAsGuest() throws InterruptedException {
        FindhotelActivity finder = Robolectric.buildActivity(FindhotelActivity.class, afterSplash(launch())).setup().get();
        finder.findViewById(R.id.allhotelbtn).performClick();
        settle();
        return next(MainActivity.class);
    }

    /** Taps the home grid's tile with this title. */
    static void tapTile(MainActivity main, String title) {
        ListAdapter rows = ((AsymmetricGridView) main.findViewById(R.id.mainGV)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getView(i, null, null);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (title.contentEquals(((TextView) row.getChildAt(j).findViewById(R.id.init_title)).getText())) {
                    row.getChildAt(j).performClick();
                }
            }
        }
    }

    /** Opens the screen the app started last and lets its loads finish. */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /**
     * Runs the main looper until the app's pool threads (AsyncTasks, image loads) have had nothing to do for 50 ms
     * (a task just handed to a new pool thread is not counted until that thread runs it).
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 5 && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }
}
