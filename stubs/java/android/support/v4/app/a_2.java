// Stand-in for the support library's ActivityCompat under its short name: the permission request.
package android.support.v4.app;

import android.app.Activity;

public class a_2 extends android.support.v4.a.a_2 {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
