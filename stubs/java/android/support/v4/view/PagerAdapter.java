// Stand-in for the support library's PagerAdapter: its callbacks under both names the code uses (the short-named
// subclass `p` overrides a(), a(View, Object), a(ViewGroup, int), a(ViewGroup, int, Object)); each name calls the other.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public class PagerAdapter {

    private ViewPager pager;

    public int getCount() {
        return a();
    }

    public int a() {
        return getCount();
    }

    public boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }

    public boolean a(View view, Object object) {
        return isViewFromObject(view, object);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    public Object a(ViewGroup container, int position) {
        return instantiateItem(container, position);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    public void a(ViewGroup container, int position, Object object) {
        destroyItem(container, position, object);
    }

    public void notifyDataSetChanged() {
        if (pager != null) pager.populate();
    }

    public void c() {
        notifyDataSetChanged();
    }

    void setPager(ViewPager pager) {
        this.pager = pager;
    }
}
