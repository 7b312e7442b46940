/*
 * Fills the main menu grid with MenuGridItem cells, using a separate layout for the first cell.
 * getView inflates through inflateRow when there is no view to recycle, or when the recycled one
 * was built for the other type. It then reads the holder from the view's tag and binds the title,
 * the text, the alignment and a background image. The first cell's background is the current
 * hotel's image; the others use a drawable named by the item.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.hotelvip.config.AppConfig;
import es.norrevia.senatorbanus.R;

import java.util.List;

public class MainMenuAdapter extends ArrayAdapter<MenuGridItem> implements MenuListAdapter {

    public MainMenuAdapter(final Context context, final List<MenuGridItem> items) {
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * View type 0 is for position 0 and view type 1 is for every other position. inflateRow picks
     * a layout from these same two values.
     */
    @Override
    public int getItemViewType(final int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Always builds a fresh row, because the holder argument is replaced by a new one. Callers
     * therefore read the result from the returned view's tag. The layout stays -1 only for a view
     * type other than 0 or 1, which getItemViewType never returns.
     */
    private View inflateRow(MainMenuHolder holder, View currentView, ViewGroup parent, int viewType) {
        int layout = -1;
        switch (viewType) {
            case 0:
                layout = R.layout.row_mainscreen_first;
                break;
            case 1:
                layout = R.layout.row_mainscreen;
                break;

        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        holder = new MainMenuHolder() ;
        // Storing the type lets getView detect a recycled row that was built for the other layout.
        holder.viewType = viewType;
        currentView = inflater.inflate(layout, parent, false);
        holder.buttonFrame = (FrameLayout) currentView.findViewById(R.id.init_button);
        holder.titleView = (TextView) currentView.findViewById(R.id.init_title);
        holder.textView = (TextView) currentView.findViewById(R.id.init_text);
        holder.backgroundImage = (ImageView) currentView.findViewById(R.id.init_background);
        currentView.setTag(holder);

        return currentView;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {
        MenuGridItem item = getItem(position);
        // With an even count, the last cell is made two columns wide. For example, with 4 items,
        // position 3 gets a span of 2. The change is written into the item itself.
        if (position == getCount() - 1 && getCount() % 2 == 0) {
            // If last
            item.setColumnSpan(2);
        }

        int viewType = getItemViewType(position);
        MainMenuHolder holder = null;

        if (currentView == null) {
            currentView = inflateRow(holder, currentView, parent, viewType);
        } else {
            holder = (MainMenuHolder) currentView.getTag();
            if (viewType != holder.viewType) {
                currentView = inflateRow(holder, currentView, parent, viewType);
            }
        }

        // The holder is read from the tag on every path, since inflateRow hands it back only
        // through the view.
        holder = (MainMenuHolder) currentView.getTag();
        holder.titleView.setText(item.getTitle());
        holder.textView.setText(item.getText());
        holder.buttonFrame.setTag(position);

        int gravity = Gravity.LEFT;
        // Even positions after the first align right and all others align left, so positions 0, 1
        // and 3 are left and 2 and 4 are right.
        if ((position > 0) && (position%2 == 0)) gravity = Gravity.RIGHT;
        holder.titleView.setGravity(gravity);
        holder.textView.setGravity(gravity);

        if (item.getBack() != null) {
            Resources resources = getContext().getResources();
            // getIdentifier returns 0 when no drawable has that name, so an unknown name clears
            // the image instead of loading one.
            int id = resources.getIdentifier(item.getBack(), "drawable", getContext().getPackageName());
            if (id > 0) {
                Glide.with(HotelvipApp.getAppContext()).load(id)
                        .into(holder.backgroundImage);
            } else {
                holder.backgroundImage.setImageDrawable(null);
            }
        } else {
            holder.backgroundImage.setImageDrawable(null);
        }

        if (position == 0) {
            // The first cell drops any drawable set above and shows the hotel image instead. That
            // image loads only when a hotel with an id is set and a URL comes back. An exception
            // while building the URL is printed, and the cell keeps no background.
            holder.backgroundImage.setImageDrawable(null);
            Hotel hotel = HotelvipApp.getInstance().getHotel();
            if (hotel != null && hotel.getHid() != null) {
                try {
                    String hotelImageUrl = HotelApiV2.getHotelImageUrl(hotel.getHid());
                    if (hotelImageUrl != null) {
                        Glide.with(HotelvipApp.getAppContext()).load(hotelImageUrl)
                                .into(holder.backgroundImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return currentView;
    }

    private static class MainMenuHolder {
        TextView titleView;
        TextView textView;
        FrameLayout buttonFrame;
        ImageView backgroundImage;
        int viewType = 0;
        /**
         * Computed from the app's primary color at 80% opacity each time a holder is created.
         */
        int overlayColor = AppConfig.withAlpha(HotelvipApp.getInstance().getPrimaryColor(), 0.8f);
    }
}
