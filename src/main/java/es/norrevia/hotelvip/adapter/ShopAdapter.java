/*
 * Shows HotelShop items as shop rows. Each row has a title, a description or a fallback text, a
 * schedule or an "always available" text, the price and label of the selected option, an optional
 * image and an order button. The quantity button opens a picker that writes the choice back into
 * the HotelShop and updates the row's price and label in place. The order button passes the row
 * position to HotelShopActivity.onItemClicked. Because the selected option lives in the item, it
 * survives row recycling.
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

import es.norrevia.hotelvip.HotelShopActivity;
import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.beans.HotelShop;
import es.norrevia.hotelvip.beans.HotelShopOption;
import es.norrevia.hotelvip.components.AspectImageView;
import es.norrevia.hotelvip.config.AppConfig;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class ShopAdapter extends ArrayAdapter<HotelShop> {

    /**
     * Used for Glide, for the picker dialog and for the HotelShopActivity check on order clicks.
     */
    private Context context;
    public ShopAdapter(Context context, ArrayList<HotelShop> hotelShops) {
        super(context, 0, hotelShops);
        this.context = context;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HotelShop hotelShop = getItem(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();


            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_shop, parent, false);
            viewHolder.title = (TextView) convertView.findViewById(R.id.titletv);
            viewHolder.text = (TextView) convertView.findViewById(R.id.texttv);
            viewHolder.price = (TextView) convertView.findViewById(R.id.pricetv);
            viewHolder.quantityButton = (Button) convertView.findViewById(R.id.quantitybtn);
            viewHolder.availability = (TextView) convertView.findViewById(R.id.availabletv);
            viewHolder.image = (AspectImageView) convertView.findViewById(R.id.imageiv);
            viewHolder.orderButton = (ImageButton) convertView.findViewById(R.id.orderbtn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Pending items get AppConfig.pendingColor on the order button. Both branches set a color
        // on every bind, so a recycled row does not keep the pending color.
        if(hotelShop.getStatus() == HotelShop.STATUS_PENDING) {
            viewHolder.orderButton.setBackgroundColor(AppConfig.pendingColor);
        } else {
            viewHolder.orderButton.setBackgroundColor(HotelvipApp.getInstance().getPrimaryColor());
        }

        viewHolder.availability.setBackgroundColor(HotelvipApp.getInstance().getSecondaryColor());
        viewHolder.price.setBackgroundColor(HotelvipApp.getInstance().getTertiaryColor());
        viewHolder.quantityButton.setBackgroundColor(HotelvipApp.getInstance().getQuaternaryColor());

        viewHolder.title.setText(hotelShop.getTitle());
        // A null or empty description or schedule falls back to a fixed string resource.
        viewHolder.text.setText((hotelShop.getDescription() != null && !hotelShop.getDescription().isEmpty())?hotelShop.getDescription():getContext().getString(R.string.shop_image_desc));
        viewHolder.availability.setText((hotelShop.getSchedule() != null && !hotelShop.getSchedule().isEmpty())?hotelShop.getSchedule():getContext().getString(R.string.shop_available_always));


        // getOptions must be non-empty and getOptionselected must be a valid index into it, or get
        // throws. The price is shown in its string form followed by €.
        HotelShopOption currentOption = hotelShop.getOptions().get(hotelShop.getOptionselected());
        viewHolder.price.setText(String.format("%s\u20ac",  currentOption.getPrice()));
        viewHolder.quantityButton.setText(currentOption.getLabel());

        // Clears the old image so a recycled row does not show it while Glide loads or when this
        // item has no image.
        viewHolder.image.setImageDrawable(null);
        if(hotelShop.getImage() != null) {
            viewHolder.image.setVisibility(View.VISIBLE);

            Glide.with(context).load(hotelShop.getImage()).into(viewHolder.image);
        } else {
            viewHolder.image.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind and capture this bind's position, so a recycled row
        // reports the current item. Clicks do nothing unless the context is a HotelShopActivity.
        viewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ShopAdapter.this.context instanceof HotelShopActivity) {
                    ((HotelShopActivity)ShopAdapter.this.context).onItemClicked(position);
                }
            }
        });

        viewHolder.quantityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Labels are added in list order, so the index the dialog reports equals the
                // option's index in getOptions.
                final CharSequence[] items = new String[hotelShop.getOptions().size()];
                int index = 0;
                for(HotelShopOption hotelShopOption: hotelShop.getOptions()) {
                    items[index] = hotelShopOption.getLabel();
                    index++;
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getContext().getText(R.string.roomservice_select_quantity_title));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Stores the choice in the model, then updates the captured holder's price
                        // and label directly instead of refreshing the whole list.
                        hotelShop.setOptionselected(item);

                        HotelShopOption currentOption = hotelShop.getOptions().get(hotelShop.getOptionselected());
                        viewHolder.price.setText(String.format("%s\u20ac",  currentOption.getPrice()));
                        viewHolder.quantityButton.setText(currentOption.getLabel());

                    }
                });
                builder.show();
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView text;
        TextView price;
        Button quantityButton;
        TextView availability;

        AspectImageView image;
        ImageButton orderButton;
    }
}
