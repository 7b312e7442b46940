/*
 * Shows Howtowork items as rows holding one text each, using row_howtowork. It reuses recycled
 * rows through a ViewHolder in the tag, and the constructor's list becomes the adapter's backing
 * data.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.norrevia.hotelvip.beans.Howtowork;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class HowToWorkAdapter extends ArrayAdapter<Howtowork> {


    public HowToWorkAdapter(Context context, ArrayList<Howtowork> hotelLocations) {
        super(context, 0, hotelLocations);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Howtowork howToWork = getItem(position);
        final ViewHolder viewHolder;
        // On first creation the row is inflated and its TextView is cached in the tag; later binds
        // only read the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_howtowork, parent, false);
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // The text is set on every bind, which replaces the recycled row's old content.
        viewHolder.text.setText(howToWork.getText());



        return convertView;
    }

    private static class ViewHolder {
        TextView text;
    }
}
