/*
 * Shows the current hotel's club page in a WebView, with the page address fetched per hotel
 * through HotelApiV5. onCreate needs the inherited hotel; without it, the saved hotel JSON is
 * reread and the screen closes. Otherwise loadClub starts LoadClubTask on the thread pool. The
 * task fetches and parses the "hotelclub" object in the background, then on the UI thread either
 * loads its URL into the WebView or shows an error. showLoading and showContent swap the progress
 * bar and the WebView around the request.
 */
package es.norrevia.hotelvip;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HotelClub;
import es.norrevia.senatorbanus.R;

import org.json.JSONObject;

public class HotelClubActivity extends BaseActivity {

    /**
     * Set by onClubLoaded on the UI thread; stays null when loading failed.
     */
    HotelClub club;

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotelclub);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setActionBarTitle();

        // finish() does not return from onCreate, so return here before the views below are
        // set up and loadClub() starts.
        if (hotel == null) {
            HotelvipApp.getInstance().readSavedHotelJson();
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        // SRC_IN keeps the spinner's shape and paints it with the white color resource.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,  R.color.white), PorterDuff.Mode.SRC_IN);

        loadClub();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setActionBarTitle() {
        getSupportActionBar().setTitle(getString(R.string.hotelclub_title));
    }

    public void showLoading() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public void loadClub() {
        showLoading();
        LoadClubTask task = new LoadClubTask();
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadClubTask extends AsyncTask<Void, Void, HotelClub> {

        private final HotelApiV5 infoApi = new HotelApiV5();

        @Override
        protected HotelClub doInBackground(Void... params) {
            // Stays null on a negative result code, on a missing "hotelclub" key, or on any
            // exception from the request or the JSON parsing. onClubLoaded treats null as a
            // failure.
            HotelClub club = null;

            try {
                // hotel is read off the UI thread; onCreate never starts the task when hotel is
                // null.
                String result = infoApi.getHotelClub(hotel.getHid());
                int resultCode = infoApi.parseResultCode(result);
                if (resultCode >= 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("hotelclub")) {
                        JSONObject clubObj = jsonObject.getJSONObject("hotelclub");
                        club = new HotelClub(clubObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return club;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(HotelClub result) {
            onClubLoaded(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled load hides the spinner without loading a page.
            showContent();
        }

        protected void onClubLoaded(HotelClub result) {
            club = result;
            if (club != null) {
                webView.loadUrl(club.getUrl());
            } else {
                showError(getString(R.string.hotelclub_title));
            }
            // Runs in both branches so the spinner never stays visible. After a failure, the
            // WebView is shown with no page loaded, alongside the error.
            showContent();
        }
    }
}
