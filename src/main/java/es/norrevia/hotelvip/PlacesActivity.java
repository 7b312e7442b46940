/*
 * Shows two place categories as tappable tiles and opens the activity named by the tapped
 * category. setupCategories binds category i to the views whose ids are named places_back_i and
 * places_title_i, and goToPlaceList recovers i from the tapped view's id name, so layout ids and
 * list order must match.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.beans.PlaceCategory;
import es.norrevia.hotelvip.util.ActivityPathResolver;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesActivity extends BaseActivity {

    private List<PlaceCategory> categories;

    private void setupCategories() {
        getSupportActionBar().setTitle(getString(R.string.around_title));

        // The categories available
        categories = new ArrayList<PlaceCategory>() {{
            add(new PlaceCategory("1", getString(R.string.around_category_eat), "eat", "PlaceListActivity"));
            add(new PlaceCategory("5", getString(R.string.around_category_do), "do", "PlaceListActivity"));
        }};

        // Use categories to setup widgets, image and text
        for (int i = 0; i < categories.size(); i++) {
            PlaceCategory category = categories.get(i);
            // Views and drawables are looked up by name at run time; category "eat" loads the
            // drawable named hoomvip_places_eat.
            ImageView backgroundImageView = (ImageView) findViewById(getResources().getIdentifier("places_back_" + i, "id", getPackageName()));
            TextView titleiv = (TextView) findViewById(getResources().getIdentifier("places_title_" + i, "id", getPackageName()));
            Glide.with(HotelvipApp.getAppContext()).load(Integer.valueOf(getResources().getIdentifier("hoomvip_places_" + category.getBackground(), "drawable", getPackageName()))).into(backgroundImageView);
            titleiv.setText(category.getText());
        }
    }

    public void goToPlaceList(View view) {
        try {
            // The index is the third underscore-separated part of the view's resource name:
            // "...:id/places_back_1" splits into "...:id/places", "back" and "1", selecting
            // categories.get(1).
            int num = Integer.parseInt(getResources().getResourceName(view.getId()).split("_")[2]);
            PlaceCategory category = categories.get(num);

            // The action "PlaceListActivity" resolves to that class in the app's base package; any
            // lookup or parse failure is caught and nothing opens.
            Class<?> activity = Class.forName(
                    ActivityPathResolver.getBasePackage(this) + "." + category.getAction());

            Intent intent = new Intent(this, activity);
            intent.putExtra("category", category);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupCategories();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
