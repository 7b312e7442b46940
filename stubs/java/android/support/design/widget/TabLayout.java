// Stand-in for the design library's TabLayout: one dot per page of the pager it is set up with, the current one
// opaque; a tap on a dot turns the pager to that page.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends LinearLayout {

    private ViewPager pager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setupWithViewPager(ViewPager viewPager, boolean autoRefresh) {
        pager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refresh();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    private void refresh() {
        removeAllViews();
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int page = i;
            TextView dot = new TextView(getContext());
            dot.setText("\u25CF");
            dot.setPadding(8, 0, 8, 0);
            dot.setAlpha(i == pager.getCurrentItem() ? 1f : 0.4f);
            dot.setOnClickListener(v -> pager.setCurrentItem(page, true));
            addView(dot);
        }
    }
}
