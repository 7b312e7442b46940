/*
 * Shows a hotel rating poll as a list and sends the guest's answers. onStart calls initPoll when a
 * hotel and a user are present, and initPoll starts LoadPollTask. That task clears the lists,
 * fetches and parses the poll on a pool thread, then stores it in poll and fills the adapter. The
 * send button walks poll's questions into a votes string and a comment, and passes them with the
 * user's token and the poll id to SubmitPollTask. While either task runs, showLoading and
 * showContent swap the list and button with the spinner.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.adapter.PollQuestionAdapter;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.Poll;
import es.norrevia.hotelvip.beans.PollQuestion;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class PollActivity extends BaseActivity {
    /**
     * The adapter is given this list when it is created. showPoll later points this field at the
     * loaded poll's own list, and the adapter receives those items through addAll.
     */
    private ArrayList<PollQuestion> questions = new ArrayList<>();
    /**
     * Only showPoll sets this, and only after a successful load. Until then it is null and the
     * send button submits nothing.
     */
    Poll poll;
    PollQuestionAdapter adapter;

    private ListView pollList;
    private ProgressBar waitProgress;
    private Button sendButton;

    private void loadPoll() {
        // executeOnExecutor runs onPreExecute on the calling thread before it returns, so the
        // lists are already cleared when initPoll continues.
        new LoadPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initPoll() {
        loadPoll();

        getSupportActionBar().setTitle(getString(R.string.rating_title));

        TextView topV = findViewById(R.id.toptv);
        topV.setText(getText(R.string.rating_top_text));

        // This runs right after the task starts, so it redraws the emptied list. showPoll draws
        // the loaded questions later.
        adapter.notifyDataSetChanged();
    }

    /**
     * Hiding the send button as well as the list means no second submit can be started while a
     * task runs.
     */
    public void showLoading() {
        pollList.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        waitProgress.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        waitProgress.setVisibility(View.GONE);
        pollList.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inicializar adaptador
        adapter = new PollQuestionAdapter(this, questions);

        // Inicializar vista
        pollList = findViewById(R.id.polllist);
        pollList.setAdapter(adapter);
        pollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PollQuestion question = questions.get(position);
            }
        });

        // Clears the previous drawable, then lets Glide load whatever getThemeColor returns into
        // the header image.
        ImageView topV = findViewById(R.id.topiv);
        topV.setImageDrawable(null);
        Glide.with(HotelvipApp.getAppContext())
                .load(getThemeColor())
                .into(topV);

        sendButton = findViewById(R.id.sendB);
        sendButton.setBackgroundColor(primaryColor);
        sendButton.setText(getString(R.string.general_send));
        sendButton.setClickable(true);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both a hotel and a signed-in user; otherwise showDefaultUserRequiredDialog
                // is shown and nothing is sent.
                if (hotel != null && HotelvipApp.getInstance().getHVUser() != null) {
                    // votes joins each numeric answer as id#rating, with #;# between entries:
                    // questions 3 and 7 rated 4 and 5 give 3#4#;#7#5. comments stays null unless a
                    // text question holds an answer, and when several do, the last one wins.
                    String votes = "";
                    String comments = null;
                    if (poll != null && poll.getQuestions() != null && !poll.getQuestions().isEmpty()) {
                        // Questions whose type is neither 0 nor 1 add nothing to either value.
                        for(PollQuestion question : poll.getQuestions()) {
                            // Type 1 holds a text answer, type 0 a numeric vote
                            if (question.getType() == 1) {
                                if (question.getSetval() != null) {
                                    // Expects a text answer to be stored as a String; any other
                                    // object makes this cast throw on the UI thread.
                                    comments = (String) question.getSetval();
                                }
                            } else if (question.getType() == 0) {
                                if (!votes.isEmpty()) {
                                    votes += "#;#";
                                }
                                // A row never drawn holds no answer yet: it keeps its default.
                                Object rating = question.getSetval() != null ? question.getSetval() : question.getDefval();
                                votes += question.getId() + "#" + rating;
                            }
                        }
                    }
                    // The user is read again here for its token. poll is checked because a failed
                    // load leaves it null, and then the click sends nothing.
                    HVUser user = HotelvipApp.getInstance().getHVUser();
                    if (user != null && poll != null) {
                        showLoading();
                        // Argument order must match the casts in sendAnswers: token, poll id as a
                        // String, votes, then comments, which may be null.
                        new SubmitPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                user.getToken(), poll.getId(), votes, comments);
                    }
                } else {
                    showDefaultUserRequiredDialog();
                }
            }
        });

        // Loading Progress Bar
        waitProgress = findViewById(R.id.waitpb);
        // Tints the indeterminate spinner white; SRC_IN keeps its shape and replaces its color.
        waitProgress.getIndeterminateDrawable().setColorFilter(ContextCompat
                .getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, and super still runs and supplies the return value.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The spinner is shown first, so when the hotel or user is missing it stays visible behind
        // the dialog.
        showLoading();
        // onStart runs each time the screen becomes visible, so the poll is fetched again after
        // returning from another screen, and any answers chosen before are replaced.
        if (hotel != null && HotelvipApp.getInstance().getHVUser() != null) {
            initPoll();
        } else {
            showDefaultUserRequiredDialog();
        }
    }

    /**
     * Fetches the hotel's poll off the UI thread. onPreExecute and showPoll run on the UI thread
     * and share questions, poll and the adapter with the activity.
     */
    public class LoadPollTask extends AsyncTask<Void, Void, Poll> {
        private final HotelApiV2 api = new HotelApiV2();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            questions.clear();
            adapter.clear();
        }

        @Override
        protected Poll doInBackground(Void... params) {
            return fetchPoll(params);
        }

        @Override
        protected void onPostExecute(Poll result) {
            showPoll(result);
        }

        @Override
        protected void onCancelled() {
            // On cancellation the content is shown again so the spinner does not stay on screen.
            showContent();
        }

        private Poll fetchPoll(Void... params) {
            Poll poll = null;
            try {
                // hotel is read on the pool thread; onStart starts this task only when hotel was
                // non-null.
                String response = api.getRating(hotel.getHid());
                if (response != null && !response.isEmpty()) {
                    // Parses the body without its first character and its last two: a 20-character
                    // body is cut to characters 1 through 17. Short or malformed bodies throw, and
                    // the catch below handles them.
                    JSONObject data = new JSONObject(response.substring(1, response.length()-2));
                    poll = new Poll(data);
                }
            } catch (Exception e) {
                // Any network or parse failure leaves poll null, and showPoll then shows an empty
                // list.
                e.printStackTrace();
            }

            return poll;
        }

        /**
         * On null the adapter stays empty and the poll field keeps its previous value. The content
         * is shown either way, with no error dialog.
         */
        protected void showPoll(Poll theresult) {
            adapter.clear();
            if (theresult != null) {
                poll = theresult;
                questions = theresult.getQuestions();
                adapter.addAll(questions);
            }
            adapter.notifyDataSetChanged();
            showContent();
        }
    }

    /**
     * Sends the answers built by the send button. params arrive as token, poll id, votes,
     * comments.
     */
    public class SubmitPollTask extends AsyncTask<Object, Void, Boolean> {
        private final HotelApiV5 api = new HotelApiV5();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return sendAnswers(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled send is reported like a failed one, and the list and button come back.
            PollActivity.this.showError(getString(R.string.rating_title));
            PollActivity.this.showContent();
        }

        private Boolean sendAnswers(Object... params) {
            boolean success = false;
            try {
                String token = (String) params[0];
                String poll_id = (String) params[1];
                String votes = (String) params[2];
                String opinion = (String) params[3];
                String response = api.savePolls(token, poll_id, votes, opinion);
                // Any result code of zero or above counts as success. An exception from the call,
                // the parse or a cast leaves success false.
                int resultCode = api.parseResultCode(response);
                if (resultCode >= 0) {
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        protected void showResult(Boolean result) {
            // On success, a dialog with a single close button finishes the activity. On failure,
            // the inherited showError reports it and the user stays on the poll.
            if (result) {
                PollActivity.this.showDialog(getString(R.string.rating_title),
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
                                        PollActivity.this.finish();
                                    }
                                });
                            }
                        });
            } else {
                PollActivity.this.showError(getString(R.string.rating_title));
            }
            // Runs in both cases, so the list and button reappear under the dialog.
            PollActivity.this.showContent();
        }
    }

}
