/*
 * Opens the current hotel's reservation link in a WebView with JavaScript on, and closes at once
 * when no hotel is set.
 */
package es.norrevia.hotelvip;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import es.norrevia.senatorbanus.R;

/**
 * Shows the hotel's booking page (its reservation link) in a WebView.
 */
public class BookingWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingweb);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.booking_title));

        // The hotel field comes from BaseActivity; without it there is no link to load, so the
        // screen ends before the WebView is touched.
        if (hotel == null) {
            finish();
            return;
        }
        // The wait spinner is hidden straight away and is not tied to the page's loading.
        findViewById(R.id.waitpb).setVisibility(View.GONE);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(hotel.getLinkreserve());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
