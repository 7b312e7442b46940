// Stand-in for the support library's ActionBar: it forwards to the activity's framework ActionBar, looked up
// at each call, and does nothing while the window has none.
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

    public void setTitle(CharSequence title) {
        if (bar() != null) bar().setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        if (bar() != null) bar().setSubtitle(subtitle);
    }

    public void setBackgroundDrawable(Drawable background) {
        if (bar() != null) bar().setBackgroundDrawable(background);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (bar() != null) bar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar() != null) bar().setHomeButtonEnabled(enabled);
    }

    public void hide() {
        if (bar() != null) bar().hide();
    }
}
