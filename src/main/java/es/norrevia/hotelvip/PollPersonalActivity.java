/*
 * Shows one PollPersonal, built from the JSON string in the polljson extra, and lets the user pick
 * a star rating, add a comment and send both. Tapping a star stores its tag in selectedRating and
 * recolors the stars. savePoll reads the comment field and starts SavePollTask with the user's
 * token, the poll id, that rating and the comment. On a configuration change the layout is
 * rebuilt, and the typed comment and chosen rating are put back.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.PollPersonal;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PollPersonalActivity extends BaseActivity {
    /**
     * 0 means no star has been tapped. updateRating sets this from the star's tag, and savePoll
     * sends it unchanged, so 0 is what gets sent if no star was tapped.
     */
    private int selectedRating = 0;
    /**
     * Parsed in onCreate. The activity finishes when parsing fails, so later methods rely on this
     * being set.
     */
    private PollPersonal personal;

    private void showTitle() {
        getSupportActionBar().setTitle(getString(R.string.pollpersonal_title));
    }

    /**
     * Looks up the five star views on every call, because onConfigurationChanged replaces the
     * layout. A star is lit when its tag, parsed as an int, is not greater than position. With
     * tags 1 to 5 and position 3, the first three are lit and the last two are dimmed; position 0
     * dims them all.
     */
    private void highlightRating(int position) {
        ArrayList<ImageView> stars = new ArrayList<ImageView>()
        {{
            add((ImageView)findViewById(R.id.ratingIV1));
            add((ImageView)findViewById(R.id.ratingIV2));
            add((ImageView)findViewById(R.id.ratingIV3));
            add((ImageView)findViewById(R.id.ratingIV4));
            add((ImageView)findViewById(R.id.ratingIV5));
        }};
        for (ImageView star : stars) {
            // Each star needs a String tag holding an integer; a missing or non-numeric tag throws
            // here.
            Integer starIndex = Integer.parseInt((String) star.getTag());
            star.setColorFilter((starIndex > position
                            ? ContextCompat.getColor(getApplicationContext(), R.color.hotelvip_rating_off)
                            : ContextCompat.getColor(getApplicationContext(), R.color.hotelvip_rating_on)
                    ), PorterDuff.Mode.SRC_IN);
        }
    }

    private void showSending() {
    }

    private void hideSending() {
    }


    /**
     * Fills the current layout's views from personal and runs again after each layout reload. It
     * lights the poll's default value, not selectedRating, so a chosen rating has to be restored
     * after this call.
     */
    private void bindPoll() {
        showTitle();
        ImageView imageView = (ImageView)findViewById(R.id.imageIV);
        TextView nameView = (TextView)findViewById(R.id.nameTV);
        Button btn = (Button)findViewById(R.id.sendB);
        View separator = findViewById(R.id.separatorV);
        TextView nameTV = (TextView)findViewById(R.id.nameTV);

        imageView.setImageDrawable(null);
        // The image view was cleared just above, so a poll without an image shows no picture
        // instead of an old one.
        if (personal.getImage() != null) {
            Glide.with(HotelvipApp.getAppContext())
                    .load(personal.getImage())
                    .into(imageView);
        }

        btn.setText(getText(R.string.pollpersonal_rate));
        btn.setBackgroundColor(primaryColor);
        separator.setBackgroundColor(primaryColor);
        nameTV.setText(personal.getName());

        highlightRating(personal.getDefval());
    }

    /**
     * Retry calls savePoll again with a null view, which savePoll never reads. Cancel only
     * dismisses the dialog.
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
                                PollPersonalActivity.this.savePoll(null);
                            }
                        });
                        add(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Read before setContentView, because the new layout brings a fresh, empty comment field.
        CharSequence comments = ((EditText)findViewById(R.id.commentsET)).getText();

        // Reload the layout for the new configuration
        setContentView(R.layout.activity_pollpersonal);

        bindPoll();
        ((EditText)findViewById(R.id.commentsET)).setText(comments);
        // A rating of 0 means none was chosen, so the default drawn by bindPoll stays.
        if (selectedRating != 0) {
            highlightRating(selectedRating);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pollpersonal);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The JSON comes from the list screen. A parse failure ends the activity before
            // bindPoll runs, since bindPoll needs personal.
            Intent i = getIntent();
            String json = i.getStringExtra("polljson");
            personal = new PollPersonal(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        bindPoll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the rating. params are token, poll id as a Long, rating as an Integer, and comment,
     * matching the casts in sendRating.
     */
    public class SavePollTask extends AsyncTask<Object, Void, Boolean> {
        private final HotelApiV5 api = new HotelApiV5();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSending();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return sendRating(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onCancelled() {
            PollPersonalActivity.this.showError(
                    PollPersonalActivity.this.getString(R.string.pollpersonal_title));
            PollPersonalActivity.this.hideSending();
        }

        private Boolean sendRating(Object... params) {
            boolean success = false;
            try {
                String token = (String) params[0];
                Long pollID = (Long) params[1];
                // Widens the boxed int from savePoll to the Long the API takes: rating 4 becomes
                // 4L.
                Long rating = new Long((Integer)params[2]);
                String opinion = (String) params[3];
                String response = api.savePollsPersonal(token, pollID, rating, opinion);
                int resultCode = api.parseResultCode(response);
                // A code of zero or more means success; any exception, including a failed cast,
                // gives false.
                if (resultCode >= 0) {
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        protected void showResult(Boolean result) {
            // On success, a dialog's close button finishes the activity. On failure, showError
            // opens the retry dialog.
            if (result) {
                PollPersonalActivity.this.showDialog(getString(R.string.pollpersonal_title),
                    getString(R.string.pollpersonal_rateok),
                    new ArrayList<String>() {
                            {
                                add(getString(R.string.general_close));
                            }
                    },
                    new ArrayList<DialogInterface.OnClickListener>() {
                        {
                            add(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PollPersonalActivity.this.finish();
                                }
                            });
                        }
                    });
            } else {
                PollPersonalActivity.this.showError(
                        PollPersonalActivity.this.getString(R.string.pollpersonal_title));
            }
            PollPersonalActivity.this.hideSending();
        }
    }

    /**
     * Takes a View so it can act as a click handler. The view is never read, which lets the retry
     * dialog pass null. Without a user it does nothing.
     */
    public void savePoll(View view) {
        EditText editText = (EditText)findViewById(R.id.commentsET);
        // The field's text becomes the comment, so an empty field sends an empty string rather
        // than null.
        String comments = (editText.getText() != null) ? editText.getText().toString() : null;

        HVUser user = HotelvipApp.getInstance().getHVUser();
        if (user != null) {
            showSending();
            new SavePollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    user.getToken(), personal.getId(), this.selectedRating, comments);
        }
    }

    /**
     * Clicks on views that have no tag are ignored.
     */
    public void updateRating(View v) {
        if (v.getTag() != null) {
            Integer rating = Integer.parseInt((String)v.getTag());
            this.selectedRating = rating;
            highlightRating(rating);
        }
    }
}
