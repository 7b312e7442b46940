// Stand-in for the support library's PagerAdapter: the callbacks a ViewPager asks its pages of.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    private ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public void notifyDataSetChanged() {
        if (pager != null) pager.populate();
    }

    void setPager(ViewPager pager) {
        this.pager = pager;
    }
}
