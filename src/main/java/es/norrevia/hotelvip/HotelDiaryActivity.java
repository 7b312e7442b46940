/*
 * Shows the current hotel's diary in a WebView, using a page address fetched per hotel through
 * HotelApiV5. Without the inherited hotel, onCreate rereads the saved hotel JSON and closes the
 * screen. Otherwise it configures the WebView and spinner, and loadDiary runs LoadDiaryTask. The
 * task's background step requests and parses the "hoteldiary" object; its UI step loads the
 * diary's filename into the WebView or reports an error. The spinner and the WebView take turns
 * being visible through showLoading and showContent.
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
import es.norrevia.hotelvip.beans.HotelDiary;
import es.norrevia.senatorbanus.R;

import org.json.JSONObject;

public class HotelDiaryActivity extends BaseActivity {

    /**
     * Assigned in onDiaryLoaded on the UI thread; null when the fetch failed.
     */
    HotelDiary diary;

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hoteldiary);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setActionBarTitle();

        // finish() does not return from onCreate, so return right after it to skip the view
        // setup and loadDiary().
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
        // SRC_IN tints the spinner drawable with the white color resource while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,  R.color.white), PorterDuff.Mode.SRC_IN);

        loadDiary();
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
        getSupportActionBar().setTitle(getString(R.string.hoteldiary_title));
    }

    public void showLoading() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public void loadDiary() {
        showLoading();
        LoadDiaryTask task = new LoadDiaryTask();
        // Uses the shared thread pool so this request does not wait behind other AsyncTasks on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadDiaryTask extends AsyncTask<Void, Void, HotelDiary> {

        private final HotelApiV5 infoApi = new HotelApiV5();

        @Override
        protected HotelDiary doInBackground(Void... params) {
            // Left null for a negative result code, for a body without "hoteldiary", or for any
            // exception during the request or parsing. onDiaryLoaded reports null as an error.
            HotelDiary diary = null;

            try {
                // hotel is read from the background thread; onCreate has already returned when it
                // was null.
                String result = infoApi.getHotelDiary(hotel.getHid());
                int resultCode = infoApi.parseResultCode(result);
                // A code of zero or more counts as success; only then is the body parsed again as
                // a JSONObject.
                if (resultCode >= 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("hoteldiary")) {
                        JSONObject diaryObj = jsonObject.getJSONObject("hoteldiary");
                        diary = new HotelDiary(diaryObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return diary;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(HotelDiary result) {
            onDiaryLoaded(result);
        }

        @Override
        protected void onCancelled() {
            // Cancellation only takes the spinner down; no page is loaded.
            showContent();
        }

        protected void onDiaryLoaded(HotelDiary result) {
            diary = result;
            if (diary != null) {
                // The filename value goes straight to loadUrl, so it has to be an address the
                // WebView can load.
                webView.loadUrl(diary.getFilename());
            } else {
                showError(getString(R.string.hoteldiary_title));
            }
            // Called in both branches so the spinner is always hidden; on failure, an empty
            // WebView becomes visible next to the error.
            showContent();
        }
    }
}
