/*
 * Lists room service products. Each row shows a title, a description, a schedule, the price and
 * label of the selected quantity option, an optional image and an order button. Rows are inflated
 * once and their views cached in a holder on the view's tag. Colors, texts and both click
 * listeners are set again on every bind, so they refer to the current item and position. Ordering
 * is handed to the hosting RoomServiceActivity, while picking a quantity changes the item's
 * selected option and updates the row in place.
 */
package es.norrevia.hotelvip.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.RoomServiceActivity;
import es.norrevia.hotelvip.beans.RoomService;
import es.norrevia.hotelvip.beans.RoomServiceOption;
import es.norrevia.hotelvip.components.AspectImageView;
import es.norrevia.hotelvip.config.AppConfig;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class RoomServiceAdapter extends ArrayAdapter<RoomService> {

    private Context context;

    public RoomServiceAdapter(Context context, ArrayList<RoomService> places) {
        super(context, 0, places);
        this.context = context;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {

        final RoomService item = getItem(position);

        RoomServiceHolder holder = null;
        if (currentView == null) {
            holder = new RoomServiceHolder();
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_roomservice, parent, false);

            holder.titleView = (TextView) currentView.findViewById(R.id.titletv);
            holder.descriptionView = (TextView) currentView.findViewById(R.id.texttv);
            holder.priceView = (TextView) currentView.findViewById(R.id.pricetv);
            holder.quantityButton = (Button) currentView.findViewById(R.id.quantitybtn);
            holder.availabilityView = (TextView) currentView.findViewById(R.id.availabletv);
            holder.imageView = (AspectImageView) currentView.findViewById(R.id.imageiv);
            holder.orderButton = (ImageButton) currentView.findViewById(R.id.orderbtn);

            currentView.setTag(holder);
        } else {
            holder = (RoomServiceHolder) currentView.getTag();
        }

        // Set colors.
        holder.orderButton.setBackgroundColor((item.getStatus() == RoomService.STATUS_PENDING) ? AppConfig.pendingColor : HotelvipApp.getInstance().getPrimaryColor());
        holder.availabilityView.setBackgroundColor(HotelvipApp.getInstance().getSecondaryColor());
        holder.priceView.setBackgroundColor(HotelvipApp.getInstance().getTertiaryColor());
        holder.quantityButton.setBackgroundColor(HotelvipApp.getInstance().getQuaternaryColor());
        holder.titleView.setText(item.getTitle());
        // Missing or empty descriptions and schedules fall back to string resources, so neither
        // view is left blank.
        holder.descriptionView.setText((item.getDescription() == null || item.getDescription().isEmpty()) ? getContext().getString(R.string.roomservice_image_desc) : item.getDescription());
        holder.availabilityView.setText((item.getSchedule() == null || item.getSchedule().isEmpty()) ? getContext().getString(R.string.roomservice_available_always) : item.getSchedule());
        // Requires a non-empty options list with the selected index inside it. A price of 4.5 is
        // shown as "4.5€".
        final RoomServiceOption option = item.getOptions().get(item.getOptionselected());
        holder.priceView.setText(String.format("%s€", option.getPrice()));
        holder.quantityButton.setText(option.getLabel());
        holder.imageView.setImageDrawable(null);
        // A missing URL, or one ending in a slash, hides the image view so the row takes no image
        // space; otherwise the image is shown and loaded. The drawable is cleared beforehand so a
        // recycled row never shows the previous item's picture.
        if ((item.getImage() == null) || (item.getImage().endsWith("/"))) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            Glide.with(HotelvipApp.getAppContext()).load(item.getImage()).into(holder.imageView);
        }

        holder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing unless the adapter was built with a RoomServiceActivity
                // context, which then receives the row position.
                if (context instanceof RoomServiceActivity) {
                    RoomServiceActivity activity = (RoomServiceActivity) context;
                    activity.onRoomServiceClick(position);
                }
            }
        });

        // Captured so the dialog can update this row's price and quantity without the list being
        // redrawn.
        final RoomServiceHolder boundHolder = holder;
        holder.quantityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog entries follow the order of the options list, so the tapped index is
                // also the option's index.
                String[] elements = new String[item.getOptions().size()];
                int len = 0;
                for (RoomServiceOption rso : item.getOptions()) {
                    elements[len++] = rso.getLabel();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getContext().getText(R.string.roomservice_select_quantity_title));
                builder.setItems(elements, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored on the item, so later binds of this row show the
                        // same option.
                        item.setOptionselected(which);
                        RoomServiceOption rsOption = item.getOptions().get(item.getOptionselected());
                        boundHolder.priceView.setText(String.format("%s€", rsOption.getPrice()));
                        boundHolder.quantityButton.setText(rsOption.getLabel());
                    }
                });
                builder.show();
            }
        });

        return currentView;
    }

    private static class RoomServiceHolder {
        TextView titleView;
        TextView descriptionView;
        TextView priceView;
        Button quantityButton;
        TextView availabilityView;
        AspectImageView imageView;
        ImageButton orderButton;
    }

}
