/*
 * Lists Permission objects from the BLE library as door rows, each showing the permission's name
 * over row_door. Rows are recycled through a ViewHolder kept in the view tag, and the row
 * background is tinted once, when the row is inflated.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydavo.ble.Permission;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.config.AppConfig;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class DoorAdapter extends ArrayAdapter<Permission> {
    public DoorAdapter(Context context, ArrayList<Permission> doors) {
        super(context, 0, doors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Permission door = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_door, parent, false);
            viewHolder.title = (TextView) convertView.findViewById(R.id.titletv);

            convertView.setTag(viewHolder);

            // Casts the layout's background to GradientDrawable, so row_door must use a shape
            // drawable background or this throws. The color is set only at inflation; recycled
            // rows keep it.
            GradientDrawable drawable = (GradientDrawable) convertView.getBackground();
            drawable.setColor(viewHolder.backgroundColor);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(door.getName());
        return convertView;
    }

    private static class ViewHolder {
        TextView title;

        /**
         * The app's primary color passed through AppConfig.withAlpha with 0.8, computed each time
         * a holder is created.
         */
        int backgroundColor = AppConfig.withAlpha(HotelvipApp.getInstance().getPrimaryColor(), 0.8f);
    }
}
