/*
 * Lets the user find a hotel, either near the device's location or by picking a suggestion offered
 * while typing, and then opens the chosen hotel. On each location client connection, the activity
 * reads the last known location and runs a HotelSearchTask; it asks for fine location permission
 * first if that is needed. Typing three or more characters starts a SuggestionTask. Tapping a
 * suggestion runs a HotelSearchTask for that suggestion's type and id. Each search task records
 * itself as the latest when it starts, and only the latest may fill its list, so slower
 * overlapping responses are dropped. Tapping a hotel runs HotelDetailTask, which stores the
 * fetched hotel in the app singleton, starts MainActivity and finishes this screen.
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import es.norrevia.hotelvip.adapter.HotelAdapter;
import es.norrevia.hotelvip.adapter.HotelSearchAdapter;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.hotelvip.beans.HotelSearch;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity receives the location client's connection callbacks itself, so the connect call in
 * onStart is what triggers the first nearby search.
 */
public class SearchHotelActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    View mainView;
    EditText searchField;
    ListView hotelList, suggestionList;
    /**
     * Current text of the search field. It starts from the QUERY extra and is replaced on every
     * edit before searchSuggestions reads it.
     */
    String query;
    protected GoogleApiClient apiClient;
    /**
     * Last known location, read on connection or after the permission result. It stays null when
     * permission is missing or no fix exists, and searches then send null coordinates.
     */
    protected Location lastLocation;
    /**
     * Only this request code is handled in onRequestPermissionsResult; results for any other code
     * are ignored.
     */
    private final int permissionRequestCode = 1234;
    /**
     * Search parsed from the SEARCH extra. It is null when that extra is absent or cannot be
     * parsed, and searchNearby then sends an empty type and id.
     */
    HotelSearch hotelSearch;
    private ArrayList<Hotel> hotels = new ArrayList<>();
    private HotelAdapter hotelAdapter = null;
    private HotelSearchAdapter suggestionAdapter = null;
    /**
     * Set in each task's onPreExecute on the main thread. A finished task whose reference no
     * longer matches has its result discarded.
     */
    private HotelSearchTask latestSearch = null;
    private SuggestionTask latestSuggestion = null;

    /**
     * Hotel search.
     */
    public class HotelSearchTask extends AsyncTask<Object, Void, ArrayList<Hotel>> {
        private final HotelApiV5 webService = new HotelApiV5();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onSearchStart();
            // The task claims latestSearch before its background work starts, so any earlier
            // search still running fails the check in showHotels.
            latestSearch = this;
            hotels = null;
            // The visible list is emptied as soon as a search starts, so old results are not shown
            // while the new request is pending.
            hotelAdapter.clear();
        }

        @Override
        protected ArrayList<Hotel> doInBackground(Object... params) {
            // Parameters by position are the type string, the id string, then latitude and
            // longitude as Double or null. The result is null for a negative result code, a
            // response without a hotels key, or a failure before the list is created. An exception
            // partway through the array returns the hotels parsed so far.
            ArrayList<Hotel> hotels = null;

            try {
                Double longitude = null, latitude = null;
                if (params[2] != null)
                    latitude = (Double) params[2];
                if (params[3] != null)
                    longitude = (Double) params[3];

                String result = webService.getHotelsSearch((String) params[0], (String) params[1], latitude, longitude);
                int res = webService.parseResultCode(result);
                if (res >= 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("hotels")) {
                        hotels = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("hotels");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonHotel = jsonArray.getJSONObject(i);
                            hotels.add(new Hotel(jsonHotel));
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return hotels;
        }

        @Override
        protected void onCancelled() {
            onSearchEnd();
        }

        @Override
        protected void onPostExecute(ArrayList<Hotel> hotels) {
            showHotels(hotels);
        }

        protected void showHotels(ArrayList<Hotel> hotels){
            // A null result, or one from a task that is no longer the latest, leaves the list as
            // it was cleared. For example, if a suggestion tap starts a second search while the
            // first is pending, only the second one fills the list.
            if(hotels != null && latestSearch == this){
                SearchHotelActivity.this.hotels = hotels;
                hotelAdapter.addAll(SearchHotelActivity.this.hotels);
            }
            onSearchEnd();
        }
    }

    /**
     * Uses the stored location if there is one and the search from the launching intent if there
     * is one. With neither, the request has an empty type and id and null coordinates.
     */
    private void searchNearby(){
        Double longitude = null, latitude = null;
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        if(hotelSearch!=null)
            new HotelSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotelSearch.getType(), hotelSearch.getId(), latitude, longitude);
        else
            new HotelSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", latitude, longitude);
    }

    private void applyTitle(){
        getSupportActionBar().setTitle(getString(R.string.findhotel_title));
    }

    private void onSearchStart(){

    }

    private void onSearchEnd(){

    }

    private void showSuggestions(){
        suggestionList.setVisibility(View.VISIBLE);
    }

    private void hideSuggestions(){
        suggestionList.setVisibility(View.GONE);
    }

    /**
     * Search suggestions for the typed query.
     */
    public class SuggestionTask extends AsyncTask<String, Void, ArrayList<HotelSearch>> {
        private final HotelApiV5 webService = new HotelApiV5();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks this task as the latest and hides the previous suggestions before the query is
            // sent.
            latestSuggestion = this;
            hideSuggestions();
            suggestionAdapter.clear();
        }

        @Override
        protected ArrayList<HotelSearch> doInBackground(String... params) {
            // Returns null for a negative result code, a response without hotelsearchs, or a
            // failure before the list is created. An exception inside the loop returns the entries
            // parsed so far.
            ArrayList<HotelSearch> hotels = null;

            try {
                String result = webService.queryFindHotel(params[0]);
                int res = webService.parseResultCode(result);
                if (res >= 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("hotelsearchs")) {
                        hotels = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("hotelsearchs");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonHotelSearch = jsonArray.getJSONObject(i);
                            hotels.add(new HotelSearch(jsonHotelSearch));
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return hotels;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(ArrayList<HotelSearch> hotels) {
            showSuggestions(hotels);
        }

        protected void showSuggestions(ArrayList<HotelSearch> hotels){
            if(hotels != null && latestSuggestion == this){
                // Cleared again because several tasks on the thread pool can overlap. Only the
                // most recently started task fills the list; older responses are ignored.
                SearchHotelActivity.this.suggestionAdapter.clear();
                SearchHotelActivity.this.suggestionAdapter.addAll(hotels);
                SearchHotelActivity.this.showSuggestions();
            }
        }
    }

    /**
     * Hotel detail.
     */
    public class HotelDetailTask extends AsyncTask<Long, Void, Hotel> {
        private final HotelApiV5 webService = new HotelApiV5();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Hotel doInBackground(Long... params) {
            // Returns the hotel under the response's hotel key, or null on a negative code, a
            // missing key or any exception.
            try {
                Long hotelId = params[0];
                String result = webService.getHotelInformation(hotelId);
                int res = webService.parseResultCode(result);
                if (res >= 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("hotel")) {
                        JSONObject jsonHotel = jsonObject.getJSONObject("hotel");
                        return new Hotel(jsonHotel);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Hotel hotel) {
            openHotel(hotel);
        }

        protected void openHotel(Hotel hotel){
            // A failed lookup leaves the user on the search screen with nothing opened.
            if (hotel == null)
                return;
            HotelvipApp.getInstance().saveHotel(hotel);
            // The intent carries no extras, so the chosen hotel is passed on by saving it in the
            // app singleton first.
            Intent intent = new Intent(SearchHotelActivity.this, MainActivity.class);
            startActivity(intent);
            SearchHotelActivity.this.finish();
        }
    }

    /**
     * Retries the nearby hotel search.
     */
    public void retrySearch(){
        onSearchStart();
        Double longitude = null, latitude = null;
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        // Always sends an empty type and id, even when the screen was opened with a search, so a
        // retry searches by location only.
        new HotelSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", latitude, longitude);
    }

    @Override
    public void showError(String details){
        // Offers Retry, which reruns the location-only search, and Cancel, which closes the
        // screen. The listeners are given in the same order as the labels.
        showDialog(details, getString(R.string.general_error_general_text), new ArrayList<String>(){{
            add(getString(R.string.general_retry));
            add(getString(R.string.general_cancel));
        }}, new ArrayList<DialogInterface.OnClickListener>(){{
            add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    retrySearch();
                }
            });
            add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SearchHotelActivity.this.finish();
                }
            });
        }});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // QUERY fills the search field; SEARCH holds a HotelSearch encoded as JSON.
        query = getIntent().getStringExtra("QUERY");
        try{
            // If SEARCH is missing or its JSON cannot be parsed, the exception is caught and
            // hotelSearch stays null.
            hotelSearch = new HotelSearch(new JSONObject(getIntent().getStringExtra("SEARCH")));
        }catch(Exception e){
            e.printStackTrace();
        }
        setContentView(R.layout.activity_searchhotel);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This has to run before onStart, which calls connect on the client.
        buildApiClient();

        // Both adapters exist before any task can start, because the tasks' onPreExecute clears
        // them.
        hotelAdapter = new HotelAdapter(SearchHotelActivity.this, hotels);
        suggestionAdapter = new HotelSearchAdapter(SearchHotelActivity.this, new ArrayList<HotelSearch>());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainView = findViewById(R.id.mainv);
        searchField = (EditText) findViewById(R.id.findhotelet);
        // The text is set before the watcher is attached, so the initial query does not request
        // suggestions.
        searchField.setText(query);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Every edit refreshes query and may start a suggestion request; searchSuggestions
                // ignores short text.
                query = s.toString();
                searchSuggestions();
            }
        });
        hotelList = (ListView) findViewById(R.id.hotellist);
        hotelList.setAdapter(hotelAdapter);
        hotelList.setVisibility(View.VISIBLE);

        suggestionList = (ListView) findViewById(R.id.searcassistant);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setVisibility(View.GONE);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                try{
                    HotelSearch hotelSearch = (HotelSearch)(suggestionAdapter.getItem(pos));
                    Double longitude = null, latitude = null;
                    // Both fine and coarse location must be granted and the client connected.
                    // Otherwise the search runs without coordinates.
                    if(apiClient.isConnected()
                            && ActivityCompat.checkSelfPermission(SearchHotelActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(SearchHotelActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location locationManager = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                        if (locationManager != null) {
                            latitude = locationManager.getLatitude();
                            longitude = locationManager.getLongitude();
                        }
                    }
                    // Searches for the tapped suggestion's type and id, then hides the suggestion
                    // list so the results show.
                    new HotelSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotelSearch.getType(), hotelSearch.getId(), latitude, longitude);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    hideSuggestions();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        hotelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                try{
                    Hotel hotel = (Hotel)(hotelAdapter.getItem(pos));
                    // Fetches full details by id; the hotel opens only if that fetch returns one.
                    new HotelDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotel.getId());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        applyTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // After going back, the call still reaches the superclass handler, since the
                // switch only adds behaviour.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void searchSuggestions(){
        // Needs at least three characters: "ma" sends nothing, while "mad" sends a request. Each
        // qualifying edit starts a new task, and only the newest task's response is shown.
        if(query != null && query.length() >=3)
            new SuggestionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Even when the first result is a grant, fine location is checked again. If it
                    // is still missing, the permission is requested again and no search runs yet.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                permissionRequestCode);
                        return;
                    }
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }

                // Reached on denial too, including a cancelled request with empty arrays, so the
                // search then runs with null coordinates.
                searchNearby();
                return;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs on every connection, and onStart connects every time, so each return to this screen
        // repeats the nearby search. Without fine location, the search waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //is happening the first time or usuario rejected permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionRequestCode);

            return;
        }
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        searchNearby();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away; the next onConnected repeats the location read and the search.
        apiClient.connect();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only a connected client is disconnected; onStart connects it again.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }

    }
}
