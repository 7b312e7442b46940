/*
 * Shows the hotel's room service items in a list and lets the logged-in user request or cancel
 * each one through Firebase. onCreate starts LoadRoomServicesTask, which fetches and parses the
 * items from the hotel API in the background. On success it fills the adapter and calls
 * listenToRoomServices, which watches room_services/<hid>/<firebase user id>. Firebase events
 * record each request's state in stateByKey, keyed by list position, and refreshList copies those
 * states onto the items and redraws the list. A click either deletes a pending request or, after
 * RequestRoomServiceTask refreshes the session, writes a new pending request under the same
 * position key, so list order and Firebase keys must stay aligned.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.norrevia.hotelvip.adapter.RoomServiceAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.RoomService;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class RoomServiceActivity extends BaseActivity {

    /**
     * Built in onCreate over the initial roomServices list. Every later display change goes
     * through clear, addAll and notifyDataSetChanged on it.
     */
    private RoomServiceAdapter adapter; //custom adapter
    private ListView listView; //listview
    private ProgressBar progressBar; //progressbar
    /**
     * Replaced by the loaded list in showRoomServices and set to null while a load runs, so
     * readers check for null first. Its indexes double as the Firebase child keys.
     */
    private ArrayList<RoomService> roomServices = new ArrayList<>(); //roomservices
    /**
     * Keys are the Firebase child keys under the user's node, which the request and cancel paths
     * write as String.valueOf(position), so "0" maps to the first item. Entries are never removed;
     * a deleted request is stored as STATUS_NONE instead.
     */
    private Map<String, Integer> stateByKey = new HashMap<>(); //request states from firebase, keyed by list position

    //query firebase
    DatabaseReference roomServiceQuery;
    /**
     * Both listeners are created and attached together in listenToRoomServices and stay null until
     * a load succeeds, which is why removeListeners checks each one.
     */
    ValueEventListener valueListener;
    ChildEventListener childListener;

    /**
     * Paired with showList; each toggles both views so only one of the list and the spinner is
     * visible.
     */
    public void showProgress(){
        //show progress bar
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Set the title and refresh the adapter
     */
    private void applyTitle(){
        // Called in onCreate before the hotel check, so the title is set even when the activity is
        // about to finish.
        getSupportActionBar().setTitle(getString(R.string.roomservice_title));
        adapter.notifyDataSetChanged();
    }

    /**
     * On click item list we checking status request
     * @param position
     */
    public void onRoomServiceClick(final int position){

        //check if user is logged
        final HVUser user = HotelvipApp.getInstance().getHVUser();
        // Without a user or hotel a dialog asks for login and nothing is read or written.
        if (hotel == null || user == null) {
            showDefaultUserRequiredDialog();
            return;
        }

        //get roomservice and user
        if (roomServices == null || roomServices.get(position) == null) return;
        // roomServices is null while a load is in progress, so the check above makes clicks during
        // loading do nothing.
        final RoomService roomService = roomServices.get(position);
        final String firebaseUserId = HotelvipApp.getInstance().getFirebaseUserId();
        // Without a Firebase user id there is no node to write to or delete under, so the click is
        // ignored.
        if (firebaseUserId == null) return;

        //if is pending then we cancel request
        if(roomService.getStatus()==RoomService.STATUS_PENDING){
            // A pending item is cancelled rather than requested again: choosing yes deletes its
            // node at room_services/<hid>/<user>/<position>, which fires onChildRemoved and resets
            // the item to STATUS_NONE.
            showDialog(getString(R.string.roomservice_title), getString(R.string.roomservice_cancel_confirmation), new ArrayList<String>() {{
                add(getString(R.string.general_yes));
                add(getString(R.string.general_no));
            }}, new ArrayList<DialogInterface.OnClickListener>() {{
                add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
                        DatabaseReference reference = firebase.getReference();

                        DatabaseReference refHotel = reference.child("room_services").child(hotel.getHid());
                        DatabaseReference refUserId = refHotel.child(firebaseUserId);
                        DatabaseReference refPosition = refUserId.child(String.valueOf(position));

                        // Removing the whole node, rather than changing its state field, is what
                        // the child listener treats as a cancellation.
                        refPosition.removeValue();
                    }
                });
                // The no button only closes the dialog; a non-pending item instead starts
                // RequestRoomServiceTask.
                add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
            }});
        }else{
            //not pending so we show dialog to confirm
            new RequestRoomServiceTask(roomService,position,firebaseUserId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Show list
     */
    public void showList(){
        //show list
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Fetch room services
     */
    public void fetchRoomServices(){
        // Each call starts a separate load on the thread pool; onCreate calls it once.
        new LoadRoomServicesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refresh list with states updated
     */
    public void refreshList(){
        // Status is looked up by list index. For example, if stateByKey holds keys "0" and "2",
        // items 0 and 2 take those states and item 1 keeps whatever status it already had, from
        // the API or an earlier refresh.
        if(roomServices!=null) {
            int idx = 0;
            for (RoomService roomService : roomServices) {
                Integer state = stateByKey.get(String.valueOf(idx));
                if (state != null) {
                    roomService.setStatus(state);
                }
                idx++;
            }
        }

        //update adapter
        adapter.clear();
        // The adapter is rebuilt from the whole list instead of single rows, so each Firebase
        // event redraws every item.
        adapter.addAll(roomServices);
        adapter.notifyDataSetChanged();
    }

    /**
     * Remove the firebase listeners
     */
    public void removeListeners(){
        // The null checks cover an activity destroyed before a load succeeded, when no listener
        // was ever attached.
        if(roomServiceQuery!=null && valueListener!=null) roomServiceQuery.removeEventListener(valueListener);
        if(roomServiceQuery!=null && childListener!=null) roomServiceQuery.removeEventListener(childListener);
    }

    /**
     * Start query connection, listen to results and refresh list
     */
    private void listenToRoomServices(){
        // If building the path or attaching fails, an error is shown and roomServiceQuery stays
        // null, so removeListeners then does nothing.
        try{
            //get firebase user
            final String firebaseUserId = HotelvipApp.getInstance().getFirebaseUserId();

            //create event to reading all roomservices
            valueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Fires once with the current data and again after any change below the node,
                    // re-reading the state of each existing child; children without a state are
                    // skipped.
                    try {
                        //rooms list
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                // Each child is expected to be a map whose state is a number,
                                // which Firebase returns as Long; any other shape throws and is
                                // reported through showError.
                                Map<String, Object> roomservice = (Map<String, Object>) item.getValue();
                                String key = item.getKey();
                                Long state = (Long) roomservice.get("state");
                                if (key != null && state != null) {
                                    stateByKey.put(key, state.intValue());
                                }
                            }
                        }

                        //refresh list
                        refreshList();
                    }catch (Exception e){
                        showError(getString(R.string.roomservice_title));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showError(getString(R.string.roomservice_title));
                }
            };

            //event listening single room
            childListener = new ChildEventListener() {
                // The value listener only records states for children that still exist and would
                // leave a deleted request's old state in stateByKey, so removal is handled here by
                // storing STATUS_NONE.
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    //get key
                    String key = dataSnapshot.getKey();
                    if (key != null) {
                        stateByKey.put(key, RoomService.STATUS_NONE);
                    }

                    //refresh list
                    refreshList();
                }

                // Additions need no handling here because the value listener also fires when a
                // child is added.
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {}

                @Override
                public void onCancelled(DatabaseError databaseError) {}

                // Updates the state of a request that changed; this overlaps with the value
                // listener, so one change can refresh the list twice.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    //get data
                    String key = dataSnapshot.getKey();
                    Map<String, Object> roomservice = (Map<String, Object>) dataSnapshot.getValue();
                    Long state = (Long) roomservice.get("state");
                    if (key != null && state != null) {
                        stateByKey.put(key, state.intValue());
                    }

                    //refresh list
                    refreshList();
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            };

            //get query
            FirebaseDatabase firebase = FirebaseDatabase.getInstance();
            DatabaseReference reference = firebase.getReference();
            // Same path that the cancel and request handlers write to, so the listeners see the
            // user's own writes as well as changes made elsewhere.
            DatabaseReference refHotel = reference.child("room_services").child(hotel.getHid());
            roomServiceQuery = refHotel.child(firebaseUserId);

            //add events to listen
            roomServiceQuery.addValueEventListener(valueListener);
            // Both listeners share this reference; removeListeners detaches both from it in
            // onDestroy.
            roomServiceQuery.addChildEventListener(childListener);
        }catch (Exception exc){
            showError(getString(R.string.roomservice_title));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomservice);

        //show button back with an arrow and title
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //create adapter
        this.adapter = new RoomServiceAdapter(this,roomServices);

        //get listview
        listView = findViewById(R.id.roomservicelist);
        listView.setAdapter(adapter);

        //get progressbar
        progressBar = findViewById(R.id.waitpb);
        // SRC_IN tints the indeterminate spinner white while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        //show progress and apply title
        showProgress();
        applyTitle();

        //check if having hotel
        if(hotel==null || hotel.getHid()==null){
            // Without a hotel id there is neither an API query nor a Firebase path, so the
            // activity closes before loading.
            this.finish();
            return;
        }

        //fetch room services
        fetchRoomServices();
    }

    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy stops Firebase callbacks from refreshing the adapter of
        // a destroyed activity.
        removeListeners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow behaves like the back button; the event is still passed to
        // super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the room services from the api and then listens to their request states
     */
    public class LoadRoomServicesTask extends AsyncTask<Void, Boolean, ArrayList<RoomService>>{

        //api
        private final HotelApiV2 roomServiceApi = new HotelApiV2();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // Clearing the field makes onRoomServiceClick ignore clicks until the new list
            // arrives.
            roomServices = null;
            adapter.clear();
        }

        /**
         * Get room services
         * @param params
         * @return
         */
        protected ArrayList<RoomService> loadRoomServices(Void... params){
            try {
                // Runs on the background thread; a null or empty response makes the method return
                // null.
                String data = roomServiceApi.getRoomServices(hotel.getHid());
                if(data!=null && !data.isEmpty()) {
                    //get list
                    JSONArray list = new JSONArray(data.substring(1, data.length() - 2));
                    ArrayList<RoomService> roomServices = new ArrayList<>();
                    for (int idx = 0; idx < list.length(); idx++) {
                        //create roomservice
                        RoomService roomService = new RoomService(list.getJSONObject(idx));
                        roomServices.add(roomService);
                    }

                    //return room services
                    return roomServices;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Show list
         * @param roomServices
         */
        protected void showRoomServices(ArrayList<RoomService> roomServices){
            // A null result (empty response, parse error or network failure) hides the progress
            // bar and shows an error. In that case no Firebase listener is attached.
            if(roomServices!=null) {
                RoomServiceActivity.this.roomServices = roomServices; //variable global
                //show
                adapter.addAll(roomServices);
                adapter.notifyDataSetChanged();
                // Listeners are attached only after the field holds the loaded list, so
                // refreshList applies states to these items.
                listenToRoomServices();
                showList();
            } else {
                showList();
                showError(getString(R.string.roomservice_title));
            }
        }

        @Override
        protected ArrayList<RoomService> doInBackground(Void... params) {
            return loadRoomServices(params);
        }

        @Override
        protected void onPostExecute(ArrayList<RoomService> roomservices) {
            showRoomServices(roomservices);
        }

        @Override
        protected void onCancelled() {
            // A cancelled load still hides the progress bar.
            showList();
        }
    }

    /**
     * Refreshes the session and then asks to confirm the room service request
     */
    public class RequestRoomServiceTask extends AsyncTask<Void, Boolean, Boolean>{

        private final HotelApiV5 roomServiceApi = new HotelApiV5();
        //room service
        private RoomService roomService;
        private int position;
        private String userKey;

        /**
         * position is the list index used as the Firebase key; key is the Firebase user id whose
         * node is written.
         */
        public RequestRoomServiceTask(RoomService roomService, int position, String key){
            this.roomService = roomService;
            this.position = position;
            this.userKey = key;
        }

        /**
         * Refreshing session
         */
        protected Boolean refreshSession(Void... params){
            // A refresh failure is only logged and true is returned either way, so the
            // confirmation step runs after every refresh attempt.
            try{
                //refresh session
                HotelvipApp.getInstance().refreshUser();
            }catch (Exception exc){
                exc.printStackTrace();
            }
            return true;
        }

        /**
         * Show confirmation
         * @param canrequest result of the session refresh
         */
        protected void showConfirmation(Boolean canrequest){
            //get session
            final HVUser user = HotelvipApp.getInstance().getHVUser();
            // The user is read again after the refresh; if none is available, the login dialog
            // replaces the confirmation.
            if (hotel == null || user == null) {
                showDefaultUserRequiredDialog();
                return;
            }
            //show message request confirmation
            showDialog(getString(R.string.roomservice_title), getString(R.string.roomservice_request_confirmation)+" "+roomService.getTitle(), new ArrayList<String>() {{
                add(getString(R.string.general_ok));
                add(getString(R.string.general_cancel));
            }}, new ArrayList<DialogInterface.OnClickListener>(){{
                add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        HVUser user = HotelvipApp.getInstance().getHVUser();

                        //get variables from user and roomservice to request order
                        final String id = roomService.getOptions().get(roomService.getOptionselected()).getId();
                        final String idroomservice = id==null ? "0" : roomService.getOptions().get(roomService.getOptionselected()).getId().split("-")[0];
                        final String idquantity = id==null ? "0" : roomService.getOptions().get(roomService.getOptionselected()).getId().split("-")[1];
                        final String title = roomService.getTitle()==null ? "" : roomService.getTitle();
                        final String price = roomService.getOptions().get(roomService.getOptionselected()).getPrice()==null ? "0" : roomService.getOptions().get(roomService.getOptionselected()).getPrice();
                        // Null user fields are written as empty strings so each request field has
                        // a value.
                        final String username = user.getName()==null ? "" : user.getName();
                        final String room = user.getRoom()==null ? "" : user.getRoom();

                        //save the request in firebase
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference reference = database.getReference();
                        DatabaseReference refHotel = reference.child("room_services").child(hotel.getHid());
                        DatabaseReference refUserId = refHotel.child(userKey);
                        DatabaseReference refPosition = refUserId.child(String.valueOf(position));
                        // updateChildren writes these fields onto the node for this position with
                        // state STATUS_PENDING, so the child listener marks the item pending and
                        // the next click offers to cancel it.
                        refPosition.updateChildren(new HashMap<String, Object>() {{
                            put("id",idroomservice);
                            // dateSelected and timeRequest both hold the current time in
                            // milliseconds, taken from separate Date objects.
                            put("dateSelected", new Date().getTime());
                            put("iswithDate","0");
                            put("name",title);
                            put("price",price);
                            put("quantity",idquantity);
                            put("room",room);
                            put("state",RoomService.STATUS_PENDING);
                            put("timeRequest", new Date().getTime());
                            put("username",username);
                        }});
                    }
                });
                // Cancel only closes the dialog and writes nothing.
                add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });
            }});
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return refreshSession(params);
        }

        @Override
        protected void onPostExecute(Boolean canrequest) {
            // onPostExecute runs on the main thread, where the dialog can be shown.
            showConfirmation(canrequest);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // A cancelled request still leaves the list visible.
            showList();
        }
    }
}
