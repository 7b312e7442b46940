// Stand-in for the support library's DrawerLayout: a FrameLayout whose child laid out at START is the drawer,
// shown over the content while open and gone while closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer(Gravity.START);
        if (drawer != null) drawer.setVisibility(GONE);
    }

    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (childGravity != -1 && Gravity.getAbsoluteGravity(childGravity, getLayoutDirection())
                    == Gravity.getAbsoluteGravity(gravity, getLayoutDirection())) {
                return child;
            }
        }
        return null;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || isDrawerOpen(gravity)) return;
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        if (listener != null) listener.onDrawerOpened(drawer);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || !isDrawerOpen(gravity)) return;
        drawer.setVisibility(GONE);
        if (listener != null) listener.onDrawerClosed(drawer);
    }
}
