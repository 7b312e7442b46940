/*
 * Builds hotel search result rows from Hotel items. Each row shows the name, an optional distance
 * and location subtitle, and a banner image that Glide loads asynchronously. Rows are recycled
 * through a ViewHolder in the view tag, so every bind resets the subtitle visibility and the
 * image.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.senatorbanus.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HotelAdapter extends ArrayAdapter<Hotel> {
    public HotelAdapter(Context context, ArrayList<Hotel> hotels) {
        super(context, 0, hotels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       Hotel hotel = getItem(position);
       ViewHolder viewHolder;
       if (convertView == null) {
           viewHolder = new ViewHolder();
           convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_hotelsearch, parent, false);
           viewHolder.title = (TextView) convertView.findViewById(R.id.titletv);
           viewHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitletv);
           viewHolder.banner = (ImageView) convertView.findViewById(R.id.banneriv);
           convertView.setTag(viewHolder);
       } else {
           viewHolder = (ViewHolder) convertView.getTag();
       }
       viewHolder.title.setText(hotel.getName());
       // The subtitle appears only when the distance is known. Otherwise it is set to GONE, which
       // also hides text left on a recycled row. With distance 3.456, city Madrid and province
       // Madrid, the "#.##" pattern gives "3.46 km - Madrid (Madrid)"; a distance of 2.0 prints as
       // "2 km".
       if(hotel.getDistance() != null) {

           String subtitle = new DecimalFormat("#.##").format(hotel.getDistance()) + " km";

           if (hotel.getCity() != null) {
               subtitle += " - " + hotel.getCity();
           }
           if (hotel.getProvince() != null) {
               subtitle += " (" + hotel.getProvince() + ")";
           }
           viewHolder.subtitle.setVisibility(View.VISIBLE);
           viewHolder.subtitle.setText(subtitle);
       } else {
           viewHolder.subtitle.setVisibility(View.GONE);
       }

       // Clears the banner first so a recycled row does not show the previous hotel's image while
       // Glide loads. Glide uses the application context, so the load is not tied to this
       // activity's lifecycle.
       viewHolder.banner.setImageDrawable(null);
       Glide.with(HotelvipApp.getAppContext()).load(hotel.getImage()).into(viewHolder.banner);
       return convertView;
    }

   private static class ViewHolder {
       TextView title;
       TextView subtitle;
       ImageView banner;
   }
}
