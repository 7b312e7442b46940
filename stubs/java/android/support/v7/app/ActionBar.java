// Stand-in for the support library's ActionBar, under the short names the app calls: it forwards to the
// activity's framework ActionBar, looked up at each call, and does nothing while the window has none.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    private android.app.ActionBar bar() {
        return activity.getActionBar();
    }

    /** setTitle */
    public void a(CharSequence title) {
        setTitle(title);
    }

    public void setTitle(CharSequence title) {
        if (bar() != null) bar().setTitle(title);
    }

    /** setSubtitle */
    public void b(CharSequence subtitle) {
        if (bar() != null) bar().setSubtitle(subtitle);
    }

    /** setBackgroundDrawable */
    public void a(Drawable background) {
        if (bar() != null) bar().setBackgroundDrawable(background);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        if (bar() != null) bar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        if (bar() != null) bar().setHomeButtonEnabled(enabled);
    }

    public void hide() {
        if (bar() != null) bar().hide();
    }
}
