/*
 * Adds tap reporting to a ViewPager: each touch goes first to a GestureDetector, which calls the
 * listener on a single tap, and then to the pager's own paging.
 */
package es.norrevia.hotelvip.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that reports a tap (not a swipe) on a page to its listener with the page's position.
 */
public class ClickableViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;
    private final GestureDetector taps;

    public ClickableViewPager(Context context) {
        // Delegating keeps the detector set up for views built in code as well as for views built
        // from layouts.
        this(context, null);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onItemClickListener != null) {
                    // Reports the page currently shown, not a position worked out from the touch
                    // point.
                    onItemClickListener.onItemClick(getCurrentItem());
                }
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        taps.onTouchEvent(event);
        // The detector's answer is ignored and the pager's is returned, so swipes still page.
        return super.onTouchEvent(event);
    }
}
