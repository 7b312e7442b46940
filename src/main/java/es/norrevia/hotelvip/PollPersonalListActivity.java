/*
 * Lists the hotel's personal polls and opens the chosen one in PollPersonalActivity. onStart calls
 * loadPolls, which hides the list behind a spinner and starts LoadPollListTask. That task fetches
 * and parses the list on a pool thread. showPolls then fills the adapter, reports an empty list
 * with a dialog that closes the screen, or opens an error dialog whose retry reloads. Item taps
 * map the list position, shifted by the header row, to an entry of polls and pass its JSON on.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import es.norrevia.hotelvip.adapter.PollPersonalAdapter;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.PollPersonal;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollPersonalListActivity extends BaseActivity {
    ListView pollList;
    ProgressBar waitProgress;

    /**
     * Set to null while a load runs and replaced by the latest non-empty result in showPolls; item
     * taps read it.
     */
    private ArrayList<PollPersonal> polls = new ArrayList<>();
    private PollPersonalAdapter adapter = null;

    private void showTitle() {
        assert(getSupportActionBar() != null);
        getSupportActionBar().setTitle(getString(R.string.pollpersonal_title));
    }

    private void showLoading() {
        pollList.setVisibility(View.GONE);
        waitProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        waitProgress.setVisibility(View.GONE);
        pollList.setVisibility(View.VISIBLE);
    }

    public void loadPolls() {
        showLoading();
        new LoadPollListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadPollListTask extends AsyncTask<Void, Void, ArrayList<PollPersonal>> {
        private final HotelApiV5 api = new HotelApiV5();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            // Cleared on the UI thread before the fetch starts, together with the adapter, so old
            // rows disappear.
            polls = null;
            adapter.clear();
        }

        @Override
        protected ArrayList<PollPersonal> doInBackground(Void... params) {
            return fetchPolls(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PollPersonal> result) {
            showPolls(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled load only brings the list back; no dialog is shown.
            PollPersonalListActivity.this.hideLoading();
        }

        private ArrayList<PollPersonal> fetchPolls(Void... params) {
            ArrayList<PollPersonal> polls = null;
            try {
                // hotel is read on the pool thread; onStart starts the first load only when hotel
                // was non-null.
                String response = api.getPollsPersonal(hotel.getHid());
                // The code is checked before the body is parsed. A negative code, a missing
                // pollspersonal key or any exception returns null, while a present but empty array
                // returns an empty list.
                int resultCode = api.parseResultCode(response);
                if (resultCode >= 0) {
                    JSONObject data = new JSONObject(response);
                    if (data.has("pollspersonal")) {
                        polls = new ArrayList<>();
                        JSONArray jList = data.getJSONArray("pollspersonal");
                        for (int i = 0; i < jList.length(); i++) {
                            JSONObject o = jList.getJSONObject(i);
                            PollPersonal poll = new PollPersonal(o);
                            polls.add(poll);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return polls;
        }

        /**
         * Three outcomes. Null opens the retry dialog. An empty list shows a notice that finishes
         * the activity when it is dismissed, by the close button or otherwise. A non-empty list
         * becomes the field and fills the adapter. The spinner is hidden in all three cases.
         */
        protected void showPolls(ArrayList<PollPersonal> polls) {
            if (polls != null) {
                if (polls.isEmpty()) {
                    new AlertDialog.Builder(PollPersonalListActivity.this)
                        .setTitle(R.string.pollpersonal_title)
                        .setMessage(R.string.pollpersonal_no_polls)
                        .setOnDismissListener(di -> {
                            Log.i("IMPORTANT", "Dismissed");
                            PollPersonalListActivity.this.finish();
                        })
                            .setPositiveButton(R.string.general_close, null)
                            .show();
                } else {
                    PollPersonalListActivity.this.polls = polls;
                    PollPersonalListActivity.this.adapter.addAll(PollPersonalListActivity.this.polls);
                }
            } else {
                PollPersonalListActivity.this.showError(getString(R.string.pollpersonal_title));
            }
            PollPersonalListActivity.this.hideLoading();
        }
    }

    /**
     * Retry starts a fresh load, with its spinner; cancel leaves the screen.
     */
    @Override
    public void showError(String msg) {
        showDialog(msg, getString(R.string.general_error_general_text),
                new ArrayList<String>() {
                    {
                        add(getString(R.string.general_retry));
                        add(getString(R.string.general_cancel));
                    }
                },
                new ArrayList<DialogInterface.OnClickListener>() {
                    {
                        add(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PollPersonalListActivity.this.loadPolls();
                            }
                        });
                        add(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PollPersonalListActivity.this.finish();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pollpersonal_list);

        assert(getSupportActionBar() != null);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new PollPersonalAdapter(this, polls);
        this.pollList = (ListView) findViewById(R.id.polllist);
        this.pollList.setAdapter(adapter);
        // The list starts hidden with the spinner showing until the first load ends.
        this.pollList.setVisibility(View.GONE);

        this.waitProgress = (ProgressBar)findViewById(R.id.waitProgress);
        this.waitProgress.setVisibility(View.VISIBLE);
        this.waitProgress.getIndeterminateDrawable().setColorFilter(ContextCompat
                .getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);

        // Header
        ViewGroup header = (ViewGroup)getLayoutInflater()
                .inflate(R.layout.header_polllist, pollList, false);
        // The header takes position 0 and cannot be selected, so row positions are one ahead of
        // indexes in polls.
        pollList.addHeaderView(header, null, false);

        this.pollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2, for example, opens polls.get(1). A failure here, such as polls being
                // null during a reload, is printed and the tap is ignored.
                if (position > 0) {
                    int pos = position - 1;
                    try {
                        PollPersonal poll = polls.get(pos);
                        Intent intent = new Intent(PollPersonalListActivity.this,
                                PollPersonalActivity.class);
                        // The detail screen rebuilds the poll from this JSON string.
                        intent.putExtra("polljson", poll.getJson());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        showTitle();

        // Need default user to display data
        if (hotel == null || HotelvipApp.getInstance().getHVUser() == null) {
            showDefaultUserRequiredDialog();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, so the list reloads after coming back from a
        // poll.
        if (hotel != null && HotelvipApp.getInstance().getHVUser() != null) {
            loadPolls();
        } else {
            showDefaultUserRequiredDialog();
        }
    }
}
