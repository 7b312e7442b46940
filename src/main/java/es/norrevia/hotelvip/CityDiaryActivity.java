/*
 * Shows the hotel's city diary in a WebView. onCreate configures the WebView and spinner and calls
 * loadDiary, which runs CityDiaryLoader on the thread pool. In the background the loader asks
 * HotelApiV5 for the diary and parses its "citydiary" object. Back on the main thread it loads the
 * diary's filename as a URL, or shows an error. showLoading and showContent swap which of the two
 * views is visible.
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
import es.norrevia.hotelvip.beans.CityDiary;
import es.norrevia.senatorbanus.R;

import org.json.JSONObject;

public class CityDiaryActivity extends BaseActivity {

    private ProgressBar progressBar;

    private WebView webView;

    CityDiary diary;


    private void setupTitle()
    {
        getSupportActionBar().setTitle(getString(R.string.citydiary_title));
    }

    public void showLoading()
    {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent()
    {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public class CityDiaryLoader extends AsyncTask<Void, Void, CityDiary>
    {
        private final HotelApiV5 api = new HotelApiV5();

        /**
         * Runs off the main thread. It returns null when the result code is negative, when the
         * "citydiary" key is missing, or when any exception occurs.
         */
        protected CityDiary fetchDiary(Void... args)
        {
            CityDiary cityDiary = null;

            try
            {
                String response = api.getCityDiary(hotel.getHid());
                
                // The raw response is parsed twice: once for the result code and again as a
                // JSONObject.
                if(api.parseResultCode(response) >= 0)
                {
                    JSONObject json = new JSONObject(response);
                    
                    if(json.has("citydiary"))
                    {
                        json = json.getJSONObject("citydiary");

                        cityDiary = new CityDiary(json);
                    }

                }
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }

            return cityDiary;
        }

        protected void onDiaryLoaded(CityDiary diary)
        {
            CityDiaryActivity.this.diary = diary;

            // getFilename is used directly as the URL the WebView opens.
            if(CityDiaryActivity.this.diary != null) {
                webView.loadUrl(CityDiaryActivity.this.diary.getFilename());
            }

            else
            {
                showError(getString(R.string.citydiary_title));
            }

            // Runs after either branch so the spinner is hidden even when an error is shown.
            showContent();
        }




        @Override
        protected CityDiary doInBackground(Void... args) {
            return fetchDiary(args);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(CityDiary diary) {
            onDiaryLoaded(diary);
        }

        /**
         * A cancelled load still restores the content view, so the spinner does not stay up.
         */
        @Override
        protected void onCancelled() {
            showContent();
        }
    }

    public void loadDiary()
    {
        // onPreExecute calls showLoading again, and the second call has the same effect.
        showLoading();

        CityDiaryLoader diaryLoader = new CityDiaryLoader();

        // The thread pool lets this load run alongside other AsyncTasks instead of queueing behind
        // them on the default serial executor.
        diaryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citydiary);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupTitle();

        // The return keeps the rest of onCreate from running without a hotel.
        if(hotel == null)
        {
            HotelvipApp.getInstance().readSavedHotelJson();
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.webview);

        // JavaScript is on for the diary page. Overview mode with a wide viewport makes the page
        // fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        progressBar = (ProgressBar) findViewById(R.id.waitpb);

        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        loadDiary();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
