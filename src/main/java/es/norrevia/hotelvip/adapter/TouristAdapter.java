/*
 * Builds list rows for tourist spots, each showing a name with an optional distance and an image.
 * Each row is inflated from row_touristlist once, and its views are cached in a TouristHolder on
 * the view's tag. Recycled rows reuse that holder and are bound again with the new tourist spot.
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
import es.norrevia.hotelvip.beans.Tourist;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class TouristAdapter extends ArrayAdapter<Tourist> {

    public TouristAdapter(Context context, ArrayList<Tourist> touristList) {
        super(context, 0, touristList);
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {

        Tourist tourist = getItem(position);

        TouristHolder holder = null;
        if (currentView == null) {
            holder = new TouristHolder();
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_touristlist, parent, false);

            holder.titleView = (TextView) currentView.findViewById(R.id.titletv);
            holder.imageView = (ImageView) currentView.findViewById(R.id.imageiv);

            currentView.setTag(holder);
        } else {
            holder = (TouristHolder) currentView.getTag();
        }

        // A null name becomes empty. A name of "Cathedral" with distance 1.2 shows "Cathedral -
        // (1.2 km)"; with no name it shows " - (1.2 km)".
        String title = (tourist.getName() == null) ? "" : tourist.getName();
        if (tourist.getDistance() != null) title += " - (" + tourist.getDistance() + " km)";
        holder.titleView.setText(title);

        // Cleared before loading so a recycled row does not keep another spot's picture while
        // Glide fetches this one through the application context.
        holder.imageView.setImageDrawable(null);
        Glide.with(HotelvipApp.getAppContext()).load(tourist.getImage()).into(holder.imageView);

        return currentView;
    }

    private static class TouristHolder {
        TextView titleView;
        ImageView imageView;
    }

}
