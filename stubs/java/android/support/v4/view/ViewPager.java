// Stand-in for the support library's ViewPager: holds the adapter's pages and shows the current one; a horizontal
// fling turns the page.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final List<Object> pages = new ArrayList<>();
    private final GestureDetector flings;
    private PagerAdapter adapter;
    private int current;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                setCurrentItem(current + (velocityX < 0 ? 1 : -1), true);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return flings.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) this.adapter.setPager(null);
        this.adapter = adapter;
        current = 0;
        if (adapter != null) adapter.setPager(this);
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (item < 0 || item >= count || item == current) return;
        current = item;
        showCurrent();
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrolled(item, 0f, 0);
            listener.onPageSelected(item);
            listener.onPageScrollStateChanged(0);
        }
    }

    /** Builds the pages again from the adapter (after setAdapter and notifyDataSetChanged). */
    void populate() {
        pages.clear();
        removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) pages.add(adapter.instantiateItem(this, i));
        if (current >= pages.size()) current = Math.max(0, pages.size() - 1);
        showCurrent();
    }

    private void showCurrent() {
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            boolean shown = current < pages.size() && adapter.isViewFromObject(child, pages.get(current));
            child.setVisibility(shown ? VISIBLE : GONE);
        }
    }
}
