/*
 * Shows one tourist place passed in the launching Intent. onCreate binds the views, starts the map
 * loading and shows a spinner, then updateActionBar sets the title and starts LoadTouristTask.
 * That task fetches the full data by the place's id in the background and fills the same Tourist
 * object on the UI thread. populateDetails then fills the texts, action buttons, banner and map
 * marker before showing the content. The tourist field is shared by populateDetails, updateMap and
 * the inner pager adapter, which shows one page per image entry. A Handler-driven slideshow
 * advances the pager every intervalMillis; onPause stops it and onResume restarts it.
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Tourist;
import es.norrevia.senatorbanus.R;

import org.json.JSONObject;

public class TouristDetailActivity extends BaseActivity implements OnMapReadyCallback {
    private Handler handler;
    /**
     * Advances the image pager one page and reposts itself every intervalMillis, so with 3 images
     * it cycles 0, 1, 2, 0. For example, with a count of 3 and currentPage 2, the check 3 - 1 <= 2
     * holds and the page resets to 0. While pagerAdapter is null it neither moves nor reposts,
     * which ends the chain. It uses handler, which is only assigned in onCreate.
     */
    Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {
            if (pagerAdapter != null) {
                // Wraps to page 0 once currentPage reaches the last page.
                if(pagerAdapter.getCount() - 1 <= currentPage){
                    currentPage = 0;
                }else{
                    currentPage++;
                }
                // Passing true animates the move, and the pager's scroll listener also writes
                // currentPage while it scrolls.
                imagesPager.setCurrentItem( currentPage, true);
                handler.postDelayed(this, intervalMillis);
            }
        }
    };
    /**
     * Delay in milliseconds, used both for the first post and between pages.
     */
    private int intervalMillis = 5000;
    private ViewPager imagesPager;
    /**
     * Written by slideshowTask and by the pager's onPageScrolled listener, so after a manual swipe
     * the slideshow continues from the page the user reached.
     */
    private int currentPage;
    private TabLayout imagesTabs;
    private ScrollView contentScroll;
    private ProgressBar loadingBar;
    private TextView callButtonText;
    private TextView descriptionText;
    private TextView goButtonText;
    private TextView priceText;
    private TextView timetableText;
    private TextView webButtonText;
    private View callButton;
    private View descriptionContainer;
    private View goButton;
    private View mainView;
    private View priceContainer;
    private View timetableContainer;
    private View webButton;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Starts as the object deserialized from the Intent extra "tourist" and is later filled in
     * place by LoadTouristTask. The adapter, populateDetails and updateMap all read this same
     * instance.
     */
    private Tourist tourist;
    private TouristPagerAdapter pagerAdapter;

    /**
     * Uses the Intent's tourist for the title, or an empty title when it or its name is null, then
     * starts the detail fetch.
     */
    private void updateActionBar(){
        if(tourist != null && tourist.getName() != null) {
            getSupportActionBar().setTitle(tourist.getName());
        } else {
            getSupportActionBar().setTitle("");
        }

        loadTourist();
    }

    /**
     * Hides the content and shows the spinner; showContent does the reverse and is called by
     * populateDetails and on task cancellation.
     */
    public void showProgress(){
        mainView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready before or after the fetch finishes, so both this callback and
        // populateDetails call updateMap; each draws from whatever tourist data exists at that
        // moment.
        this.googleMap = googleMap;

        updateMap();
    }

    public void showContent(){
        loadingBar.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    public void loadTourist(){
        // Uses the thread pool executor instead of the default serial one, so this fetch does not
        // queue behind other AsyncTasks.
        new LoadTouristTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Each optional section or button is shown only when its field is non-null (and, for strings,
     * non-empty) and is hidden otherwise, so a later call leaves no stale section visible. It ends
     * by starting the slideshow and revealing the content.
     */
    public void populateDetails(){

        TextView t = (TextView)findViewById(R.id.titletv);
        t.setTextColor(primaryColor);
        t.setText(tourist.getName());

        t = (TextView)findViewById(R.id.distancetv);

        if(tourist.getDistance() != null) {

            t.setVisibility(View.VISIBLE);
            // The value is shown as given with a km suffix; for example, a distance of 2.5 shows
            // as "2.5 km".
            t.setText(tourist.getDistance() + " km");
        } else {
            t.setVisibility(View.GONE);
        }

        if(tourist.getTimetable() != null && !tourist.getTimetable().isEmpty()){
            timetableContainer.setVisibility(View.VISIBLE);
            // API 24 added the flags overload and deprecated the one-argument fromHtml, so older
            // devices take the else branch. The same split repeats for price and description.
            if (Build.VERSION.SDK_INT >= 24) {
                timetableText.setText(Html.fromHtml(tourist.getTimetable(), Html.FROM_HTML_MODE_COMPACT));
            }else{
                timetableText.setText(Html.fromHtml(tourist.getTimetable()));
            }
        } else {
            timetableContainer.setVisibility(View.GONE);
        }

        if(tourist.getPrice() != null && !tourist.getPrice().isEmpty()){
            priceContainer.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 24) {
                priceText.setText(Html.fromHtml(tourist.getPrice(), Html.FROM_HTML_MODE_COMPACT));
            }else{
                priceText.setText(Html.fromHtml(tourist.getPrice()));
            }
        } else {
            priceContainer.setVisibility(View.GONE);
        }

        if(tourist.getDescription() != null && !tourist.getDescription().isEmpty()){
            descriptionContainer.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 24) {
                descriptionText.setText(Html.fromHtml(tourist.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            }else{
                descriptionText.setText(Html.fromHtml(tourist.getDescription()));
            }
        } else {
            descriptionContainer.setVisibility(View.GONE);
        }

        ImageView iv = (ImageView)findViewById(R.id.banneriv);
        // Cleared first so an earlier banner does not remain when there are no images; when there
        // are, the first image also serves as the banner.
        iv.setImageDrawable(null);

        if(tourist.getImages() != null && tourist.getImages().size() > 0){
            Glide.with(getApplicationContext()).load(tourist.getImages().get(0)).into(iv);
        }

        if(tourist.getPhone() != null && !tourist.getPhone().isEmpty()){
            callButton.setVisibility(View.VISIBLE);

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without CALL_PHONE this requests it, with request code 1000, and still
                        // dials, as the dialer needs no permission.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(TouristDetailActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1000);
                        }
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + tourist.getPhone()));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            callButton.setVisibility(View.GONE);
        }

        if(tourist.getLatitude() != null && tourist.getLongitude() != null){
            goButton.setVisibility(View.VISIBLE);

            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Queries the coordinates with the name as a label in parentheses. Spaces
                        // are passed to Uri.encode as allowed characters, so a name like "Museo &
                        // Arte" becomes "Museo %26 Arte".
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + tourist.getLatitude() + "," + tourist.getLongitude() + " (" + Uri.encode(tourist.getName(), " ") + ")"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            goButton.setVisibility(View.GONE);
        }

        if(tourist.getWeb() != null && !tourist.getWeb().isEmpty()){
            webButton.setVisibility(View.VISIBLE);

            webButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Uri.parse accepts any string; if no app can open it, startActivity
                        // throws and the exception is only printed.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(tourist.getWeb()));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            webButton.setVisibility(View.GONE);
        }

        // Redraws the marker with the fetched coordinates if the map is already ready.
        updateMap();

        if(tourist.getImages() != null && tourist.getImages().size() > 0){
            // Removing before posting means repeated calls keep a single slideshow chain instead
            // of stacking several.
            handler.removeCallbacks(slideshowTask);
            handler.postDelayed(slideshowTask, intervalMillis);
        }

        showContent();
    }

    /**
     * Does nothing until onMapReady has stored the map. It always clears old markers, and when
     * both coordinates exist it adds one marker titled with the name and centres the camera on it
     * at zoom 14.
     */
    public void updateMap(){
        if (googleMap != null) {
            googleMap.clear();

            if (tourist.getLatitude() != null && tourist.getLongitude() != null) {

                MarkerOptions opts = new MarkerOptions().position(new LatLng(tourist.getLatitude(), tourist.getLongitude())).title(tourist.getName());

                googleMap.addMarker(opts);

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(opts.getPosition(), 14));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touristdetail);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created on the main thread, so slideshowTask runs there; it must exist before
        // populateDetails and onResume post to it.
        handler = new Handler();

        mainView = findViewById(R.id.mainv);

        callButton = findViewById(R.id.callbtn);
        callButton.setBackgroundColor(primaryColor);
        callButton.setVisibility(View.GONE);
        webButton = findViewById(R.id.webbtn);
        webButton.setBackgroundColor(primaryColor);
        webButton.setVisibility(View.GONE);
        goButton = findViewById(R.id.gobtn);
        goButton.setBackgroundColor(primaryColor);
        goButton.setVisibility(View.GONE);

        callButtonText = (TextView)findViewById(R.id.callbtntxt);
        webButtonText = (TextView)findViewById(R.id.webbtntxt);
        goButtonText = (TextView)findViewById(R.id.gobtntxt);

        timetableContainer = findViewById(R.id.timetablecontainer);
        timetableText = (TextView)findViewById(R.id.timetabletv);
        priceContainer = findViewById(R.id.pricecontainer);
        priceText = (TextView)findViewById(R.id.pricetv);
        descriptionContainer = findViewById(R.id.descriptioncontainer);
        descriptionText = (TextView)findViewById(R.id.descriptiontv);

        contentScroll = (ScrollView)findViewById(R.id.containersv);

        loadingBar = (ProgressBar)findViewById(R.id.waitpb);

        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs the activity lifecycle forwarded to it: onCreate here, and onResume,
        // onPause, onLowMemory and onDestroy below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // The adapter reads the activity's tourist directly, so its count stays 0 until the
        // tourist has image entries and notifyDataSetChanged is called.
        pagerAdapter = new TouristPagerAdapter(this);
        imagesPager = (ViewPager)findViewById(R.id.imagesvp);
        imagesPager.setAdapter(pagerAdapter);
        imagesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                                     @Override
                                     public void onPageScrollStateChanged(int state) {

                                     }
                                     @Override
                                     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                         currentPage = position;
                                     }

                                     @Override
                                     public void onPageSelected(int position) {

                                     }
                                 }
        );

        imagesTabs = (TabLayout)findViewById(R.id.imagestl);
        // Passing true makes the tabs refresh when the adapter changes, so the indicator follows
        // the page count after the fetch.
        imagesTabs.setupWithViewPager(imagesPager, true);

        showProgress();

        // Must be read before updateActionBar, which uses it for both the title and the fetch.
        tourist = (Tourist) getIntent().getSerializableExtra("tourist");

        updateActionBar();
    }

    @Override
    public final void onDestroy() {
        this.mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        this.mapView.onLowMemory();
        super.onLowMemory();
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
    public final void onPause() {
        this.mapView.onPause();
        handler.removeCallbacks(slideshowTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.mapView.onResume();
        // onPause removed the pending run; removing again also drops a run posted while paused,
        // so posting here restarts the slideshow without duplicating it.
        handler.removeCallbacks(slideshowTask);
        handler.postDelayed(slideshowTask, intervalMillis);
    }

    /**
     * Inflates one page per image entry of the activity's tourist and loads the image with Glide.
     * Each page view is also its own key object, which isViewFromObject relies on.
     */
    private class TouristPagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        Context context;

        public TouristPagerAdapter(Context context) {
            this.context = context;

            inflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int count = 0;

            if(tourist != null && tourist.getImages() != null){
                count = tourist.getImages().size();
            }

            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View vw = inflater.inflate(R.layout.pager_image, container, false);

            ImageView iv = (ImageView)vw.findViewById(R.id.imageiv);

            // Guards against a null list or a position past its end; in that case the page is
            // still added, just without an image.
            if(tourist != null && tourist.getImages() != null && tourist.getImages().size() > position){
                Glide.with(getApplicationContext()).load(tourist.getImages().get(position)).into(iv);
            }
            container.addView(vw);

            return vw;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the root view that instantiateItem inflated and added, so removing it
            // undoes that call.
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Fetches the full data for the current tourist id. It parses it in the background and fills
     * the existing tourist object in place on the UI thread, or returns null on an empty response
     * or any exception.
     */
    public class LoadTouristTask extends AsyncTask {
        private final HotelApiV2 api = new HotelApiV2();
        /**
         * Parsed in the background and consumed by applyTourist on the UI thread; it only holds
         * data after fetchTourist reaches the parse.
         */
        private JSONObject json;

        /**
         * Calls getPlace with the current tourist id and the hotel's zone id. It returns the
         * activity's own tourist as the signal to fill it, or null when the response is null or
         * empty or any step throws. For example, a 10-character response keeps indices 1 to 7, and
         * one shorter than three characters makes the substring or the parse throw.
         */
        protected Tourist fetchTourist(Void... params){
            Tourist tourist = null;
            try {
                String response = api.getPlace(TouristDetailActivity.this.tourist.getId(), hotel.getZoneid());

                if(response != null && !response.isEmpty()) {
                    // the JSON is wrapped: drop the first character and the last two
                    json = new JSONObject(response.substring(1, response.length() - 2));
                    // The object that the activity and the pager adapter read is filled on the UI thread.
                    tourist = TouristDetailActivity.this.tourist;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tourist;
        }

        /**
         * Filling happens here on the UI thread because the views and the adapter read the same
         * object. If the result is null or fill throws, populateDetails is skipped and the spinner
         * from onPreExecute stays visible.
         */
        protected void applyTourist(Tourist result) {
            if(result != null) {
                try {
                    result.fill(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The adapter is notified first so the pager already has its pages when
                // populateDetails starts the slideshow over them.
                pagerAdapter.notifyDataSetChanged();
                populateDetails();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner stays until populateDetails calls showContent.
            showProgress();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The Void array given to executeOnExecutor arrives here as the raw task's Object[],
            // which is why this cast holds.
            return fetchTourist((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            // Runs only when the task is cancelled, and reveals the content instead of leaving the
            // spinner.
            showContent();
        }

        @Override
        protected void onPostExecute(Object o) {
            applyTourist((Tourist) o);
        }
    }
}
