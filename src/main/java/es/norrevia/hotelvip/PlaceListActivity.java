/*
 * Lists the places of one category near the hotel or the device. onCreate sets up the list, builds
 * a Google Play services client and shows the progress bar; onStart connects it, and onConnected
 * either asks for fine location permission or reads the last known location and calls loadPlaces.
 * The permission answer and a connection failure also end in loadPlaces, so the fetch runs with or
 * without a location. LoadPlacesTask fetches and parses the list on a worker thread and swaps it
 * into the adapter, and tapping a row opens PlaceDetailActivity with that place and the category.
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import es.norrevia.hotelvip.adapter.PlaceAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Place;
import es.norrevia.hotelvip.beans.PlaceCategory;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class PlaceListActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    PlaceCategory category;
    private PlaceAdapter adapter;
    /**
     * Starts with three built-in entries, hidden behind the progress bar from onCreate on;
     * LoadPlacesTask sets the field to null and then replaces it with the fetched list.
     */
    private ArrayList<Place> places = new ArrayList<Place>() {{
        add(new Place("1", "Bodega de los Secretos", "Restaurante", "photo_bodega_secretos_1", "logo_bodega_secretos"));
        add(new Place("2", "LAVACA", "Asador", "photo_lavaca_1", "logo_lavaca"));
        add(new Place("3", "Taberna Los Angeles", "Bar de tapas", "photo_tabernalosangeles_1", "logo_tabernalosangeles"));
    }};
    private ListView listView;
    private ProgressBar progressBar;

    private void updateTitle() {
        // category must be non-null; onCreate reads it from the intent before calling this.
        getSupportActionBar().setTitle(category.getText());
    }

    protected GoogleApiClient apiClient;
    protected Location lastLocation;
    /**
     * A compile-time constant, so it can serve as the case label in onRequestPermissionsResult
     * that matches the request made in onConnected.
     */
    private final int locationRequestCode = 1234;

    /**
     * The activity itself receives both the connection and failure callbacks; the client is built
     * in onCreate and connected in onStart.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
    }

    // Connected to location services
    @Override
    public void onConnected(Bundle connectionHint) {
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // If no permission then request permissions so will check onRequestPermissionsResult
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Loading then waits for onRequestPermissionsResult, which calls loadPlaces once the
            // user answers.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    locationRequestCode);
        } else {
            // The last known location may be null; fetchPlaces then sends no coordinates.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            loadPlaces();
        }
    }

    // Connection suspended, reconnect
    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected again, which reads the location and loads the list
        // once more.
        apiClient.connect();
    }

    // Connection failed
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
        // Without the location service the list is still fetched, with no coordinates.
        loadPlaces();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a connected client is disconnected; onStart reconnects it when the activity
        // returns.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placelist);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        buildApiClient();

        adapter = new PlaceAdapter(this, places);
        listView = (ListView) findViewById(R.id.placelist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position indexes places, which holds the list the adapter was last
                    // filled from; the extras use the keys PlaceDetailActivity reads.
                    Place place = places.get(position);
                    Intent intent = new Intent(PlaceListActivity.this, PlaceDetailActivity.class);
                    intent.putExtra("place", place);
                    intent.putExtra("category", category);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        // Tints the spinner white; SRC_IN keeps the drawable's shape and replaces its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        showLoading();

        Intent intent = getIntent();
        // Read before updateTitle, which dereferences it.
        category = (PlaceCategory) intent.getSerializableExtra("category");
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case locationRequestCode: {
                // On a grant the permission is checked again before the location is read; on a
                // denial or an empty result the list is still loaded, without coordinates.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // Asks again only if the re-check disagrees with the grant, returning
                        // without loading so the next answer drives loadPlaces.
                        android.support.v4.app.ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                locationRequestCode);
                        return;
                    } else {
                        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    }
                }
                loadPlaces();
            }
        }
    }

    public class LoadPlacesTask extends AsyncTask<Void, Void, ArrayList<Place>> {

        private final HotelApiV2 api;

        public LoadPlacesTask() {
            api = new HotelApiV2();
        }

        /**
         * Runs on the UI thread before the fetch: hides the list and empties both the field and
         * the adapter so no stale rows remain.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            places = null;
            adapter.clear();
        }

        protected ArrayList<Place> fetchPlaces(Void... params) {
            try {
                // Both coordinates stay null when there is no location and are passed to the API
                // as such.
                Double latitude = null, longitude = null;

                if (lastLocation != null) {
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }

                // The category id string is parsed as a long, so "5" becomes 5L; a non-numeric id
                // throws and the catch returns null. hotel is inherited from the base activity.
                String response = api.getAround(Long.valueOf(category.getId()), hotel.getId(), hotel.getZoneid(), latitude, longitude);
                if (response != null && !response.isEmpty()) {
                    // The response loses one leading and two trailing characters before parsing as
                    // an array, and each element then becomes a Place in order.
                    JSONArray json = new JSONArray(response.substring(1, response.length() - 2));
                    ArrayList<Place> places = new ArrayList<Place>();

                    for (int i = 0; i < json.length(); i++) {
                        Place place = new Place(json.getJSONObject(i));
                        places.add(place);
                    }
                    return places;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPlacesLoaded(ArrayList<Place> result) {
            // On a null result the list is shown empty and places stays null.
            if (result != null) {
                places = result;
                adapter.clear();
                adapter.addAll(places);
            }
            showList();
        }

        @Override
        protected ArrayList<Place> doInBackground(Void... params) {
            return fetchPlaces(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Place> places) {
            onPlacesLoaded(places);
        }

        @Override
        protected void onCancelled() {
            showList();
        }
    }

    public void loadPlaces() {
        // Runs on the thread pool rather than the default serial executor, so it is not queued
        // behind other AsyncTasks.
        new LoadPlacesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showLoading() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showList() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}
