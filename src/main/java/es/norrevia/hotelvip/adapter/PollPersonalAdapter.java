/*
 * Shows each PollPersonal as a row holding only its name. row_pollpersonal is inflated once per
 * row, and later binds reuse the text view cached in the view's tag.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.norrevia.hotelvip.beans.PollPersonal;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class PollPersonalAdapter extends ArrayAdapter<PollPersonal> {

    public PollPersonalAdapter(Context context, ArrayList<PollPersonal> pollList) {
        super(context, 0, pollList);
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {

        PollPersonal pollPersonal = getItem(position);

        PollPersonalHolder holder;
        if (currentView == null) {
            holder = new PollPersonalHolder();
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_pollpersonal, parent, false);

            // The text view is found by the id named text from the com.karumi.dexter R class, not
            // from this app's R class. The row layout must therefore contain a view with that id.
            holder.nameView = (TextView) currentView.findViewById(com.karumi.dexter.R.id.text);

            currentView.setTag(holder);
        } else {
            holder = (PollPersonalHolder) currentView.getTag();
        }

        holder.nameView.setText(pollPersonal.getName());

        return currentView;
    }

    private static class PollPersonalHolder {
        TextView nameView;
    }

}
