/*
 * Loads the hotel's services page, picked by the language the app has saved, into a WebView; the
 * screen closes when no hotel is set.
 */
package es.norrevia.hotelvip;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import es.norrevia.senatorbanus.R;

/**
 * Shows the hotel's service page for the saved language (the services tile).
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Both views are filled by ButterKnife.bind from ids in activity_webview, so they stay null
     * until onCreate has bound them.
     */
    @BindView(R.id.webview)
    WebView webView;

    @BindView(R.id.webView_progressbar)
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Binding must come after setContentView, because it looks the ids up in the layout just
        // set, and before that the views do not exist.
        ButterKnife.bind(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.init_services_title));

        if (hotel == null) {
            finish();
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar.setVisibility(View.GONE);
        webView.loadUrl(hotel.getServiceUrlForLanguage(HotelvipApp.getInstance().getSavedLanguage()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
