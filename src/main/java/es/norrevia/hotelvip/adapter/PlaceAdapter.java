/*
 * Builds list rows for places, each with a title, a subtitle, a banner and a logo. A row is
 * inflated from row_placelist once, and its views are cached in a PlaceHolder kept as the view's
 * tag. Recycled rows reuse that holder and are bound again with the new place.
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
import es.norrevia.hotelvip.beans.Place;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class PlaceAdapter extends ArrayAdapter<Place> {

    public PlaceAdapter(Context context, ArrayList<Place> places) {
        super(context, 0, places);
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {

        Place place = getItem(position);

        PlaceHolder holder = null;
        if (currentView == null) {
            holder = new PlaceHolder();
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_placelist, parent, false);
            holder.titleView = (TextView) currentView.findViewById(R.id.titletv);
            holder.subtitleView = (TextView) currentView.findViewById(R.id.subtitletv);
            holder.bannerView = (ImageView) currentView.findViewById(R.id.banneriv);
            holder.logoView = (ImageView) currentView.findViewById(R.id.logoiv);
            currentView.setTag(holder);
        } else {
            holder = (PlaceHolder) currentView.getTag();
        }

        // A missing title becomes empty, so the distance suffix still reads cleanly. Title
        // "Museum" with distance 2.5 shows "Museum - (2.5 km)"; with no title it shows " - (2.5
        // km)".
        String title = (place.getTitle() == null) ? "" : place.getTitle();
        if (place.getDistance() != null) {
            title += " - (" + place.getDistance() + " km)";
        }
        holder.titleView.setText(title);
        holder.subtitleView.setText(place.getSubtitle());

        // Both images are cleared before loading, so a recycled row does not keep the previous
        // place's pictures while the new ones load. The loads go through the application context
        // rather than the adapter's context.
        holder.bannerView.setImageDrawable(null);
        holder.logoView.setImageDrawable(null);
        Glide.with(HotelvipApp.getAppContext()).load(place.getBanner()).into(holder.bannerView);
        Glide.with(HotelvipApp.getAppContext()).load(place.getLogo()).into(holder.logoView);

        return currentView;
    }

    private static class PlaceHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView bannerView;
        ImageView logoView;
    }

}
