/*
 * Shows the hotel on a MapView with nearby places and the hotel itself as markers, and fills each
 * place's info window on demand. onCreate hands the view to the map and waits. onMapReady
 * configures the map, installs the info window adapter and click listener, and starts
 * MarkerLoadTask, which fetches the place list off the main thread and adds a marker for each
 * place that has coordinates, plus a scaled hotel marker. The shared places list ties these steps
 * together: each place marker's tag is its index in that list, and the hotel marker's tag is -1.
 * Opening the window of a place whose details are not loaded starts a PlaceLoadTask, which fetches
 * the details, marks the place loaded and reopens the window.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.Place;
import es.norrevia.hotelvip.beans.Tourist;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * The hotel and primaryColor fields used throughout come from BaseActivity; the hotel supplies the
 * ids for both requests and the starting camera position.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * The MapView must receive the activity's lifecycle calls, so onCreate, onResume and onDestroy
     * pass them on.
     */
    private MapView mapView;
    /**
     * Stays null until onMapReady runs, so markers can only be drawn after that callback.
     */
    private GoogleMap googleMap;

    private ProgressBar progressBar;

    /**
     * Null before the first load and again while a reload runs; once filled, its indexes match the
     * place markers' tags.
     */
    private List<Place> places;

    private void setActionBarTitle() {
        getSupportActionBar().setTitle(getString(R.string.map_title));
    }

    public void showLoading() {
        mapView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that MarkerLoadTask can clear the map and add markers once its request
        // returns.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().a(true);
        this.googleMap.getUiSettings().d(true);
        this.googleMap.getUiSettings().b(true);
        this.googleMap.getUiSettings().c(true);
        this.googleMap.getUiSettings().e(true);
        // Zoom 12 is set first so the map is zoomed even without hotel coordinates; when
        // coordinates exist, the camera moves to the hotel at the same zoom.
        this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(12));
        if(hotel != null && hotel.getLatitude() != null && hotel.getLongitude() != null) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(hotel.getLatitude(), hotel.getLongitude()), 12));
        }
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // These fields persist across calls: infoView and imageView are reused while the same
            // place is opened again, and markerId records which place they were built for.
            ImageView imageView;
            View infoView;
            String markerId;

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and asks getInfoContents for the
                // body.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Place markers are tagged with their list index; the hotel marker has -1
                int index = (Integer) marker.getTag();
                // The hotel marker's tag of -1 skips to the final return null, so it shows the
                // default window with its title.
                if(index >= 0) {
                    Place place = places.get(index);
                    // A new view is inflated on the first call or when another place is opened,
                    // which gives an empty image view so that place's banner loads. Reopening the
                    // same place reuses the view and its loaded image.
                    if (infoView == null || !place.getId().equals(markerId)) {
                        infoView = getLayoutInflater().inflate(R.layout.map_info_window, null);
                        imageView = (ImageView) infoView.findViewById(R.id.imageiv);
                        markerId = place.getId();
                    }
                    ProgressBar px = (ProgressBar) infoView.findViewById(R.id.waitpb);
                    View mv = infoView.findViewById(R.id.mainv);
                    TextView tv = (TextView) infoView.findViewById(R.id.titletv);
                    Button btn = (Button) infoView.findViewById(R.id.showbtn);

                    // The colours are applied on every call, so both a reused view and a newly
                    // inflated one match the activity's primary colour.
                    px.getIndeterminateDrawable().setColorFilter(MapActivity.this.primaryColor, PorterDuff.Mode.SRC_IN);
                    tv.setTextColor(MapActivity.this.primaryColor);
                    btn.setBackgroundColor(MapActivity.this.primaryColor);

                    if (place.isLoaded()) {
                        px.setVisibility(View.GONE);
                        mv.setVisibility(View.VISIBLE);
                        tv.setText(place.getTitle());
                        // The banner loads only while the image view is empty; once Glide has set
                        // the image, later redraws skip the request.
                        if (imageView.getDrawable() == null && place.getBanner() != null) {
                            Glide.with(MapActivity.this).load(place.getBanner()).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Re-show the info window so it is redrawn with the loaded banner
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hiding and showing the window makes the map call
                                            // getInfoContents again, which returns the cached view
                                            // that now holds the image.
                                            if (imageView != null && marker != null && marker.isInfoWindowShown()) {
                                                marker.hideInfoWindow();
                                                marker.showInfoWindow();
                                            }
                                        }
                                    });

                                    // Returning false lets Glide go on and put the drawable into
                                    // imageView.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide; the window
                                    // stays without a banner.
                                    return false;
                                }
                            }).into(imageView);
                        }
                    } else {
                        // The spinner stays in place of the contents until fillPlace reopens the
                        // window with the loaded place.
                        mv.setVisibility(View.GONE);
                        px.setVisibility(View.VISIBLE);
                        // The arguments are place id, type and hotel hid, in the order
                        // requestPlace hands them to getInfoMarker.
                        new MapActivity.PlaceLoadTask(marker).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{place.getId(), place.getType(), hotel.getHid()});
                    }
                    // The same view object is returned on each call for this place, so a later
                    // redraw shows whatever state it has reached.
                    return infoView;
                }
                return null;
            }
        });

        this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Only place markers react; a click on the hotel marker, whose tag is -1, does
                // nothing.
                int index = (Integer)marker.getTag();
                if(index >= 0) {
                    Place place = places.get(index);
                    if (place != null) {
                        Intent intent;
                        // A place of type "tourist" opens the tourist screen with only its id;
                        // every other type passes the whole Place to PlaceDetailActivity.
                        switch (place.getType()) {
                            case "tourist":
                                intent = new Intent(MapActivity.this, TouristDetailActivity.class);
                                intent.putExtra("tourist", new Tourist(place.getId()));
                                break;
                            default:
                                intent = new Intent(MapActivity.this, PlaceDetailActivity.class);
                                intent.putExtra("place", place);
                                break;
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        hideLoading();
        this.loadMarkers();
    }

    /**
     * One task runs for each opening of a window whose place is not loaded. The marker's tag leads
     * back to the place in the places list.
     */
    public class PlaceLoadTask extends AsyncTask {

        private final HotelApiV5 hotelApi = new HotelApiV5();
        private Marker marker;

        public PlaceLoadTask(Marker marker) {
            super();
            this.marker = marker;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Place place = places.get((Integer) marker.getTag());
            // The place is marked not loaded while its request is in flight.
            place.setLoaded(false);
        }

        /**
         * Runs on a worker thread. It returns the response's "place" object, or null when the
         * result code is negative, the key is absent or any exception occurs.
         */
        protected JSONObject requestPlace(String... request) {
            JSONObject jsonObject = null;
            try {
                String json = hotelApi.getInfoMarker(request[0], request[1], request[2]);
                if(hotelApi.parseResultCode(json) >= 0) {
                    JSONObject response = new JSONObject(json);
                    if(response.has("place")) {
                        jsonObject = response.getJSONObject("place");
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return jsonObject;
        }

        protected void fillPlace(JSONObject jsonObject) {
            // The result is applied only while this marker's window is still open. If the window
            // was closed, the place stays not loaded, so the next opening sends another request.
            if(jsonObject != null && marker != null && marker.isInfoWindowShown()) {
                Place place = places.get((Integer) marker.getTag());
                // After the place is filled and marked loaded, hiding and showing the window makes
                // getInfoContents run again and take its loaded branch.
                place.fillFromMarkers(jsonObject);
                place.setLoaded(true);
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because executeOnExecutor receives the String[] built in
            // getInfoContents as its varargs array.
            return requestPlace((String[])objects);
        }

        @Override
        protected void onCancelled() {
            MapActivity.this.hideLoading();
        }

        @Override
        protected void onPostExecute(Object o) {
            fillPlace((JSONObject)o);
        }
    }

    /**
     * Called from onMapReady and from onRestart; each call clears the map and rebuilds all
     * markers.
     */
    public void loadMarkers() {
        new MapActivity.MarkerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public class MarkerLoadTask extends AsyncTask {

        private final HotelApiV2 hotelApi = new HotelApiV2();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The map and places are cleared before the request, so no old tag can index a list
            // that is being replaced.
            MapActivity.this.showLoading();
            if(MapActivity.this.googleMap != null) {
                MapActivity.this.googleMap.clear();
            }
            if(MapActivity.this.places != null) {
                MapActivity.this.places = null;
            }
        }

        protected ArrayList<Place> requestMarkers(Void... place) {
            try {
                // The request uses the hotel's id, hid and zoneid.
                String json = hotelApi.getMarkers(hotel.getId(), hotel.getHid(), hotel.getZoneid());
                if(json != null && !json.isEmpty()) {
                    // The first character and the last two are dropped before parsing. For a
                    // 12-character body, characters 1 to 9 are parsed.
                    JSONArray jsonArray = new JSONArray(json.substring(1, json.length() - 2));
                    ArrayList<Place> places = new ArrayList<Place>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Place place2 = new Place();
                        place2.fillFromMarkers(jsonArray.getJSONObject(i));
                        places.add(place2);
                    }
                    return places;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // Null covers both an empty or null body and any failure while parsing.
            return null;
        }

        protected void showMarkers(ArrayList<Place> objects) {
            if(objects != null) {
                // The map is cleared again just before drawing, so only this result's markers
                // remain.
                MapActivity.this.googleMap.clear();
                MapActivity.this.places = objects;
                int i = 0;
                for (Place place : objects) {
                    // A place without coordinates gets no marker, but it stays in the list.
                    if(place.getLatitude() != null && place.getLongitude() != null) {
                        Marker marker = MapActivity.this.googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(place.getLatitude(), place.getLongitude()))
                                        .icon(BitmapDescriptorFactory.fromResource(MapActivity.this.getResources().getIdentifier(place.getIcon(), "drawable", MapActivity.this.getPackageName())))
                                        .anchor(0.372f, 1.0f)
                                        .title(place.getTitle())
                        );
                        // The tag is the place's index in the list
                        marker.setTag(i);
                    }
                    // The counter advances for every place, so tags equal list positions even when
                    // some are skipped. For example, if the second place lacks coordinates, the
                    // third is still tagged 2.
                    i++;
                }
                // The hotel marker is added only when it has coordinates and icon data.
                if(MapActivity.this.hotel != null && MapActivity.this.hotel.getLatitude() != null && MapActivity.this.hotel.getLongitude() != null && MapActivity.this.hotel.getIcon_marker() != null) {
                    // The icon is a base64 data URI, drawn at one and a half times its size
                    byte[] decoded = Base64.decode(MapActivity.this.hotel.getIcon_marker().split("base64,")[1]);
                    // The bytes that follow "base64," in the URI are decoded into a bitmap.
                    Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    // Math.round returns a long, which is converted to an int. A 40×60 icon
                    // becomes 60×90; the false flag turns off filtering when scaling.
                    Bitmap newimage = Bitmap.createScaledBitmap(bmp, Long.valueOf(Math.round(bmp.getWidth() * 1.5)).intValue(), Long.valueOf(Math.round(bmp.getHeight() * 1.5)).intValue(), false);
                    // A tag of -1 makes the info window adapter and the click listener ignore this
                    // marker.
                    MapActivity.this.googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(MapActivity.this.hotel.getLatitude(), MapActivity.this.hotel.getLongitude()))
                                            .icon(BitmapDescriptorFactory.fromBitmap(newimage))
                                            .anchor(0.372f, 1.0f)
                                            .title(MapActivity.this.hotel.getName())
                    ).setTag(-1);
                }
            }
            // Loading is hidden even when the result is null, so the map appears without place
            // markers.
            MapActivity.this.hideLoading();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because loadMarkers passes a Void[0] array.
            return MarkerLoadTask.this.requestMarkers((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            MapActivity.this.hideLoading();
        }

        @Override
        protected void onPostExecute(Object o) {
            MarkerLoadTask.this.showMarkers((ArrayList<Place>) o);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_map);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mapView = (MapView) findViewById(R.id.mapv);
        // The MapView must receive onCreate before getMapAsync; the map later calls onMapReady on
        // this activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        // The spinner shows until onMapReady hides it.
        this.showLoading();
        setActionBarTitle();
        // Without a hotel or its hid there is nothing to load, so the screen closes.
        if(hotel == null || hotel.getHid() == null) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // The MapView is told before the superclass tears down the activity.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen, for example from a detail screen, reloads all markers; place
        // details loaded before are dropped with the old list.
        this.loadMarkers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
