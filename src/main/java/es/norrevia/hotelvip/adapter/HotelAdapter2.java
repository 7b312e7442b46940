/*
 * Builds list rows for hotel items, each a title over an image whose height follows the item's
 * stored height. A recycled row is reused only when its tag is a HotelHolder; otherwise
 * row_myhotel is inflated and its views are cached in a new holder. The first position never shows
 * a title.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.beans.Myhotel;
import es.norrevia.hotelvip.components.AspectImageView;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

/**
 * Adapter for Hotel's Beans
 */

public class HotelAdapter2 extends ArrayAdapter<Myhotel> {
    private Context context;

    public HotelAdapter2(Context context, ArrayList<Myhotel> items) {
        super(context, 0, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        Myhotel item = getItem(position);
        HotelHolder holder = null;

        // Checking the tag's class means a recycled view is reused only if this adapter built it
        // with the row_myhotel layout.
        if (currentView != null && currentView.getTag().getClass().equals(HotelHolder.class)) {
            holder = (HotelHolder) currentView.getTag();
        } else {
            holder = new HotelHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            currentView = inflater.inflate(R.layout.row_myhotel, parent, false);
            holder.titleView = (TextView) currentView.findViewById(R.id.titletv);
            holder.photoView = (AspectImageView) currentView.findViewById(R.id.imageiv);
            currentView.setTag(holder);
        }

        if (position == 0) {
            holder.titleView.setText(null);
        } else {
            holder.titleView.setText(item.getTitle());
        }

        if (item.getHeight() != null && item.getHeight() > 0) {
            // The division is in float, so a height of 750 gives an aspect of 2.0 and 375 gives
            // 1.0. Items without a positive height keep the ratio the view already had.
            Float aspect = item.getHeight() / 375;
            holder.photoView.setAspectRatio(aspect);
        }

        // Cleared first so a recycled row does not show the previous item's picture while Glide
        // loads, or at all when this item has no image.
        holder.photoView.setImageDrawable(null);
        if (item.getImage() != null) {
            Glide.with(context).load(item.getImage()).into(holder.photoView);
        }

        return currentView;
    }

    private static class HotelHolder {
        AspectImageView photoView;
        TextView titleView;
    }



}
