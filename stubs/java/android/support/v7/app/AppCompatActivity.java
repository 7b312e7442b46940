// Stand-in for the support library's AppCompatActivity: the framework Activity with its ActionBar and Toolbar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    private final ActionBar supportActionBar = new ActionBar(this);

    /** Never null: calls reach the window's action bar while there is one and do nothing otherwise. */
    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
