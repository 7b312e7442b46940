// Stand-in for the support library's ActionBarDrawerToggle: the toolbar's navigation button opens and
// closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescription, int closeDescription) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionBarDrawerToggle.this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    ActionBarDrawerToggle.this.drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    ActionBarDrawerToggle.this.drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    public void syncState() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationContentDescription(activity.getString(
                drawerLayout.isDrawerOpen(GravityCompat.START) ? closeDescription : openDescription));
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
