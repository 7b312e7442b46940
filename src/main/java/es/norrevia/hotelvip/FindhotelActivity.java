/*
 * Lets the user pick a hotel in one of two ways. Guest code path: HVUserLoader checks the code in
 * and saves the returned user; GuestCodeChecker links the user's hotel id to the Firebase user id;
 * then HotelLoader fetches that hotel. All-hotels path: the button clears the session and loads
 * hotel 169 directly. HotelLoader saves the hotel and closes this screen, first starting
 * MainActivity when the screen was opened from InitActivity. Each step continues only on success
 * and otherwise stops with no message.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import es.norrevia.hotelvip.adapter.HotelSearchAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.hotelvip.beans.HotelSearch;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FindhotelActivity extends BaseActivity {
    TextView section1Label1;
    TextView section1Label2;
    EditText guestCodeInput;
    Button enterButton;
    TextView section2Label1;
    TextView section2Label2;
    EditText hotelSearchInput;
    Button allHotelsButton;
    View searchView;
    /**
     * The "FROM" intent extra. "InitActivity" turns off back navigation and sends a loaded hotel
     * on to MainActivity.
     */
    String from;
    private HotelSearchAdapter adapter = null;

    private void hideSearchView() {
        searchView.setVisibility(View.GONE);
    }

    /**
     * Runs HotelLoader with a single hotel id.
     */
    private void loadHotel(Long hid) {
        HotelLoader loader = new HotelLoader();

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hid);
    }

    private void setupTexts() {
        getSupportActionBar().setTitle(getString(R.string.findhotel_title));

        section1Label1.setText(getString(R.string.findhotel_section_1_label1));
        section1Label2.setText(getString(R.string.findhotel_section_1_label2));
        guestCodeInput.setHint(getString(R.string.findhotel_section_1_input));
        enterButton.setText(getText(R.string.findhotel_section_1_button));
        allHotelsButton.setText(getText(R.string.findhotel_enter_as_guest));
    }

    @Override
    public void onBackPressed() {
        // Opened from InitActivity, back is ignored, so the user has to pick a hotel before
        // leaving.
        if (from != null && from.equals("InitActivity")) {

            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are read before super.onCreate, and requestWindowFeature must run before
        // setContentView. Without a saved hotel, the screen shows no title or action bar.
        from = getIntent().getStringExtra("FROM");

        hotel = HotelvipApp.getInstance().getHotel();

        if (hotel == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getSupportActionBar().hide();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findhotel);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView = (ImageView) findViewById(R.id.imageiv);
        imageView.setImageDrawable(null);

        // Both images are drawables looked up by name at runtime, not by a compiled R id.
        Glide.with(getApplicationContext()).load(Integer.valueOf(getResources().getIdentifier("hotelvip_findhotel", "drawable", getPackageName()))).into(imageView);

        ImageView system = (ImageView) findViewById(R.id.logoiv);
        system.setImageDrawable(null);

        Glide.with(getApplicationContext()).load(Integer.valueOf(getResources().getIdentifier("hotelvip_findhotel_logo", "drawable", getPackageName()))).into(system);

        searchView = (View) findViewById(R.id.searchhotelv);
        section2Label1 = (TextView) findViewById(R.id.sec2lbl1tv);
        section2Label2 = (TextView) findViewById(R.id.sec2lbl2tv);
        hotelSearchInput = (EditText) findViewById(R.id.findhotelet);
        section1Label1 = (TextView) findViewById(R.id.sec1lbl1tv);
        section1Label2 = (TextView) findViewById(R.id.sec1lbl2tv);
        guestCodeInput = (EditText) findViewById(R.id.guestcodeet);
        enterButton = (Button) findViewById(R.id.enterbtn);
        allHotelsButton = (Button) findViewById(R.id.allhotelbtn);

        hideSearchView();
        setupTexts();

        // Keeps the keyboard closed when the screen opens with a text field present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        enterButton.setBackgroundColor(primaryColor);
        allHotelsButton.setBackgroundColor(primaryColor);

        // Button
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // A null or empty guest code does nothing.
                if (guestCodeInput.getText() != null && !guestCodeInput.getText().toString().isEmpty()) {
                    HVUserLoader userLoader = new HVUserLoader();

                    userLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, guestCodeInput.getText().toString());
                }
            }
        });

        allHotelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The session is cleared first, then the hotel with id 169 is loaded.
                HotelvipApp.getInstance().clearSession();

                loadHotel(169L);

            }
        });

        adapter = new HotelSearchAdapter(this, new ArrayList<HotelSearch>());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    public class HotelLoader extends AsyncTask<Long, Void, Hotel> {
        private final HotelApiV5 api = new HotelApiV5();

        /**
         * Runs off the main thread and reads only args[0]. Null comes back on a negative result
         * code, a missing "hotel" key or any exception.
         */
        protected Hotel fetchHotel(final Long... args) {
            Hotel hotel = null;

            try {
                Long hid = args[0];

                String response = api.getHotelInformation(hid);

                if (api.parseResultCode(response) >= 0) {
                    JSONObject json = new JSONObject(response);

                    if (json.has("hotel")) {
                        json = json.getJSONObject("hotel");

                        hotel = new Hotel(json);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return hotel;
        }

        protected void onHotelLoaded(Hotel hotel) {
            // A failed fetch passes null here, and the screen stays open.
            if (hotel == null) {
                return;
            }

            // The hotel is saved before any navigation, so the next screen can read it from the
            // app.
            HotelvipApp.getInstance().saveHotel(hotel);

            // Only the InitActivity path clears NEEDS_TO_REFRESH and starts MainActivity.
            // Otherwise the screen just finishes back to its caller.
            if (from != null && from.equals("InitActivity")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean("NEEDS_TO_REFRESH", false);
                editor.apply();

                Intent intent = new Intent(FindhotelActivity.this, MainActivity.class);
                startActivity(intent);
            }

            FindhotelActivity.this.finish();
        }

        @Override
        protected Hotel doInBackground(Long... args) {
            return fetchHotel(args);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Hotel hotel) {
            onHotelLoaded(hotel);
        }

        @Override
        protected void onCancelled() {
        }
    }


    public class GuestCodeChecker extends AsyncTask<Object, Void, Boolean> {

        private final HotelApiV2 guestApi = new HotelApiV2();

        /**
         * Expects args[0] as the Long hotel id and args[1] as the String Firebase user id. Any
         * failure, including a wrong type, yields false.
         */
        protected Boolean checkGuestCode(final Object... args) {
            Boolean isOk = false;

            try {
                Long hid = (Long) args[0];
                String fuid = (String) args[1];

                String response = guestApi.updateUserHotel(hid, fuid);

                if (response != null && !response.isEmpty()) {
                    // Drops the first character and the last two before parsing. A 10-character
                    // response parses characters 1 to 7. Responses shorter than three characters
                    // throw here and end as false.
                    JSONObject json = new JSONObject(response.substring(1, response.length() - 2));
                    if (json.has("isOk")) {
                        isOk = json.getBoolean("isOk");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return isOk;
        }


        protected void onGuestChecked(Boolean isOk) {
            // The hotel id comes from the user saved by onUserLoaded, not from the id sent to the
            // server, though both come from the same user object.
            if (isOk) {
                HotelLoader loader = new HotelLoader();
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HotelvipApp.getInstance().getHVUser().getHotelid());
            }
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            return checkGuestCode(args);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean user) {
            onGuestChecked(user);
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class HVUserLoader extends AsyncTask<String, Void, HVUser> {
        private final HotelApiV5 api = new HotelApiV5();

        /**
         * Checks the code in with HotelApiV5 and maps the "hvuser" object to HVUser with Gson. It
         * returns null on a negative result code, a missing key or any exception.
         */
        protected HVUser fetchUser(String... codes) {
            HVUser user = null;

            try {
                String code = codes[0];

                String response = api.guestCheckIn(code);

                if (api.parseResultCode(response) >= 0) {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("hvuser")) {
                        String jsonUser = jsonObject.getJSONObject("hvuser").toString();

                        Gson gson = new Gson();

                        user = gson.fromJson(jsonUser, HVUser.class);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return user;
        }

        protected void onUserLoaded(HVUser user) {
            if (user != null) {
                // The user is saved before the check starts; onGuestChecked later reads the hotel
                // id back through getHVUser().
                HotelvipApp.getInstance().saveUser(user);
                String fuid = HotelvipApp.getInstance().getFirebaseUserId();

                GuestCodeChecker checker = new GuestCodeChecker();
                // Arguments are passed as Objects in the order checkGuestCode casts them: hotel id
                // first, then the Firebase user id.
                checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getHotelid(), fuid);
            }
        }

        @Override
        protected HVUser doInBackground(String... codes) {
            return fetchUser(codes);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(HVUser user) {
            onUserLoaded(user);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
