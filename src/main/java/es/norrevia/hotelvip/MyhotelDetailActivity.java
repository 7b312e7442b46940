/*
 * Shows the detail of one hotel entry. onCreate parses a Myhotel from the "MYHOTEL" intent extra,
 * then HotelLoadTask fetches a fuller record on a pool thread using the inherited hotel's hid and
 * that entry's id. The result replaces hotel2, which the image pager adapter and bindHotel both
 * read on the main thread to fill the title, the HTML description and the call, map and menu
 * buttons. A Handler-driven runnable advances the image pager every slideIntervalMs; it is
 * restarted on resume and after each bind, and removed on pause. showLoading and hideLoading swap
 * the content view and the progress bar around the load.
 */
package es.norrevia.hotelvip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.Myhotel;
import es.norrevia.senatorbanus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyhotelDetailActivity extends BaseActivity {

    private ProgressBar loadingBar;
    private View contentView;
    private View callButton;
    private View webButton;
    private View goButton;
    private TextView callLabel;
    private TextView webLabel;
    private TextView goLabel;
    private TextView titleView;
    private TextView descriptionView;
    private Button menuButton;

    private ViewPager imagePager;
    private ImagePagerAdapter imageAdapter;
    private TabLayout tabLayout;
    /**
     * Index of the page the slideshow moves on from. Both slideshowTask and the pager's scroll
     * listener write it, so a manual swipe changes where the next automatic step starts.
     */
    private int currentPage;
    private Handler handler;

    /**
     * Starts as the entry parsed from the intent and is then replaced by the task result, null
     * included. The adapter reads it for its page count and images.
     */
    private Myhotel hotel2 = null;
    /**
     * Delay in milliseconds before the first slide change and between later ones.
     */
    private int     slideIntervalMs = 5000;

    /**
     * Carga en segundo plano el detalle del hotel y lo muestra al terminar.
     */
    public class HotelLoadTask extends AsyncTask<Void, Void, Myhotel> {

        private final HotelApiV2 api = new HotelApiV2();

        @Override
        protected Myhotel doInBackground(Void... params) {
            Myhotel result = fetchDetail(params);
            return result;
        }

        /**
         * Calls getMyhotelSub on the background thread and parses the reply into a Myhotel. Any
         * exception is printed and yields null, including a reply shorter than three characters,
         * whose substring bounds fail, or text that is not JSON.
         */
        protected Myhotel fetchDetail(Void... params) {
            try {
                String response = api.getMyhotelSub(hotel.getHid(), hotel2.getId());
                // For a 10-character reply, substring(1, 8) keeps indexes 1 to 7.
                if(response != null && !response.isEmpty()) {
                    // recorto el primer caracter y los dos ultimos de la respuesta
                    JSONObject obj = new JSONObject(response.substring(1, response.length() - 2));
                    if(obj != null) {
                        return new Myhotel(obj);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute. A failed fetch stores null, so bindHotel
         * then sets nothing and the pager drops to zero pages while the content view is shown
         * again.
         */
        protected void onHotelReceived(Myhotel value) {
            hotel2 = value;
            bindHotel();
            hideLoading();
        }

        @Override
        protected void onCancelled() {
            // A cancel only restores the content view; hotel2 and the bound views keep their
            // previous state.
            hideLoading();
        }

        @Override
        protected void onPostExecute(Myhotel value) {
            onHotelReceived(value);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onCreate already called showLoading, so this repeats it on the main thread just
            // before the background fetch.
            showLoading();
        }
    }

    // El runnable que llamara al siguiente slide
    Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {
            if(imageAdapter != null) {
                // Wraps to the first page after the last one; with 3 images the pages go 0, 1, 2,
                // 0. With no images getCount() - 1 is -1, so it keeps setting page 0.
                if (currentPage >= imageAdapter.getCount() - 1) {
                    currentPage= 0;
                } else {
                    currentPage++;
                }
                imagePager.setCurrentItem(currentPage, true);
                // Reposts itself, so the loop continues until removeCallbacks is called in
                // onPause, onResume or bindHotel.
                handler.postDelayed(this, slideIntervalMs);
            }
        }
    };

    private class ImagePagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The page count follows hotel2's image list, so it stays 0 until a record with images
            // is bound and notifyDataSetChanged is called.
            if(hotel2 != null && hotel2.getImages() != null) {
                return hotel2.getImages().size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.pager_image, container, false);
            ImageView imageIv = (ImageView) itemView.findViewById(R.id.imageiv);
            // The size check guards against a position beyond the current list. Such a page is
            // still added, just with no image loaded.
            if(hotel2 != null && hotel2.getImages() != null && hotel2.getImages().size() > position) {
                // Glide gets the application context, so the request is not tied to this
                // activity's lifecycle.
                Glide.with(HotelvipApp.getAppContext()).load((String) hotel2.getImages().get(position)).into(imageIv);
            }
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key returned by instantiateItem is the inflated view itself, so it is removed
            // directly. The cast requires the root of pager_image to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This matches because instantiateItem uses the page view as its own key object.
            return view == object;
        }
    }

    /**
     * Takes the title, description, images and menu link from hotel2, but the phone, address,
     * coordinates and name from the inherited hotel. Buttons with no data are hidden with GONE.
     */
    private void bindHotel() {
        if(hotel2 != null) {
            titleView.setText(hotel2.getTitle());
            // FROM_HTML_MODE_COMPACT exists only from API 24; older versions use the
            // single-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionView.setText(Html.fromHtml(hotel2.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                descriptionView.setText(Html.fromHtml(hotel2.getDescription()));
            }
            if(hotel != null && hotel.getPhone() != null && !hotel.getPhone().isEmpty()) {
                callButton.setVisibility(View.VISIBLE);
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Without the permission it asks for it with request code 1000 and
                            // still opens the dialer, which needs no permission.
                            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(),
                                    "android.permission.CALL_PHONE" ) != PackageManager.PERMISSION_GRANTED) {
                                android.support.v4.app.ActivityCompat.requestPermissions(MyhotelDetailActivity.this, new String[]{"android.permission.CALL_PHONE"}, 1000);
                            }
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The phone string is appended after "tel:" without encoding.
                            intent.setData(Uri.parse("tel:" + hotel.getPhone()));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                callButton.setVisibility(View.GONE);
            }
            if(hotel.getAddress() != null && !hotel.getAddress().isEmpty()) {
                goButton.setVisibility(View.VISIBLE);
                // Builds a query such as "geo:0,0?q=40.4,-3.7 (Name)" from the coordinates and
                // name (reserved characters such as # or & encoded, spaces kept), not from the
                // address text that gates the button.
                goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // crear un Intent para geo y arrancar
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + hotel.getLatitude() + "," + hotel.getLongitude() + " (" + Uri.encode(hotel.getName(), " ") + ")"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            } else {
                goButton.setVisibility(View.GONE);
            }
            // The web button is always hidden here, whatever the record holds.
            webButton.setVisibility(View.GONE);
            if(hotel2.getImages() != null && hotel2.getImages().size() > 0) {
                // Removing before posting leaves a single pending slideshow run, so a bind after
                // onResume does not stack into faster changes.
                handler.removeCallbacks(slideshowTask);
                handler.postDelayed(slideshowTask, slideIntervalMs);
            }

            if(hotel2.getImage_menu() != null && !hotel2.getImage_menu().isEmpty()) {
                menuButton.setText(getString(R.string.myhotel_viewmenu));
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setClickable(true);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks again at click time because hotel2 may have been replaced since
                        // the listener was set.
                        if(hotel2 != null && hotel2.getImage_menu() != null && !hotel2.getImage_menu().isEmpty()) {
                            Intent intent = new Intent(MyhotelDetailActivity.this, MyhotelLinkActivity.class);
                            // MyhotelLinkActivity reads this "URL" extra and closes itself when it
                            // is missing or empty.
                            intent.putExtra("URL", hotel2.getImage_menu());
                            startActivity(intent);
                        }
                    }
                });
            } else {
                menuButton.setVisibility(View.GONE);
            }
        }
        // Called outside the null check so the pager also refreshes when a failed load left hotel2
        // null.
        imageAdapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        getSupportActionBar().setTitle(getString(R.string.myhotel_title));
        // Only sets the title; onCreate starts the hotel load.
    }

    /**
     * Called by onCreate and by the task's onPreExecute. hideLoading reverses it after a result or
     * a cancel.
     */
    public void showLoading() {
        contentView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    public void loadHotel() {
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of queuing
        // it behind them on the default serial executor.
        new HotelLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myhoteldetail);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The Handler binds to the main thread's looper, so slideshowTask runs on the UI thread
        // and may touch the pager.
        handler = new Handler();

        // opciones de la vista
        contentView = findViewById(R.id.mainv);

        callButton = findViewById(R.id.callbtn);
        // primaryColor comes from BaseActivity. All four buttons start hidden until bindHotel
        // decides from the loaded data.
        callButton.setBackgroundColor(primaryColor);
        callButton.setVisibility(View.GONE);
        webButton = findViewById(R.id.webbtn);
        webButton.setBackgroundColor(primaryColor);
        webButton.setVisibility(View.GONE);
        goButton = findViewById(R.id.gobtn);
        goButton.setBackgroundColor(primaryColor);
        goButton.setVisibility(View.GONE);
        menuButton = (Button) findViewById(R.id.viewbtn);
        menuButton.setBackgroundColor(primaryColor);
        menuButton.setVisibility(View.GONE);

        callLabel = (TextView) findViewById(R.id.callbtntxt);
        webLabel = (TextView) findViewById(R.id.webbtntxt);
        goLabel = (TextView) findViewById(R.id.gobtntxt);
        titleView = (TextView) findViewById(R.id.titletv);
        titleView.setTextColor(primaryColor);
        descriptionView = (TextView) findViewById(R.id.desctv);


        // Barra de progreso
        loadingBar = (ProgressBar) findViewById(R.id.waitpb);
        // SRC_IN tints the spinner's indeterminate drawable white while keeping its shape.
        loadingBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        // paginacion
        imageAdapter = new ImagePagerAdapter(this);
        imagePager = (ViewPager) findViewById(R.id.imagesvp);
        imagePager.setAdapter(imageAdapter);
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps currentPage on the page being scrolled, so the slideshow carries on from
                // where the user left it.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        tabLayout = (TabLayout) findViewById(R.id.imagestl);
        // Passing true makes the tabs refresh whenever notifyDataSetChanged changes the page
        // count.
        tabLayout.setupWithViewPager(imagePager, true);

        showLoading();
        setupToolbar();

        try {
            // hotel2 must hold the entry's id before loadHotel runs, because fetchDetail reads
            // hotel2.getId().
            hotel2 = new Myhotel(new JSONObject(getIntent().getStringExtra("MYHOTEL")));
        } catch(JSONException e) {
            e.printStackTrace();
            finish();
        }
        // Loading needs the inherited hotel's hid; without it the activity closes.
        if(hotel != null && hotel.getHid() != null) {
            loadHotel();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ){
            // The Up arrow behaves like the system Back key, and the item is still passed on to
            // the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        // Remueve el ejecutor del slideshow del handler para que no se ejecute mientras el interfaz de usuario no esta visible
        handler.removeCallbacks(slideshowTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Arranca el slideshow
        handler.removeCallbacks(slideshowTask);
        // Restarts the slideshow each time the activity returns to the foreground. Removing first
        // keeps only one pending run.
        handler.postDelayed(slideshowTask, slideIntervalMs);
    }
}
