package es.norrevia.hotelvip.adapter;

import android.widget.ListAdapter;

/**
 * Common interface for any MenuList adapter.
 */

public interface MenuListAdapter extends ListAdapter {
}
