// Stand-in for the design library's NavigationView: a vertical list under a header view (its first child in
// the layout), one row per visible item of its menu, rebuilt each time the view is shown.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Rows are rebuilt from the menu only when the view turns visible, unlike the design library's
 * view, which follows menu changes as they happen.
 */
public class NavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final LinearLayout rows;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menu = new PopupMenu(context, this).getMenu();
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(rows);
    }

    public View getHeaderView(int index) {
        return getChildAt(index);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && rows != null) {
            rows.removeAllViews();
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (!item.isVisible()) continue;
                TextView row = new TextView(getContext());
                row.setText(item.getTitle());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                row.setCompoundDrawablePadding(padding);
                if (item.getIcon() != null) {
                    item.getIcon().setBounds(0, 0, 2 * padding, 2 * padding);
                    row.setCompoundDrawables(item.getIcon(), null, null, null);
                }
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener's result is dropped here; in the design library, true also
                        // marks the item as checked.
                        if (listener != null) listener.onNavigationItemSelected(item);
                    }
                });
                rows.addView(row);
            }
        }
    }
}
