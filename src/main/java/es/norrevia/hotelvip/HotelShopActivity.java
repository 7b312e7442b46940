/*
 * Lists the current hotel's shop items and lets the guest reserve or cancel them through Firebase
 * Realtime Database. LoadShopsTask fetches the catalogue through HotelApiV2. Once it arrives,
 * listenForStatuses subscribes to shop/<hid>/<Firebase user id>, whose children are keyed by list
 * position and carry a numeric "state". Each status update lands in the statuses map, and
 * applyStatuses copies the map onto the matching HotelShop objects and refreshes ShopAdapter.
 * Tapping an item either offers to cancel a pending reservation by removing its node, or refreshes
 * the user and asks to confirm a new reservation, which is then written to that node.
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

import es.norrevia.hotelvip.adapter.ShopAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.HotelShop;
import es.norrevia.hotelvip.beans.HotelShopOption;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotelShopActivity extends BaseActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private ShopAdapter adapter;
    /**
     * Backing list for the adapter, replaced by each successful load. An item's index in this list
     * is also the Firebase child key of its reservation.
     */
    private ArrayList<HotelShop> shops = new ArrayList<HotelShop>();
    /**
     * Status per item, keyed by list position as a string such as "0" or "3" and filled from
     * Firebase snapshots. Entries are only overwritten, never deleted, so a removed reservation is
     * stored as STATUS_NONE.
     */
    private Map<String, Integer> statuses = new HashMap<String, Integer>();

    /**
     * Assigned only inside listenForStatuses, so it stays null until the shop list has loaded;
     * removeListeners checks for that.
     */
    DatabaseReference shopsRef;
    ChildEventListener childListener;
    ValueEventListener valueListener;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    LoadShopsTask loadShopsTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new ShopAdapter(HotelShopActivity.this, shops);

        listView = (ListView)findViewById(R.id.shoplist);
        listView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.waitpb);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,  R.color.white), PorterDuff.Mode.SRC_IN);

        // The spinner shows from the start, and refreshShopList sets the title while the adapter
        // is still empty.
        showLoading();

        refreshShopList();

        // finish() does not stop onCreate; the else branch keeps loadShops from running without a
        // hotel id.
        if (hotel == null || hotel.getHid() == null) {
            finish();
        } else {
            loadShops();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached first so no Firebase callback touches the adapter during
        // teardown. cancel(false) lets a running request finish, but its result then goes to
        // onCancelled instead of onPostExecute.
        removeListeners();
        if (loadShopsTask != null) {
            loadShopsTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshShopList() {
        getSupportActionBar().setTitle(getString(R.string.shop_title));
        adapter.notifyDataSetChanged();
    }

    /**
     * Attaches two listeners to the same node. The value listener applies the whole snapshot on
     * the first read and after every change; the child listener handles single-child changes and
     * removals. An exception while building the reference or attaching the listeners shows an
     * error and no subscription is made.
     */
    private void listenForStatuses () {
        try {
            final String firebaseUserId = HotelvipApp.getInstance().getFirebaseUserId();
            valueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot.exists()) {
                            // Each child is one reservation keyed by list position. Firebase
                            // returns whole numbers as Long, hence the cast of "state".
                            for (DataSnapshot statusSnapshot : dataSnapshot.getChildren()) {
                                Map o = (Map)statusSnapshot.getValue();
                                String key = statusSnapshot.getKey();
                                Long value = (Long)o.get("state");

                                // Children without a key or a "state" are skipped, and their item
                                // keeps its previous status.
                                if (key != null && value != null) {
                                    statuses.put(key, value.intValue());
                                }
                            }
                        }

                        // Runs even when the node does not exist yet, so the adapter is refilled
                        // with the items' current statuses.
                        applyStatuses();

                    } catch (Exception e) {
                        showError(getString(R.string.shop_title));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showError(getString(R.string.shop_title));
                }
            };
            childListener = new ChildEventListener() {

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    String key = dataSnapshot.getKey();
                    if (key != null) {
                        // The value listener only walks the children that still exist, so without
                        // this reset a removed reservation would keep its old state in the map.
                        statuses.put(key, HotelShop.STATUS_NONE);
                    }

                    applyStatuses();
                }

                // New children are picked up by the value listener, which fires on every change
                // under the node.
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    String key = dataSnapshot.getKey();
                    Map map = (Map)dataSnapshot.getValue();

                    Long value = (Long)map.get("state");

                    if (key != null && value != null) {
                        statuses.put(key, value.intValue());
                    }

                    applyStatuses();
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            // Path is shop/<hotel id>/<Firebase user id>. onItemClicked and RequestShopItemTask
            // write and remove children under this same path.
            shopsRef = FirebaseDatabase.getInstance().getReference().child("shop").child(hotel.getHid()).child(firebaseUserId);
            shopsRef.addValueEventListener(valueListener);
            shopsRef.addChildEventListener(childListener);
        } catch (Exception e) {
            showError (getString(R.string.shop_title));
        }
    }


    public void showLoading() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Does not call showLoading itself; the task's onPreExecute does, and it also clears the
     * current list.
     */
    public void loadShops() {
        loadShopsTask = new LoadShopsTask();
        loadShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * position is used both to index shops and as the Firebase reservation key, so both rely on
     * the list order at load time.
     */
    public void onItemClicked(final int position) {
        HVUser user = HotelvipApp.getInstance().getHVUser();
        if (hotel == null || user == null) {
            showDefaultUserRequiredDialog();
        } else {
            if (shops != null && shops.get(position) != null) {
                final HotelShop shop = shops.get(position);
                final String firebaseUserId = HotelvipApp.getInstance().getFirebaseUserId();
                // Without a Firebase user id, the tap does nothing and no dialog is shown.
                if (firebaseUserId != null) {
                    // A pending item offers cancellation; any other status starts a new request.
                    if (shop.getStatus() == HotelShop.STATUS_PENDING) {
                        ArrayList<String> buttonLabels = new ArrayList<String>() {{
                            add(getString(R.string.general_yes));
                            add(getString(R.string.general_no));
                        }};

                        ArrayList<DialogInterface.OnClickListener> buttonListeners = new ArrayList<DialogInterface.OnClickListener>() {{
                            add(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancel reserve
                                    final String reserveKey = String.valueOf(position);
                                    // Removing the node fires onChildRemoved, which resets this
                                    // item to STATUS_NONE in the list.
                                    FirebaseDatabase.getInstance().getReference().child("shop").child(hotel.getHid()).child(firebaseUserId).child(reserveKey).removeValue();
                                }
                            });
                            add(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Do nothing
                                }
                            });

                        }};

                        // Labels and listeners are built in the same order: Yes cancels, No does
                        // nothing.
                        showDialog(getString(R.string.shop_title), getString(R.string.shop_cancel_confirmation), buttonLabels, buttonListeners);
                    } else {
                        // The user is refreshed in the background before the confirmation dialog
                        // appears.
                        RequestShopItemTask task = new RequestShopItemTask(shop, position, firebaseUserId);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }

    /**
     * Copies statuses onto shops by index. Item i takes statuses["i"] when present and otherwise
     * keeps its own status. For example, with statuses {"1": PENDING} only the second item
     * changes. The adapter is then cleared and refilled from shops.
     */
    public void applyStatuses() {
        if (shops != null) {
            int i = 0;
            for (HotelShop shop : shops) {
                Integer status = statuses.get(String.valueOf(i));
                if (status != null) {
                    shop.setStatus(status);
                }
                i++;
            }
        }
        // When shops is null, the adapter ends up empty.
        adapter.clear();
        adapter.addAll(shops);
        adapter.notifyDataSetChanged();
    }

    /**
     * Safe to call before listenForStatuses has run, because each removal is guarded by null
     * checks.
     */
    public void removeListeners() {
        if (shopsRef != null && valueListener != null) {
            shopsRef.removeEventListener(valueListener);
        }

        if (shopsRef != null && childListener != null) {
            shopsRef.removeEventListener(childListener);
        }
    }


    public class LoadShopsTask extends AsyncTask<Void, Void, ArrayList<HotelShop>> {

        private final HotelApiV2 shopApi = new HotelApiV2();

        @Override
        protected ArrayList<HotelShop> doInBackground(Void... params) {
            ArrayList<HotelShop> shops = null;

            try {
                String result = shopApi.getShop(hotel.getHid());
                if (result != null && !result.isEmpty()) {
                    // Drops the first character and the last two before parsing, so the JSON array
                    // must sit inside one leading and two trailing characters. For example, a
                    // 10-character response keeps characters 1 through 7.
                    JSONArray jsonArray = new JSONArray(result.substring(1, result.length()-2));
                    // The list is assigned before the loop, so an exception partway through
                    // returns the items parsed so far.
                    shops = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject shopObj = jsonArray.getJSONObject(i);
                        HotelShop shop = new HotelShop(shopObj);
                        shops.add(shop);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return shops;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            // Clears the previous list so a reload never shows stale items. A null result leaves
            // the list empty and shows an error.
            shops = null;
            adapter.clear();
        }

        @Override
        protected void onPostExecute(ArrayList<HotelShop> result) {
            onShopsLoaded(result);
        }

        @Override
        protected void onCancelled() {
            showContent();
        }

        protected void onShopsLoaded(ArrayList<HotelShop> result) {
            if (result != null) {
                shops = result;
                adapter.addAll(shops);
                adapter.notifyDataSetChanged();
                // Status listening starts only after the items exist, so applyStatuses has objects
                // to map onto.
                listenForStatuses();
                showContent();
            } else {
                showContent();
                // The spinner is removed first; the list stays empty because onPreExecute cleared
                // it.
                showError(getString(R.string.shop_title));
            }
        }
    }

    /**
     * Refreshes the user in the background, then on the UI thread asks the guest to confirm. On
     * OK, it writes the reservation to shop/<hid>/<userId>/<position>.
     */
    public class RequestShopItemTask extends AsyncTask<Void, Void, Boolean> {

        private final HotelApiV5 infoApi = new HotelApiV5();
        private HotelShop shop;
        private int position;
        private String userId;

        public RequestShopItemTask(HotelShop shop, int position, String userId) {
            this.shop = shop;
            this.position = position;
            this.userId = userId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Force Refresh the user
            try {
                HotelvipApp.getInstance().refreshUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns true; a failed refresh is only logged, and showConfirmation checks
            // the user again afterwards.
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showConfirmation(result);
        }

        @Override
        protected void onCancelled() {
            showContent();
        }

        protected void showConfirmation(Boolean result) {

            HVUser user = HotelvipApp.getInstance().getHVUser();

            // The user may still be missing after the refresh, in which case the guest is prompted
            // instead of shown the confirmation.
            if (hotel == null || user == null) {
                showDefaultUserRequiredDialog();
            } else {
                // Request confirmation
                ArrayList<String> buttonLabels = new ArrayList<String>() {{
                    add(getString(R.string.general_ok));
                    add(getString(R.string.general_cancel));
                }};

                ArrayList<DialogInterface.OnClickListener> buttonListeners = new ArrayList<DialogInterface.OnClickListener>() {{
                    add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Preparar datos
                            HVUser user = HotelvipApp.getInstance().getHVUser();
                            // The selected option's id packs the item id and quantity as
                            // "<item>-<quantity>". For example, "12-3" gives item "12", and the
                            // lines below read quantity "3" from the same id.
                            String itemId = ((HotelShopOption) shop.getOptions().get(shop.getOptionselected())).getId();
                            if (itemId == null) {
                                itemId ="0";
                            } else {
                                itemId = itemId.split("-")[0];
                            }

                            String quantity = ((HotelShopOption) shop.getOptions().get(shop.getOptionselected())).getId();
                            if (quantity == null ) {
                                quantity ="0";
                            } else {
                                quantity = quantity.split("-")[1];
                            }

                            String title = shop.getTitle();
                            if (title == null ) {
                                title ="";
                            }

                            String price = ((HotelShopOption) shop.getOptions().get(shop.getOptionselected())).getPrice();
                            if (price == null ) {
                                price ="0";
                            }

                            String username = user.getName();
                            if (username == null ) {
                                username ="";
                            }
                            String room = user.getRoom();
                            if (room == null ) {
                                room ="";
                            }

                            // Final copies are needed because the anonymous HashMap initializer
                            // below cannot capture the reassigned locals.
                            final String itemIdf = itemId;
                            final String quantityf = quantity;
                            final String titlef = title;
                            final String pricef = price;
                            final String roomf = room;
                            final String usernamef = username;


                            // Realizar la reserva
                            FirebaseDatabase.getInstance().getReference().child("shop").child(hotel.getHid()).child(userId).child(String.valueOf(position)).updateChildren(new HashMap<String, Object>() {{
                                // updateChildren merges these fields into the position's node.
                                // Writing state PENDING makes both listeners mark the item as
                                // pending, and both timestamps are the current time in
                                // milliseconds.
                                put("id",itemIdf);
                                put("dateSelected",new Date().getTime());
                                put("iswithDate","0");
                                put("name",titlef);
                                put("price",pricef);
                                put("quantity",quantityf);
                                put("room",roomf);
                                put("state",HotelShop.STATUS_PENDING);
                                put("timeRequest", new Date().getTime());
                                put("username",usernamef);
                            }});

                        }
                    });
                    // Cancel leaves the item and Firebase untouched.
                    add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                }};

                // The item title is appended to the confirmation text after a space.
                showDialog(getString(R.string.shop_title), getString(R.string.shop_request_confirmation) + " " + shop.getTitle(), buttonLabels, buttonListeners);
            }
        }
    }

}
