package es.norrevia.hotelvip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host (README: "Starting the app"): from the manifest it creates
 * the Application and the launcher activity, lets time pass on the main looper, follows each activity that
 * is started, and prints each screen's class and title and saves a PNG of it under target/. Only the start
 * command runs it (its name matches none of surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // -Dstart.hotel=<file>: a hotel saved by an earlier run, as the preference the app keeps it in.
        if (System.getProperty("start.hotel") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HOTELVIP_HOTEL",
                    new String(Files.readAllBytes(Paths.get(System.getProperty("start.hotel"))), "UTF-8")).commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long seconds = Long.getLong("start.seconds", 10);
        int screen = 0;
        for (long waited = 0; intent != null && waited <= seconds * 10; ) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = null;
            for (; intent == null && waited <= seconds * 10; waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20); // lets pool threads (network, images) answer
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
            }
            screen++;
            CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
            String png = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
            save(activity.getWindow().getDecorView(), png);
            System.out.println("SCREEN " + screen + ": " + activity.getClass().getName() + " title=\"" + title + "\" "
                    + (activity.isFinishing() ? "(finished) " : "") + "-> " + png);
        }
    }

    static void save(View view, String path) throws Exception {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
