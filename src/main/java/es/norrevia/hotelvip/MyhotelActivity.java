/*
 * Lists the hotel's "my hotel" entries fetched from the API and opens either room service or a
 * detail screen for a tapped entry. onCreate builds the adapter and list, closes the screen when
 * no hotel or hid is set, and otherwise calls setupActionBar. setupActionBar sets the title and
 * starts MyhotelLoadTask. The task shows the spinner, fetches and filters the entries off the main
 * thread, then fills the adapter or shows an error.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import es.norrevia.hotelvip.adapter.HotelAdapter2;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Myhotel;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class MyhotelActivity extends BaseActivity {

    private ListView listView;
    private HotelAdapter2 adapter;

    private ProgressBar progressBar;

    /**
     * Starts as the empty list given to the adapter; the task then sets it to null and later to
     * the fetched list.
     */
    private ArrayList<Myhotel> myhotels = new ArrayList<Myhotel>();

    private void setupActionBar() {
        getSupportActionBar().setTitle(getString(R.string.myhotel_title));
        // The load starts here, which onCreate reaches only after the hotel check passes.
        loadMyhotels();
    }

    public void showLoading() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public void loadMyhotels() {
        new MyhotelActivity.MyhotelLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public class MyhotelLoadTask extends AsyncTask {

        private final HotelApiV2 hotelApi = new HotelApiV2();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyhotelActivity.this.showLoading();
            myhotels = null;
            // The adapter is emptied before the request, so old entries do not show beside new
            // ones.
            adapter.clear();
        }

        protected ArrayList<Myhotel> requestMyhotels(Void... place) {
            try {
                // The request is keyed by the hotel's hid.
                String json = hotelApi.getMyhotel(hotel.getHid());
                if(json != null && !json.isEmpty()) {
                    // As with the map markers, the first character and the last two are dropped
                    // before parsing.
                    JSONArray jsonArray = new JSONArray(json.substring(1, json.length() - 2));
                    ArrayList<Myhotel> myhotels = new ArrayList<Myhotel>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Myhotel myhotel = new Myhotel(jsonArray.getJSONObject(i));
                        // Room service entries are only listed when the hotel offers it
                        if(!myhotel.getIsroomservice() || hotel.isFunc_roomservice()) {
                            // For example, of three entries where one is room service and
                            // func_roomservice is false, two are added.
                            myhotels.add(myhotel);
                        }
                    }
                    return myhotels;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // Null covers an empty or null body and any failure while parsing, and leads to the
            // error branch of showMyhotels.
            return null;
        }

        protected void showMyhotels(ArrayList<Myhotel> objects) {
            // On a null result the progress bar is hidden and the error is shown.
            if(objects != null) {
                myhotels = objects;
                // The adapter receives the new entries, then is told to redraw.
                adapter.addAll(myhotels);
                adapter.notifyDataSetChanged();
                MyhotelActivity.this.hideLoading();
            } else {
                MyhotelActivity.this.hideLoading();
                showError(getString(R.string.myhotel_title));
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return MyhotelActivity.MyhotelLoadTask.this.requestMyhotels((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            MyhotelActivity.this.hideLoading();
        }

        @Override
        protected void onPostExecute(Object o) {
            MyhotelActivity.MyhotelLoadTask.this.showMyhotels((ArrayList<Myhotel>) o);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myhotel);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new HotelAdapter2(this, myhotels);
        listView = (ListView) findViewById(R.id.myhotellist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The list has no header, so the click position indexes the adapter directly.
                Myhotel myhotel = (Myhotel) adapter.getItem(position);
                // Room service opens its own screen with no extras; any other entry passes its
                // JSON to the detail screen under "MYHOTEL".
                if(myhotel.getIsroomservice()) {
                    Intent intent = new Intent(MyhotelActivity.this, RoomServiceActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MyhotelActivity.this, MyhotelDetailActivity.class);
                    intent.putExtra("MYHOTEL", myhotel.getJson());
                    startActivity(intent);
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        this.showLoading();
        // The return skips setupActionBar, so no request is made without a hid.
        if(hotel == null || hotel.getHid() == null) {
            finish();
            return;
        }
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
