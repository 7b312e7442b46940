/*
 * Fetches a door key from the hotel API, authorizes it with the lock framework, then scans for
 * nearby doors over Bluetooth and opens the one the user picks. Control flows from onStart through
 * FetchKeyTask, authenticateKey and authenticate, then to scanForDoors and syncAndScan, which
 * registers the scan listener whose results refill the door grid. The stored auth code and the
 * last full-sync time live in the default SharedPreferences and decide whether authorization and a
 * full sync can be skipped. The foundDoors list is shared with DoorAdapter, and doorOpening blocks
 * a second open request until the current one reports back.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydavo.ble.Permission;
import com.sydavo.ble.SensorTuning;
import com.sydavo.ble.SyncError;
import com.sydavo.ble.Framework;
import com.sydavo.ble.LocationProvider;
import com.sydavo.ble.SyncRequest;
import com.sydavo.ble.SyncType;

import es.norrevia.hotelvip.adapter.DoorAdapter;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.OpenDoorOnityKey;
import es.norrevia.hotelvip.util.ActivityPathResolver;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Acts as the framework's location provider and as an Observer of Bluetooth state changes.
 */
public class OpenDoorActivity
        extends BaseActivity
        implements LocationProvider, Observer {

    private ProgressBar waitProgress;
    private Button openButton;
    private GridView doorsGrid;
    private TextView roomText;
    private TextView waitText;
    private DoorAdapter adapter;
    /**
     * Set in onStart and update; when false, ensureBluetooth stops scanning and asks the user to
     * enable Bluetooth.
     */
    private boolean bluetoothEnabled;
    private String hostName = "dkintekey.keytest.net";
    private String defaultPin = "1234";
    /**
     * Set only from FetchKeyTask.handleResult on a successful fetch; openClick later reads its
     * PIN.
     */
    private OpenDoorOnityKey onityKey = null;
    /**
     * The same list instance is handed to DoorAdapter in onCreate, so it must be changed in place
     * and never reassigned.
     */
    private ArrayList<Permission> foundDoors = new ArrayList<Permission>();
    /**
     * Position in foundDoors of the door picked in the grid; openClick checks it against the
     * current size because a rescan can shrink the list.
     */
    private int selectedIndex = 0;
    /**
     * True from showOpening until showSlideToOpen, so repeated taps on the open button are ignored
     * while a request is pending.
     */
    private boolean doorOpening = false;
    /**
     * Returns 1 when the stored auth code equals auth, so no new authorization is needed and the
     * caller scans at once; otherwise returns 0 and the scan starts from callback once authorize
     * finishes. A different stored code is cleared first, which also drops the last-sync time, so
     * the next scan forces a full sync. Exceptions from authorize open LogActivity instead of
     * propagating.
     */
    private int authenticate(String iden, String auth, final Framework.CompletionCallback callback) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String localAuth = null;
        if(prefs.contains("HOTELVIP_ONITY_IS_AUTH")) {
            localAuth = prefs.getString("HOTELVIP_ONITY_IS_AUTH", null);
        }

        if(localAuth != null && localAuth.equals(auth)) {
            connectGateway(iden);
            return 1;
        }
        if(localAuth != null && !localAuth.equals(auth)) {
            clearAuth();
            connectGateway(iden);
            // Clearing the local copy sends a changed code into the authorize branch below.
            localAuth = null;
        }
        if(localAuth == null) {
            try {
                connectGateway(iden);
                Framework.getInstance().authorize(auth, hotel.getOpendoor_onity_url(), hotel.getOpendoor_onity_pin(), callback);
            } catch(Exception ex) {
                Intent intentShow = new Intent(this, LogActivity.class);
                intentShow.putExtra("LOG", ex.getStackTrace());
                startActivity(intentShow);
            }
        }
        return 0;
    }
    /**
     * Syncs at most once per 24 hours before handing tuning to the framework. With lastSync three
     * hours ago, lastSync is at least diff, so storeRecord runs directly. With no stored time (-1)
     * or one older than 24 hours, a full sync runs first. That sync runs only if the framework is
     * initialized and has no last record; otherwise nothing is started.
     */
    private void syncAndScan(final SensorTuning tuning) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastSync = prefs.getLong("HOTELVIP_ONITY_LAST_SYNC", -1);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, so diff is the moment exactly one day ago.
        long diff = new Date().getTime() - 1000 * 60 * 60 * 24;
        if(lastSync != -1 && lastSync>=diff){
            Framework.getInstance().storeRecord(tuning);
        } else {
            if(Framework.getInstance() != null && Framework.getInstance().getLastRecord() == null) {
                syncGateway(new Framework.CompletionCallback() {
                    @Override
                    public void onComplete(SyncError error) {
                        if (error == null) {
                            SharedPreferences.Editor ed = prefs.edit();
                            // Recording the time only on success keeps a failed sync from
                            // suppressing the next attempt.
                            ed.putLong("HOTELVIP_ONITY_LAST_SYNC", new Date().getTime());
                            ed.commit();
                            Framework.getInstance().storeRecord(tuning);
                        } else {
                            System.out.println(error.getMessage());
                            showError(getString(R.string.opendoor_title));
                        }
                    }
                });
            }
        }
    }

    /**
     * Always requests a full sync; the callback is optional and attached only when given.
     */
    private void syncGateway(Framework.CompletionCallback callback) {
        SyncRequest req = SyncRequest.create(SyncType.TRSyncTypeFull);
        if (callback != null){
            req.setCallback(callback);
        }
        Framework.getInstance().startSync(req);
    }
    /**
     * Called from the scan listener with the latest results; the grid gets one column per door, so
     * all doors appear in a single row.
     */
    private void onDoorsFound(ArrayList<Permission> list) {
        foundDoors.clear();
        foundDoors.addAll(list);
        doorsGrid.setNumColumns(foundDoors.size());
        adapter.notifyDataSetChanged();
        // An empty result keeps the search message visible instead of the grid.
        if(list.size() > 0) {
            hideLoading();
        } else {
            showWaiting(getString(R.string.opendoor_waiting_search_lock));
        }
    }

    /**
     * Initializes the framework singleton on first use with iden, then registers this activity as
     * its location provider. If initialize returns an error, the method returns early and no
     * provider is set.
     */
    private void connectGateway(String iden) {
        try {
            if (Framework.getInstance() == null) {
                try {
                    SyncError res = Framework.initialize(getApplicationContext(), iden);
                    if (res != null) {
                        System.out.println(res.toString());
                        return;
                    }
                } catch (Exception ex) {
                    Intent intentShow = new Intent(this, LogActivity.class);
                    intentShow.putExtra("LOG", ex.getStackTrace());
                    startActivity(intentShow);
                }
            }
            Framework.getInstance().setLocationProvider(this);
        }
        catch(Exception ex){
            Intent intentShow = new Intent(this, LogActivity.class);
            intentShow.putExtra("LOG", ex.getStackTrace());
            startActivity(intentShow);
        }
    }

    /**
     * No location is supplied to the framework.
     */
    @Override
    public Location getLocation(){
        return null;
    }

    /**
     * Returns the current flag after stopping any scan and showing the Bluetooth dialog when it is
     * off.
     */
    private boolean ensureBluetooth(){
        if (!bluetoothEnabled){
            stopScan();
            showBluetoothRequired();
        }

        return bluetoothEnabled;
    }

    /**
     * Runs only when a key with an auth code has been fetched. The callback saves the auth code as
     * the stored one only after a successful authorize, so a failed attempt is retried in full
     * next time.
     */
    private void authenticateKey(){
        if(this.onityKey != null && this.onityKey.getAuthcode() != null) {
            showWaiting(getString(R.string.opendoor_waiting_search_lock));
            final Framework.CompletionCallback callback = new Framework.CompletionCallback() {
                @Override
                public void onComplete(SyncError error) {
                    if (error != null) {
                        System.out.println(error.getMessage());
                        showError(getString(R.string.opendoor_title));
                        return;
                    }
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("HOTELVIP_ONITY_IS_AUTH", onityKey.getAuthcode());
                    ed.commit();
                    scanForDoors();
                }
            };
            // A key flagged for forced sync drops the last-sync time, so syncAndScan does a full
            // sync even within 24 hours.
            if(this.onityKey.isForcesync()){
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("HOTELVIP_ONITY_LAST_SYNC");
                ed.commit();
            }
            // The hotel PIN is passed as the identifier for framework initialization.
            int res = authenticate(hotel.getOpendoor_onity_pin(), onityKey.getAuthcode(), callback);
            // A result of 1 means no callback will fire, so the scan must start here.
            if(res == 1){
                scanForDoors();
            }
        }
    }
    /**
     * Any exception while building the scanner or starting the sync is shown in LogActivity.
     */
    private void scanForDoors(){
        try {
            SensorTuning tuning = createScanner();
            syncAndScan(tuning);
        }
        catch(Exception ex){
            Intent intentShow = new Intent(this, LogActivity.class);
            intentShow.putExtra("LOG", ex.getStackTrace());
            startActivity(intentShow);
        }
    }
    /**
     * Removes the framework's authorization and both stored preferences together, so a later scan
     * also does a full sync.
     */
    private void clearAuth(){
        Framework.removeAuthorization(getApplicationContext());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("HOTELVIP_ONITY_IS_AUTH");
        ed.remove("HOTELVIP_ONITY_LAST_SYNC");
        ed.commit();

    }
    /**
     * Does nothing when the framework has not been initialized yet, so it can be called from
     * onStop or onDestroy at any time.
     */
    private void stopScan(){
        if(Framework.getInstance() != null) {
            Framework.getInstance().clearState();
        }
    }
    /**
     * Builds the scan settings with ratio 0.5 and a minimum RSSI of -120. Only onResults affects
     * the UI, by refilling the door grid; the other callbacks only print.
     */
    private SensorTuning createScanner(){
        SensorTuning tuning = SensorTuning.create();
        tuning.setRatio(.5f);
        tuning.setMinRssi(-120);
        tuning.setListener(new SensorTuning.TuningListener() {
            @Override
            public void onStart() {
                System.out.println("SCAN STARTED");
            }

            @Override
            public void onResults(ArrayList<Permission> foundDoors) {
                onDoorsFound(foundDoors);
            }

            @Override
            public void onStateChanged(boolean scanning, SyncError error) {
                if (error != null) {
                    System.out.println(error.getMessage());
                }
            }

            @Override
            public void onStop() {
                System.out.println("SCAN ENDED");
            }
        });
        return tuning;
    }

    /**
     * Scanning is stopped before the query. The callback always resets the button to the slide
     * state, whether the query failed or reported the door open, which clears doorOpening for the
     * next attempt.
     */
    public void openDoor(Permission door, String doorPin){
        stopScan();
        Framework.getInstance().queryData(door, doorPin, true, new Framework.DataCallback() {
            @Override
            public void onData(Permission p, boolean doorStatus, SyncError error) {
                if (error != null){
                    // An error occurred while querying data
                    System.out.println("ERROR");
                }
                if (doorStatus){
                    System.out.println("ABIERTO");
                }

                // Resets "Opening..." label to "Slide to Open"
                showSlideToOpen();
            }
        });
    }

    /**
     * Inner class, so it can write the fetched key into the activity and drive its dialogs. Result
     * codes: 0 success, 10001 response without a key, -1 no user, no token or a thrown exception,
     * and any other value as returned by parseResultCode.
     */
    public class FetchKeyTask extends AsyncTask<Void, Void, Integer> {

        private final HotelApiV5 client = new HotelApiV5();
        /**
         * Parsed off the main thread and only copied to the activity in onPostExecute, which runs
         * on the main thread.
         */
        private OpenDoorOnityKey onityKey;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaiting(getString(R.string.opendoor_waiting_key));
        }

        protected Integer doInBackground(Void... urls) {
            return fetchKey(urls);
        }

        protected Integer fetchKey(Void... urls) {
            // Stays -1 when the token or the user is missing, which handleResult shows as a
            // general error.
            int result = -1;

            try{
                String firebaseToken  = HotelvipApp.getInstance().getFirebaseUserId();
                HVUser user           = HotelvipApp.getInstance().getHVUser();

                if(firebaseToken != null && user != null){
                    String response = client.getOpenDoorOnityKey(user.getToken(),firebaseToken);
                    result = client.parseResultCode(response);
                    // If parsing throws after the code was 0, the key stays null and handleResult
                    // falls through to the error dialog.
                    if(result == 0){
                        JSONObject jObj = new JSONObject(response);
                        if(!jObj.has("onitykey")){
                            result = 10001;
                        }
                        else {
                            this.onityKey = new OpenDoorOnityKey(jObj.getJSONObject("onitykey"));
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected void onCancelled() {
            hideLoading();
            showError(getString(R.string.opendoor_title));
        }

        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * Each known code maps to its own dialog; only code 0 with a parsed key continues to
         * authorization.
         */
        protected void handleResult(Integer result){
            if( result == 0 && this.onityKey != null){
               OpenDoorActivity.this.onityKey = this.onityKey;
               authenticateKey();
            }
            else if(result == 10001){
               showNoKeys();
            }
            else if(result == 2010){
               showExpiredDialog();
            }
            else if(result == 2201){
               showNoMoreKeys();
            }
            else{
               showError(getString(R.string.opendoor_title));
			}
        }
    }
    /**
     * The button labels and listeners pair by index: Retry restarts the whole fetch and authorize
     * sequence, and Cancel closes the activity.
     */
    @Override
    public void showError(String message) {
        showDialog(message,
                getString(R.string.general_error_general_text),
                new ArrayList<String>() {{
                    add(getString(R.string.general_retry));
                    add(getString(R.string.general_cancel));
                }},
                new ArrayList<DialogInterface.OnClickListener>() {{
                    add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startFetchKey();
                        }
                    });
                    add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }});
    }
    /**
     * Its only button closes the activity, so the user must enable Bluetooth and reopen the
     * screen.
     */
    public void showBluetoothRequired(){

        showDialog(getString(R.string.general_error_bluetooth_required_title),
                getString(R.string.general_error_bluetooth_required_text),
                new ArrayList<String>() {{
                    add(getString(R.string.general_close));
                }},
                new ArrayList<DialogInterface.OnClickListener>() {{
                    add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }});
    }
    /**
     * hideLoading hides both the spinner and the text, then the text alone is shown again with the
     * new message.
     */
    public void showWaiting(String text){
        hideLoading();
        waitText.setVisibility(View.VISIBLE);
        waitText.setText(text);
    }
    public void showNoMoreKeys() {

            showDialog(getString(R.string.opendoor_title),
                       getString(R.string.opendoor_error_nomorekeys),
                    new ArrayList<String>() {{
                        add(getString(R.string.general_ok));

                    }},
                    new ArrayList<DialogInterface.OnClickListener>() {{
                        add(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                    }});
    }
    public void showNoKeys(){

            showDialog(getString(R.string.opendoor_title),
                    getString(R.string.opendoor_error_nokeys),
                    new ArrayList<String>() {{
                        add(getString(R.string.general_ok));
                    }},
                    new ArrayList<DialogInterface.OnClickListener>() {{
                        add(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }});
    }

    public void setupTitle() {
        getSupportActionBar().setTitle(getString(R.string.opendoor_title));
    }
    /**
     * Casting the background requires openBtn to have a GradientDrawable background in the layout;
     * primaryColor comes from BaseActivity.
     */
    public void showOpening() {
        doorOpening = true;
        ((GradientDrawable)openButton.getBackground()).setColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.white));
        openButton.setText(getText(R.string.opendoor_slider_text_isopen));
        openButton.setTextColor(primaryColor);
    }
    public void showSlideToOpen() {
        doorOpening = false;
        ((GradientDrawable)openButton.getBackground()).setColor(primaryColor);
        openButton.setText(getText(R.string.opendoor_slider_text_slideto));
        openButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(),R.color.white));

    }

    /**
     * Hides the open button and room label until a door is chosen in the grid.
     */
    public void showLoading(){
        waitProgress.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.GONE);
        roomText.setVisibility(View.GONE);
        waitText.setText("");
    }
    public void hideLoading(){
        waitProgress.setVisibility(View.GONE);
        waitText.setVisibility(View.GONE);
    }

    public void startFetchKey(){
        // Runs on the thread pool executor, so a retry does not wait behind other AsyncTasks in
        // the serial queue.
        new OpenDoorActivity.FetchKeyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opendoor);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The click listener below uses roomText and openButton, which are assigned further down;
        // this works because clicks only come after onCreate returns.
        doorsGrid = (GridView) this.findViewById(R.id.doorsList);

        doorsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The index is also stored as the button tag, and the button and room label are
                // shown only once a door is chosen.
                selectedIndex = position;
                Permission door = foundDoors.get(selectedIndex);
                roomText.setText(getText(R.string.opendoor_room)+" "+door.getName());
                openButton.setTag(selectedIndex);
                showSlideToOpen();
                openButton.setVisibility(View.VISIBLE);
                roomText.setVisibility(View.VISIBLE);
            }
        });

        //Gridview Adapter
        adapter = new DoorAdapter(this, foundDoors);
        doorsGrid.setAdapter(adapter);

        roomText    = (TextView) this.findViewById(R.id.roomtv);
        waitText    = (TextView) this.findViewById(R.id.waittv);
        openButton  = (Button)    this.findViewById(R.id.openBtn);
        // Must follow the openButton lookup, since it styles that button.
        showSlideToOpen();
        waitProgress = (ProgressBar) this.findViewById(R.id.waitProgress);
        waitProgress.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        setupTitle();
        showLoading();

        try {
            System.load("/system/lib/libutils.so");
        } catch (UnsatisfiedLinkError e) {
            Log.e("OpenDoorActivity", "ERROR: Could not load libutils.so");
        }
    }

    /**
     * Stops any scan so the framework does not keep working for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopScan();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each time the activity becomes visible, it checks Bluetooth and restarts the key fetch,
     * which leads to authorization and scanning again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Without a hotel or a signed-in user, no key can be fetched, so a dialog is shown
        // instead.
        if(hotel != null && HotelvipApp.getInstance().getHVUser() != null) {
            bluetoothEnabled = ActivityPathResolver.isBluetoothEnabled();
            if(!bluetoothEnabled){
                showBluetoothRequired();
            }
            else {
                startFetchKey();
            }
        }
        else{
            showDefaultUserRequiredDialog();
        }
    }

    /**
     * The scan is stopped whenever the activity leaves the screen; onStart starts the whole
     * sequence again on return.
     */
    @Override
    protected void onStop() {
        stopScan();
        super.onStop();
    }

    /**
     * Tap handler for the open button. The size check covers an empty or shrunken door list, and
     * the key PIN is the one fetched before any scan could start.
     */
    public void openClick(View v){
        if(!doorOpening && selectedIndex < foundDoors.size()) {
            Permission door = foundDoors.get(selectedIndex);
            showOpening();
            openDoor(door,this.onityKey.getPin());
        }
    }

    /**
     * A null value means Bluetooth is off, a Boolean gives the new state, and any other type keeps
     * the last state. Either way ensureBluetooth then stops scanning and shows the dialog if
     * Bluetooth is off.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (o == null) {
            bluetoothEnabled = false;
        } else if (o instanceof Boolean) {
            bluetoothEnabled = (Boolean) o;
        }
        ensureBluetooth();
    }



}
