/*
 * Shows a spinner of five languages and applies the one the user picks. Picking one stores its
 * code under HOTELVIP_LANG in the default shared preferences and makes it the default Locale. It
 * then updates the application resources' configuration and rebuilds the list, so the title and
 * language names are read in the new language. On creation, the spinner is moved to the language
 * the app reports as saved.
 */
package es.norrevia.hotelvip;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.beans.Language;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    private Spinner languageSpinner;
    private TextView titleView;
    ArrayAdapter<Language> languageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView hotelImageIv = (ImageView) findViewById(R.id.imageiv);
        hotelImageIv.setImageDrawable(null);
        // The drawable is looked up by name at run time and loaded by Glide into the header image.
        Glide.with(getApplicationContext()).load(Integer.valueOf(getResources().getIdentifier("hotelvip_roomservice", "drawable", getPackageName()))).into(hotelImageIv);

        titleView = (TextView) findViewById(R.id.titletv);
        languageSpinner = (Spinner) findViewById(R.id.langsp);
        languageAdapter = new ArrayAdapter<>(this, R.layout.row_language, new ArrayList<Language>());
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language language = languageAdapter.getItem(position);
                Locale locale = new Locale(((Language)language).getCode());
                Locale.setDefault(locale);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("HOTELVIP_LANG", ((Language)language).getCode());
                // commit writes synchronously, so the code is stored before the resources are
                // reconfigured.
                ed.commit();

                Configuration configuration = SettingsActivity.this.getApplicationContext().getResources().getConfiguration();
                configuration.setLocale( locale );

                SettingsActivity.this.getApplicationContext().createConfigurationContext(configuration);
                // The application resources are updated before loadLanguages runs, so its
                // getString calls already return text in the new language.
                getApplicationContext().getResources().updateConfiguration(configuration, SettingsActivity.this.getApplicationContext().getResources().getDisplayMetrics());

                // Reloading clears and refills the adapter with the same five codes in the same
                // order, so the selected position still names the same language.
                loadLanguages();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loadLanguages();
        // Starts on the saved language, so the selection Android reports on the first layout keeps it.
        for (int i = 0; i < languageAdapter.getCount(); i++) {
            // If no code matches, the spinner stays on its first entry, "en", and that is what the
            // first selection event saves.
            if (languageAdapter.getItem(i).getCode().equals(HotelvipApp.getInstance().getSavedLanguage())) languageSpinner.setSelection(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadLanguages(){
        // Title, label and language names are all re-read here, so calling this after a locale
        // change relabels the whole screen.
        getSupportActionBar().setTitle(getString(R.string.settings_title));
        titleView.setText(R.string.settings_language_change);
        languageAdapter.clear();
        languageAdapter.addAll(new ArrayList<Language>(){{
            add(new Language("en", getString(R.string.settings_lang_en)));
            add(new Language("es", getString(R.string.settings_lang_es)));
            add(new Language("fr", getString(R.string.settings_lang_fr)));
            add(new Language("de", getString(R.string.settings_lang_de)));
            add(new Language("it", getString(R.string.settings_lang_it)));
        }});
        languageAdapter.notifyDataSetChanged();
    }
}
