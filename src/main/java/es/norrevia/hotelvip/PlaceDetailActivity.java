/*
 * Shows one place passed in by intent: an auto-advancing image pager, text details, action buttons
 * and a map marker. onCreate wires the views, shows the progress bar and starts LoadPlaceTask.
 * That task parses the place's JSON on a worker thread, then fills the same Place object on the UI
 * thread before showPlace renders it. The image adapter and the map both read the shared place
 * field, and updateMap runs from both showPlace and onMapReady, so the marker appears whichever
 * finishes first. A Handler-posted runnable cycles the pager and is started or stopped from
 * onResume, onPause and showPlace, while MapView lifecycle calls are forwarded.
 */
package es.norrevia.hotelvip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Place;
import es.norrevia.hotelvip.beans.PlaceCategory;
import es.norrevia.hotelvip.components.ClickableViewPager;
import es.norrevia.senatorbanus.R;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PlaceDetailActivity extends BaseActivity implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap map;
    private PlaceImagesAdapter adapter;
    private TabLayout tabLayout;
    PlaceCategory category;
    private Place place;
    private ClickableViewPager imagesPager;
    private ScrollView scrollView;
    private View mainView;
    private ProgressBar progressBar;
    private View callButton, webButton;
    private View goButton;
    private TextView callButtonText, webButtonText;
    private TextView goButtonText;
    /**
     * Index of the page the pager is on; both the slide runnable and the page-scroll listener set
     * it, so automatic sliding resumes from whatever page the user swiped to.
     */
    private int currentPage;
    private Handler handler;
    /**
     * Milliseconds between automatic page changes, used for every post of slideRunnable.
     */
    private int slideDelay = 5000;

    /**
     * Advances the pager one page and re-posts itself on the handler, forming a chain that repeats
     * every slideDelay until removeCallbacks stops it.
     */
    Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                // The page counter wraps to 0 once it reaches the last index of the image count
                // taken from the adapter.
                if (currentPage >= adapter.getCount() - 1) {
                    // For example, with three images page 2 wraps to 0; with no images getCount()
                    // - 1 is -1, so the counter is reset to 0 on every run.
                    currentPage = 0;
                } else {
                    currentPage++;
                }
                imagesPager.setCurrentItem(currentPage, true);

                // Re-posting from inside run keeps the slideshow going; the chain ends only when a
                // caller removes slideRunnable from the handler.
                handler.postDelayed(this, slideDelay);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placedetail);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created on the main thread, so slideRunnable runs on the UI thread where it may touch
        // the pager.
        handler = new Handler();

        mainView = findViewById(R.id.mainv);

        // Setup buttons
        callButton = findViewById(R.id.callbtn);
        callButton.setBackgroundColor(primaryColor);
        // The three action buttons stay hidden until showPlace decides from the loaded data which
        // of them apply.
        callButton.setVisibility(View.GONE);

        webButton = findViewById(R.id.webbtn);
        webButton.setBackgroundColor(primaryColor);
        webButton.setVisibility(View.GONE);

        goButton = findViewById(R.id.gobtn);
        goButton.setBackgroundColor(primaryColor);
        goButton.setVisibility(View.GONE);

        callButtonText = (TextView) findViewById(R.id.callbtntxt);
        webButtonText = (TextView) findViewById(R.id.webbtntxt);
        goButtonText = (TextView) findViewById(R.id.gobtntxt);

        scrollView = (ScrollView) findViewById(R.id.containersv);
        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate here, before
        // the map is requested; getMapAsync later calls onMapReady on this activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // The adapter reads the place field on each call, so it reports zero pages until place is
        // set and must be told of new data with notifyDataSetChanged.
        adapter = new PlaceImagesAdapter(this);
        imagesPager = (ClickableViewPager) findViewById(R.id.imagesvp);
        imagesPager.setAdapter(adapter);
        imagesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Tracking the scrolled position keeps currentPage in step with manual swipes so
                // the next automatic step continues from the visible page.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        imagesPager.setOnItemClickListener(new ClickableViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // An image entry may carry a video after a '#': "photo#abc" splits into "photo"
                // and "abc", and "abc" is passed to createYoutubeIntent; an entry without '#'
                // splits into one piece and a tap does nothing.
                String image = place.getImages().get(position);
                if (image.split("#").length > 1) {
                    String video = image.split("#")[1];
                    if (video != null && !video.isEmpty()) {
                        Intent youtubeIntent = createYoutubeIntent(getPackageManager(), video);
                        startActivity(youtubeIntent);
                    }
                }
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.imagestl);
        // Passing true makes the tab layout refresh its tabs when the adapter's data changes,
        // which happens after the place is loaded.
        tabLayout.setupWithViewPager(imagesPager, true);

        // Show waiting progress by default
        showProgress();

        Intent intent = getIntent();
        // The category is optional and only sets the action-bar title; place is read without a
        // check, and loading uses its id.
        if (intent.hasExtra("category")) {
            category = (PlaceCategory) intent.getSerializableExtra("category");
        }
        place = (Place) intent.getSerializableExtra("place");

        // Place must be assigned before this call because updateActionBar starts the load, and the
        // task reads place.getId() on its worker thread.
        updateActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

        // Auto slide
        handler.removeCallbacks(slideRunnable);
        handler.postDelayed(slideRunnable, slideDelay);
    }

    @Override
    public final void onPause() {
        // Stopping the slide here means no page changes are posted while the activity is not in
        // the foreground; onResume restarts it.
        mapView.onPause();

        // Stop auto slide
        handler.removeCallbacks(slideRunnable);

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }


    /**
     * Sets the title from the optional category, or blanks it, then starts loading the place;
     * onCreate relies on this call to trigger the load.
     */
    private void updateActionBar() {
        if (category != null) {
            getSupportActionBar().setTitle(category.getText());
        } else {
            getSupportActionBar().setTitle("");
        }
        loadPlace();
    }

    /**
     * showProgress and hideProgress toggle the content view and the progress bar in opposite
     * directions, so one of the two is visible at a time.
     */
    public void showProgress() {
        mainView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the place's details: onPreExecute shows the progress bar, doInBackground calls the API
     * and parses the JSON, and onPostExecute fills the existing Place on the UI thread and renders
     * it.
     */
    public class LoadPlaceTask extends AsyncTask<Void, Void, Place> {

        private final HotelApiV2 api;
        /**
         * JSON parsed on the worker thread and handed to onPlaceLoaded through this field, since
         * the return value carries the Place.
         */
        private JSONObject loadedJson;

        public LoadPlaceTask() {
            api = new HotelApiV2();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        protected Place fetchPlace(Void... params) {
            try {
                // The request is keyed by the id of the Place received in the intent; any failure,
                // network or JSON, is caught and yields null.
                String response = api.getAroundPlace(place.getId());

                if (response != null && !response.isEmpty()) {
                    // The response is trimmed by two leading and three trailing characters before
                    // parsing; a 10-character response keeps characters 2 to 6. A response under
                    // five characters makes substring or the parser throw, which is caught and
                    // returns null.
                    loadedJson = new JSONObject(response.substring(2, response.length() - 3));
                    // Returns the same Place instance the activity holds, so filling it later
                    // updates what the adapter and showPlace read.
                    return place;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPlaceLoaded(Place place) {
            // On a null result nothing changes here, so the progress bar shown by onPreExecute
            // stays visible.
            if (place != null) {
                try {
                    // If filling throws, the method returns before the pager refresh and
                    // showPlace, again leaving the progress bar shown.
                    place.fill(loadedJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Needed because the adapter's page count comes from place.getImages(), which fill
                // may have just changed.
                adapter.notifyDataSetChanged();
                showPlace();
            }
        }

        @Override
        protected Place doInBackground(Void... params) {
            return fetchPlace(params);
        }

        @Override
        protected void onPostExecute(Place place) {
            onPlaceLoaded(place);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still reveals the content view so the screen is not left on the
            // progress bar.
            hideProgress();
        }
    }

    public void loadPlace() {
        // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new LoadPlaceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renders every field of the place and reads the place field throughout, so it runs only after
     * LoadPlaceTask has filled it.
     */
    public void showPlace() {
        TextView titleTextView = (TextView) findViewById(R.id.titletv);
        titleTextView.setTextColor(primaryColor);
        titleTextView.setText(place.getTitle());
        TextView addressTextView = (TextView) findViewById(R.id.subtitletv);
        addressTextView.setTextColor(primaryColor);
        addressTextView.setText(place.getSubtitle());
        TextView streetTextView = (TextView) findViewById(R.id.addresstv);
        streetTextView.setText(place.getAddress());
        // Distance
        TextView distancetv = (TextView) findViewById(R.id.distancetv);
        // A non-empty distance such as "2.5" is shown as "2.5 km"; null or empty hides the view.
        if (place.getDistance() != null && !place.getDistance().isEmpty()) {
            distancetv.setText(place.getDistance() + " km");
            distancetv.setVisibility(View.VISIBLE);
        } else {
            distancetv.setVisibility(View.GONE);
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.descriptiontv);
        // From API 24 the one-argument Html.fromHtml is deprecated, so the form with the compact
        // flag is used there and the old form below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionTextView.setText(Html.fromHtml(place.getDescription(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            descriptionTextView.setText(Html.fromHtml(place.getDescription()));
        }
        ImageView bannerImageView = (ImageView) findViewById(R.id.banneriv);
        ImageView logoImageView = (ImageView) findViewById(R.id.logoiv);
        // Clearing first keeps an earlier image from showing when there is nothing new to load.
        bannerImageView.setImageDrawable(null);
        logoImageView.setImageDrawable(null);
        if (place.getImages() != null && place.getImages().size() > 0) {
            // The banner is the first pager image.
            String bannerUrl = place.getImages().get(0);
            Glide.with(HotelvipApp.getAppContext()).load(bannerUrl).into(bannerImageView);
        }
        Glide.with(HotelvipApp.getAppContext()).load(place.getLogo()).into(logoImageView);
        // show buttons
        if (place.getPhone() != null && !place.getPhone().isEmpty()) {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call, so no call permission is needed.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.setData(Uri.parse("tel:" + place.getPhone()));
                        startActivity(callIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            callButton.setVisibility(View.GONE);
        }
        if (place.getAddress() != null && !place.getAddress().isEmpty()) {
            goButton.setVisibility(View.VISIBLE);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The address is URL-encoded. The title is appended in parentheses with
                        // its reserved characters (such as # or &) encoded and its spaces kept.
                        Intent locationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
                                + URLEncoder.encode(place.getAddress()) + " (" + Uri.encode(place.getTitle(), " ") + ")"));
                        locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(locationIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            goButton.setVisibility(View.GONE);
        }
        if (place.getWeb() != null && !place.getWeb().isEmpty()) {
            webButton.setVisibility(View.VISIBLE);
            webButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A web value that no app can open makes startActivity throw, which is
                        // caught and logged.
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(place.getWeb()));
                        startActivity(webIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            webButton.setVisibility(View.GONE);
        }
        // MAP
        updateMap();

        // Slide
        if (place.getImages() != null && place.getImages().size() > 0) {
            // Restarting the chain here starts the slideshow once images exist, without adding a
            // second chain to one onResume already posted.
            handler.removeCallbacks(slideRunnable);
            handler.postDelayed(slideRunnable, slideDelay);
        }

        // Done last so the content appears only once every field, button and the map are set.
        hideProgress();
    }

    /**
     * Builds a view intent for a video: an 11-character value is used as an id in a vnd.youtube
     * URI, any other value is parsed as a full URI. If the YouTube package is installed the intent
     * is pinned to it; otherwise the lookup exception is swallowed and the intent is left for any
     * app that can handle it.
     */
    public static Intent createYoutubeIntent(PackageManager packageManager, String videoId) {
        Intent intent;
        if(videoId.length() == 11) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoId));
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.youtube",
                    0);
            if(packageInfo != null) {
                intent.setPackage("com.google.android.youtube");
            }
        } catch(PackageManager.NameNotFoundException e) { }

        return intent;
    }

    // Called when the map is ready
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map lets showPlace redraw it later; calling updateMap now draws the marker
        // if the place already has coordinates.
        map = googleMap;
        updateMap();
    }

    /**
     * Does nothing until the map is ready. clear() removes any previous marker so repeated calls
     * leave just one, and a place missing either coordinate leaves the map empty.
     */
    public void updateMap() {
        if (map != null) {
            map.clear();

            if (place.getLatitude() != null && place.getLongitude() != null) {
                // Zoom to location
                MarkerOptions marker = new MarkerOptions()
                        .position(new LatLng(place.getLatitude().doubleValue(), place.getLongitude().doubleValue()))
                        .title(place.getTitle());
                map.addMarker(marker);
                // Centres on the marker at zoom level 14.
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14));
            }
        }
    }

    /**
     * Pager adapter whose pages are inflated image views that Glide fills from place.getImages();
     * each page's view also serves as its key.
     */
    private class PlaceImagesAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public PlaceImagesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (place != null && place.getImages() != null) {
                return place.getImages().size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison matches a view
            // to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.pager_image, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageiv);
            // A position beyond the current list leaves the page's image empty instead of
            // throwing.
            if (place != null && place.getImages() != null && place.getImages().size() > position) {
                Glide.with(HotelvipApp.getAppContext()).load(place.getImages().get(position)).into(imageView);
            }
            // Add the page view to the ViewPager
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of pager_image to be a LinearLayout; any other root type
            // throws here.
            container.removeView((LinearLayout) object);
        }
    }
}
