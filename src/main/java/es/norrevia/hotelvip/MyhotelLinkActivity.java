/*
 * Opens the link passed in the "URL" extra inside a WebView with JavaScript, wide viewport and
 * overview mode enabled. onCreate closes the activity when the extra is missing or empty, or when
 * the inherited hotel is null; in that case it first asks the app instance to read its saved hotel
 * JSON.
 */
package es.norrevia.hotelvip;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import es.norrevia.senatorbanus.R;

public class MyhotelLinkActivity extends BaseActivity {

    private ProgressBar progressBar;
    private WebView webView;
    private String url;

    private void setupToolbar() {
        getSupportActionBar().setTitle(getString(R.string.myhotel_title));
    }

    public void showPage() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public void loadPage() {
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myhotellink);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupToolbar();

        if(hotel == null) {
            HotelvipApp.getInstance().readSavedHotelJson();
            finish();
        }

        url = getIntent().getStringExtra("URL");
        if(url == null || url.isEmpty()) {
            finish();
        }

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode lays the page out at its own width and then
        // zooms out to fit the screen.
        webSettings.setUseWideViewPort(true);

        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        progressBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        // showPage hides the progress bar and shows the WebView before loadUrl, so no spinner
        // stays up while the page loads.
        showPage();
        loadPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
