/*
 * Lists fixed "how it works" topics and opens the screen that a tapped topic names. Each entry
 * holds an id, a title and an action that names an activity class. A tap turns the action into a
 * class in the app's package and passes the id as the howtoworkid extra.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.norrevia.hotelvip.adapter.HowToWorkAdapter;
import es.norrevia.hotelvip.beans.Howtowork;
import es.norrevia.hotelvip.util.ActivityPathResolver;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class MyhomeHowtoworkActivity extends AppCompatActivity {

    /**
     * Six entries, all pointing at MyhomeHowtoworkDetailActivity; their ids, the strings 1 to 6,
     * are what the detail screen receives.
     */
    private ArrayList<Howtowork> howtoworks = new ArrayList<Howtowork>() {{
        add(new Howtowork("1", "Wifi", "MyhomeHowtoworkDetailActivity"));
        add(new Howtowork("2", "Aire acondicionado", "MyhomeHowtoworkDetailActivity"));
        add(new Howtowork("3", "Lavadora y secadora", "MyhomeHowtoworkDetailActivity"));
        add(new Howtowork("4", "Horno y vitrocerámica", "MyhomeHowtoworkDetailActivity"));
        add(new Howtowork("5", "Sofá cama", "MyhomeHowtoworkDetailActivity"));
        add(new Howtowork("6", "Calefacción", "MyhomeHowtoworkDetailActivity"));
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_myhome_howtowork);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        HowToWorkAdapter adapter = new HowToWorkAdapter(this, howtoworks);
        ListView listView = (ListView) findViewById(R.id.howtoworklist);
        listView.setAdapter(adapter);
        // The header is added as not selectable, so it takes no clicks but shifts every item's
        // position by one.
        listView.addHeaderView((ViewGroup) getLayoutInflater().inflate(R.layout.header_howtowork, listView, false), null, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Positions include the header row
                    Howtowork how = howtoworks.get(position - listView.getHeaderViewsCount());
                    // The action names an activity class in the app's package
                    Intent intent = new Intent(MyhomeHowtoworkActivity.this, Class.forName(ActivityPathResolver.getActivityPackage(MyhomeHowtoworkActivity.this) + "." + how.getAction()));
                    intent.putExtra("howtoworkid", how.getId());
                    startActivity(intent);
                } catch (Exception ex) {
                    // Any failure, such as an action that does not resolve to a class, is only
                    // logged, and the tap does nothing.
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
