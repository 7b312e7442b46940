/*
 * Shows Info items as two kinds of row, chosen by each item's getType: 0 is a category header with
 * a title, and 1 is an entry with a title and up to three action buttons. The call, map and web
 * buttons appear only when the matching phone, address or web field is non-empty. Each one starts
 * an external intent with FLAG_ACTIVITY_NEW_TASK. The title and buttons are recolored with the
 * app's primary color on every bind.
 */
package es.norrevia.hotelvip.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.InfoActivity;
import es.norrevia.hotelvip.MainActivity;
import es.norrevia.hotelvip.beans.Info;
import es.norrevia.senatorbanus.R;

import java.net.URLEncoder;
import java.util.ArrayList;

public class InfoAdapter extends ArrayAdapter<Info> {

    /**
     * Used to start the call and web intents. For the permission request it is cast to
     * InfoActivity.
     */
    private Context context;
    public InfoAdapter(Context context, ArrayList<Info> infos) {
        super(context, 0, infos);
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // getType must return 0 or 1 to stay within getViewTypeCount; ListView indexes its
        // recycler by this value.
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0: {
                final CategoryViewHolder viewHolder;
                // Also checks the holder class in the tag and inflates afresh if the recycled row
                // is the other kind. A non-null convertView is expected to carry a tag.
                if (convertView == null || !convertView.getTag().getClass().equals(CategoryViewHolder.class)) {
                    viewHolder = new CategoryViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_infocategory, parent, false);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.titletv);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (CategoryViewHolder) convertView.getTag();
                }
                final Info info = getItem(position);

                viewHolder.title.setText(info.getTitle());
                break;
            }
            case 1: {
                final InfoViewHolder viewHolder;
                if (convertView == null || !convertView.getTag().getClass().equals(InfoViewHolder.class)) {
                    viewHolder = new InfoViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_info, parent, false);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.titletv);

                    viewHolder.callButton = convertView.findViewById(R.id.callbtn);
                    viewHolder.callLabel = (TextView) convertView.findViewById(R.id.callbtntxt);
                    viewHolder.mapButton = convertView.findViewById(R.id.gobtn);
                    viewHolder.mapLabel = (TextView) convertView.findViewById(R.id.gobtntxt);
                    viewHolder.webButton = convertView.findViewById(R.id.webbtn);
                    viewHolder.webLabel = (TextView) convertView.findViewById(R.id.webbtntxt);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (InfoViewHolder) convertView.getTag();
                }
                final Info info = getItem(position);

                // Colors are applied on every bind, not only at inflation, so recycled rows always
                // get the current primary color.
                viewHolder.title.setTextColor(HotelvipApp.getInstance().getPrimaryColor());
                viewHolder.title.setText(info.getTitle());

                viewHolder.callButton.setBackgroundColor(HotelvipApp.getInstance().getPrimaryColor());
                viewHolder.mapButton.setBackgroundColor(HotelvipApp.getInstance().getPrimaryColor());
                viewHolder.webButton.setBackgroundColor(HotelvipApp.getInstance().getPrimaryColor());


                // Visibility is set in both branches because a recycled row may have had this
                // button shown for an earlier item.
                if(info.getPhone() != null && !info.getPhone().isEmpty()){
                    viewHolder.callButton.setVisibility(View.VISIBLE);

                    viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Ask for the call permission first if it has not been granted yet
                            int permissionCheck = ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.CALL_PHONE);

                            // The context must be an InfoActivity here, or the cast throws. The
                            // result goes to that activity's permission callback with request code
                            // 1000. The dialer still opens, as it needs no permission.
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(
                                        (InfoActivity)context,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        1000);
                            }
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // NEW_TASK lets the dial intent start even if the stored context is
                            // not an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("tel:" + info.getPhone()));

                            context.startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.callButton.setVisibility(View.GONE);
                }

                if(info.getAddress() != null && !info.getAddress().isEmpty()){
                    viewHolder.mapButton.setVisibility(View.VISIBLE);
                    viewHolder.mapButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The address is URL-encoded into a geo query at 0,0, so the maps app
                            // searches the address text: "Calle Mayor 1" becomes
                            // "geo:0,0?q=Calle+Mayor+1". This intent starts from
                            // MainActivity.appContext, not the adapter's context, so that static
                            // field must be set by this time.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", URLEncoder.encode(info.getAddress() ))));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainActivity.appContext.startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.mapButton.setVisibility(View.GONE);
                }

                if(info.getWeb() != null && !info.getWeb().isEmpty()){
                    viewHolder.webButton.setVisibility(View.VISIBLE);
                    viewHolder.webButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The web string is parsed as it is, with no scheme added.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getWeb()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.webButton.setVisibility(View.GONE);
                }
                break;
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getType is expected to return: 0 for categories and 1 for
        // entries.
        return 2;
    }


    private static class CategoryViewHolder {
        TextView title;
    }
    /**
     * Caches the entry row's title and its three buttons with their labels, filled once at
     * inflation.
     */
    private static class InfoViewHolder {
        TextView title;
        View callButton;
        TextView callLabel;
        View mapButton;
        TextView mapLabel;
        View webButton;
        TextView webLabel;
    }
}
