/*
 * Lists tourist places of the hotel's zone in three selectable categories. onStart connects a
 * Google API client for location. When it is connected and permitted, the activity reads the last
 * known location; after a connection failure or a permission answer it can go on without one.
 * loadTourists then runs a chain of LoadCategoryTask instances, each fetching one category id and
 * starting the next, until ids 0 to 3 are stored in toursByCategory. Only after the last task does
 * the list show the selected category; the buttons switch categories by their tag, and tapping an
 * item opens TouristDetailActivity with that Tourist as an extra.
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import es.norrevia.hotelvip.adapter.TouristAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Tourist;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TouristListActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Last known device location, or null. Each LoadCategoryTask reads it when its fetch runs.
     */
    protected Location lastLocation;
    /**
     * Selected category id, matching the button tags 0 to 2, and the key used to read
     * toursByCategory.
     */
    int category = 0;
    /**
     * Matched in onRequestPermissionsResult; the literal 1234 used there for the re-request is the
     * same value.
     */
    private final int permissionRequestCode = 1234;
    private ListView touristList;
    private TouristAdapter adapter;
    protected GoogleApiClient apiClient;
    private ProgressBar loadingBar;
    /**
     * Filled by the task chain with one entry per id 0 to 3. An entry is null when its fetch
     * failed or got an empty response.
     */
    private Map<Integer, ArrayList<Tourist>> toursByCategory = new HashMap<>();

    /**
     * Tags 0, 1 and 2 are what onChangeCategory reads back as the category id, so they must match
     * the keys the task chain stores.
     */
    private void setupCategoryButtons() {
        getSupportActionBar().setTitle(getString(R.string.tourist_title));

        Button b = (Button)findViewById(R.id.btn0);
        b.setText(getText(R.string.tourist_category_see));
        b.setTag(0);

        b = (Button)findViewById(R.id.btn1);
        b.setText(getText(R.string.tourist_category_museums));
        b.setTag(1);

        b = (Button)findViewById(R.id.btn2);
        b.setText(getText(R.string.tourist_category_curiosity));
        b.setTag(2);
    }

    /**
     * Only builds the client; onStart connects it and onStop disconnects it.
     */
    protected synchronized void connectApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; a successful reconnect runs onConnected again, which repeats the
        // location read and the full load.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // connection failed
        loadTourists();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without the permission, loading waits for onRequestPermissionsResult, which starts it
        // after the user answers.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        } else {
            // Can be null, for example with no recent fix; the fetch then sends no coordinates.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            loadTourists();
        }
    }

    public void showLoading(){
        touristList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void showList(){
        loadingBar.setVisibility(View.GONE);
        touristList.setVisibility(View.VISIBLE);
    }

    public void loadTourists() {
        // Starts the chain at id 0; onCategoryLoaded starts each next id, so the categories load
        // one after another rather than in parallel.
        new LoadCategoryTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Replaces the adapter contents with the stored list for the current category; a missing or
     * null entry leaves the list empty.
     */
    public void refreshList(){
        adapter.clear();
        if(adapter != null && toursByCategory.get(category) != null) {
            adapter.addAll(toursByCategory.get(category));
        }
    }

    /**
     * Takes the category from the tapped view's tag, highlights the button whose tag matches, and
     * shows that category's stored list without a new fetch.
     */
    public void onChangeCategory(View v) {
        category = (Integer)v.getTag();

        Button b = (Button)findViewById(R.id.btn0);
        // The cast unboxes the tag to int, so == compares numbers against category.
        b.setBackgroundColor(((Integer)b.getTag() == category ? ContextCompat.getColor(this, R.color.darkgraytext) : ContextCompat.getColor(this, R.color.black)));
        b = (Button)findViewById(R.id.btn1);
        b.setBackgroundColor(((Integer)b.getTag() == category ? ContextCompat.getColor(this, R.color.darkgraytext) : ContextCompat.getColor(this, R.color.black)));
        b = (Button)findViewById(R.id.btn2);
        b.setBackgroundColor(((Integer)b.getTag() == category ? ContextCompat.getColor(this, R.color.darkgraytext) : ContextCompat.getColor(this, R.color.black)));

        // show category
        refreshList();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourist);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connectApiClient();

        adapter = new TouristAdapter(this, new ArrayList<Tourist>());

        touristList = (ListView)findViewById(R.id.touristlist);
        touristList.setAdapter(adapter);
        // Passes the Tourist object itself; the detail screen reads it back with
        // getSerializableExtra.
        touristList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                try {
                    Tourist touristSelected = adapter.getItem(position);

                    Intent detailActivity = new Intent(TouristListActivity.this, TouristDetailActivity.class);
                    detailActivity.putExtra("tourist", touristSelected);
                    startActivity(detailActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        loadingBar = (ProgressBar)findViewById(R.id.waitpb);
        loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);

        // The spinner stays until the task for the last category finishes.
        showLoading();

        setupCategoryButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A case label needs a compile-time constant, and this final field, initialised with a
            // literal, is one.
            case permissionRequestCode: {
                // If granted, it reads the location and loads. If denied, or if the results are
                // empty, it skips straight to loading without a location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
                        return;
                    } else {
                        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    }
                }

                loadTourists();
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    public class LoadCategoryTask extends AsyncTask {
        private Integer categoryId;

        private final HotelApiV2 api = new HotelApiV2();
        public LoadCategoryTask(Integer categoryId) {
            this.categoryId = categoryId;
        }

        /**
         * Maps the id to the API's category name; ids outside 0 to 3 leave it null, so the result
         * is null. It sends the zone id plus coordinates, or nulls when no location is known, and
         * builds one Tourist per array element. An empty array gives an empty list, while an empty
         * response or any exception gives null.
         */
        protected ArrayList<Tourist> fetchCategory(Void... params) {
            ArrayList<Tourist> touristsResponse = null;
            try {
                String categoryName = null;

                switch (categoryId){
                    case 0:
                        categoryName = "places";
                        break;
                    case 1:
                        categoryName = "museums";
                        break;
                    case 2:
                        categoryName = "curiosidades";
                        break;
                    case 3:
                        categoryName = "alrededores";
                        break;
                }

                if(categoryName != null) {
                    Location location = lastLocation;

                    Double lat = null;
                    Double lng = null;

                    if (location != null) {
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                    }

                    String response = api.getTourist(categoryName, hotel.getZoneid(), lat, lng);

                    if (response != null && !response.isEmpty()) {
                        // the JSON is wrapped: drop the first character and the last two
                        JSONArray array = new JSONArray(response.substring(1, response.length() - 2));
                        touristsResponse = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            touristsResponse.add(new Tourist(array.getJSONObject(i)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return touristsResponse;
        }

        /**
         * Stores the list even when it is null, then starts the next id. From id 0 that makes four
         * fetches, and only the task for id 3 refreshes and reveals the list, so the spinner stays
         * up until all four finish.
         */
        protected void onCategoryLoaded(ArrayList<Tourist> list) {
            toursByCategory.put(categoryId, list);

            if(categoryId < 3){
                new LoadCategoryTask(categoryId + 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                refreshList();
                showList();
            }
        }

        /**
         * Every task in the chain shows the spinner and clears the adapter, so the list stays
         * hidden and empty for the whole chain.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            adapter.clear();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCategory((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            // Runs only on cancellation and reveals whatever the list currently holds.
            showList();
        }

        @Override
        protected void onPostExecute(Object o) {
            onCategoryLoaded((ArrayList<Tourist>) o);
        }
    }
}
