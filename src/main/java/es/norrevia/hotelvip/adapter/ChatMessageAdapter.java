/*
 * Shows a list of ChatMessage as chat bubbles with two view types: own messages (type 0) inflate
 * row_chat_mine and others (type 1) inflate row_chat_other. ListView hands back a recycled row
 * only for the same type, so each branch can reuse the ViewHolder stored in the row's tag. Bubble
 * and arrow colors are the app's primary color for own messages and its tertiary color for others,
 * both read once when the adapter is built.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.beans.ChatMessage;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Read when the adapter is constructed, so later theme changes do not reach an existing
     * adapter.
     */
    private int mineColor = HotelvipApp.getInstance().getPrimaryColor();
    private int otherColor = HotelvipApp.getInstance().getTertiaryColor();

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        super(context, 0, messages);

    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = getItem(position);

        // The item at position must be non-null, or isMine throws.
        if(message.isMine()) {

            return 0;
        } else {

            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns (0 and 1); ListView
        // sizes its recycler from it.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage message = getItem(position);
        switch (getItemViewType(position)) {
            case 0: {
                final ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_mine, parent, false);
                    viewHolder.text = (TextView) convertView.findViewById(R.id.text);
                    viewHolder.arrow = convertView.findViewById(R.id.textarrow);

                    // The colored background is built only when the row is inflated. The view type
                    // already fixes whose message it is, so a recycled row of the same type keeps
                    // the right color. The corner radius is 5 pixels.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(5f);
                    if(message.isMine())  {
                        viewHolder.arrow.setBackgroundColor(mineColor);
                        drawable.setColor(mineColor);
                    } else  {
                        viewHolder.arrow.setBackgroundColor(otherColor);
                        drawable.setColor(otherColor);
                    }
                    viewHolder.text.setBackground(drawable);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Only the text is rebound for each position; the colors stay as they were set at
                // inflation.
                viewHolder.text.setText(message.getText());
                break;
            }

            case 1: {
                final ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_other, parent, false);
                    viewHolder.text = (TextView) convertView.findViewById(R.id.text);
                    viewHolder.arrow = convertView.findViewById(R.id.textarrow);

                    // Same setup as the own-message branch, over the other-message layout.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(5f);
                    if(message.isMine())  {
                        viewHolder.arrow.setBackgroundColor(mineColor);
                        drawable.setColor(mineColor);
                    } else  {
                        viewHolder.arrow.setBackgroundColor(otherColor);
                        drawable.setColor(otherColor);
                    }
                    viewHolder.text.setBackground(drawable);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.text.setText(message.getText());



                break;
            }
            default:
                return null;
        }
        return convertView;
    }


    private static class ViewHolder {
        TextView text;
        View arrow;
    }


}
