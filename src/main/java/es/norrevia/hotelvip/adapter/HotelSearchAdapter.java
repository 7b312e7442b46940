/*
 * Shows HotelSearch items as single-line rows that hold only the name, using row_hotelsearchquery.
 * A ViewHolder is kept in the tag so recycled rows skip the findViewById lookup.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.norrevia.hotelvip.beans.HotelSearch;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class HotelSearchAdapter extends ArrayAdapter<HotelSearch> {
    public HotelSearchAdapter(Context context, ArrayList<HotelSearch> hotels) {
        super(context, 0, hotels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       HotelSearch hotel = getItem(position);
       ViewHolder viewHolder;
       // A new row is inflated and tagged only when the list has none to recycle; otherwise the
       // tagged holder is reused.
       if (convertView == null) {
           viewHolder = new ViewHolder();
           convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_hotelsearchquery, parent, false);
           viewHolder.title = (TextView) convertView.findViewById(R.id.titletv);
           convertView.setTag(viewHolder);
       } else {
           viewHolder = (ViewHolder) convertView.getTag();
       }
       // Only the title is bound, so nothing else carries over from a recycled row.
       viewHolder.title.setText(hotel.getName());
       return convertView;
    }

   private static class ViewHolder {
       TextView title;
   }
}
