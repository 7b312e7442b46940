/*
 * Shows the information entries for the current hotel's zone in a list. onCreate wires the
 * adapter, tints the spinner and loads the top image, then refreshScreen starts LoadInfosTask.
 * That task clears the list on the main thread, then fetches and parses the response in the
 * background. On the main thread again, it adds the rows to the adapter and shows the list. Each
 * category key in the response becomes a header row followed by the entries of that category.
 */
package es.norrevia.hotelvip;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.adapter.InfoAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Info;
import es.norrevia.hotelvip.beans.InfoCategory;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity {

    InfoAdapter adapter;

    private ListView listView;
    private ProgressBar progressBar;

    ArrayList<Info> infos = new ArrayList<>();

    private void loadInfos(){

        LoadInfosTask loadInfosTask = new LoadInfosTask();
        loadInfosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * notifyDataSetChanged runs before the asynchronous load finishes. The loaded rows reach the
     * list later through adapter.addAll in onInfosLoaded.
     */
    private void refreshScreen(){

        loadInfos();

        getSupportActionBar().setTitle(getString(R.string.information_title));
        ((TextView)findViewById(R.id.toptv)).setText(getText(R.string.information_top_text));

        adapter.notifyDataSetChanged();

    }

    public class LoadInfosTask extends AsyncTask<Void,Void,ArrayList<Info>> {

        private final HotelApiV2 infoApi = new HotelApiV2();

        /**
         * Clearing both the field and the adapter before fetching keeps stale rows from a previous
         * load out of the list.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();

            infos.clear();
            adapter.clear();
        }

        @Override
        protected ArrayList<Info> doInBackground(Void... params) {
            return fetchInfosInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Info> result) {
            onInfosLoaded(result);
        }

        /**
         * Restores the list so that a cancelled load does not leave the spinner showing.
         */
        @Override
        protected void onCancelled() {
            showList();
        }

        /**
         * Returns null for an empty response or any exception, including a null hotel, which
         * throws inside the try. A null result leaves the list empty.
         */
        protected ArrayList<Info> fetchInfosInBackground(Void... params) {

            ArrayList<Info> ret = null;

            try {

                String result = infoApi.getInterestings(hotel.getZoneid());

                if (result != null && !result.isEmpty()){

                    // Strip the characters wrapped around the JSON object in the response
                    JSONObject infoJSONObject = new JSONObject(result.substring(1, result.length() - 2));

                    if (infoJSONObject != null){

                        ret = new ArrayList<>();

                        Iterator<String> categorykeys = infoJSONObject.keys();

                        while (categorykeys.hasNext()){

                            String key = categorykeys.next();
                            JSONArray categoryJSONArray = infoJSONObject.getJSONArray(key);

                            InfoCategory category = new InfoCategory(key, categoryJSONArray);

                            // A header row Info(key, 0) comes before the category's entries. For
                            // example, {"A":[x,y],"B":[z]} becomes A-header, x, y, B-header, z, in
                            // the order keys() yields.
                            ret.add(new Info(key, 0));
                            ret.addAll(category.getInfos());

                        }

                    }

                }

            } catch (Exception e){
                e.printStackTrace();
            }

            return ret;

        }

        /**
         * Runs on the main thread. On a null result it still hides the spinner and shows the list,
         * which then stays empty.
         */
        protected void onInfosLoaded(ArrayList<Info> result) {

            if (result != null) {
                infos = result;
                adapter.addAll(infos);
            }

            showList();

        }


    }

    public void showLoading(){
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showList(){
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new InfoAdapter(this, infos);

        listView = (ListView) findViewById(R.id.polllist);
        listView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        ImageView toptv = (ImageView) findViewById(R.id.topiv);
        toptv.setImageDrawable(null);
        // The value from getThemeColor is passed to Glide as a resource to load into the top
        // image.
        Glide.with(HotelvipApp.getAppContext()).load(Integer.valueOf(getThemeColor())).into(toptv);

        showLoading();
        refreshScreen();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handles the home button, then still returns the superclass result.
        if (id == android.R.id.home) onBackPressed();

        return super.onOptionsItemSelected(item);

    }

}
