/*
 * Runs a live chat between the guest and the hotel, stored in Firebase Realtime Database under
 * chat/<hotel id>/clients/<firebase user id>/chats. onStart checks the hotel and user and then
 * attaches one ValueEventListener. Each change delivers the whole chats node, which is turned into
 * ChatMessage objects; hotel messages are flagged read and the list is shown through the adapter.
 * onStop and onDestroy detach the listener. sendText writes a new message, keyed by the current
 * millisecond count, and updates the client node. Failures open a dialog whose retry reloads and
 * whose cancel closes the screen.
 */
package es.norrevia.hotelvip;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.norrevia.hotelvip.adapter.ChatMessageAdapter;
import es.norrevia.hotelvip.beans.ChatMessage;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.components.CircleImageView;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    /**
     * Starts empty so the adapter built in onCreate has a list before any data arrives;
     * showMessages later swaps it out.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    private ChatMessageAdapter adapter = null;
    ListView chatList;
    ProgressBar progressBar;

    HVUser user;

    /**
     * Rebuilds the whole adapter on each call. A null list, meaning the chats node does not exist
     * yet, leaves the list empty.
     */
    private void showMessages(ArrayList<ChatMessage> messages)
    {
        this.messages = messages;

        adapter.clear();

        if(messages != null)
        {
            adapter.addAll(messages);
        }

        adapter.notifyDataSetChanged();
        chatList.invalidate();
    }

    private void setupTitle()
    {
        getSupportActionBar().setTitle(getString(R.string.chat_title));
    }

    /**
     * The listener and the reference are kept together so stopListening can remove the same
     * listener from the same node it was added to.
     */
    ValueEventListener messagesListener;
    DatabaseReference chatRef;

    private void loadMessages() {
        // Detaching first means a retry or a second onStart replaces the listener instead of
        // adding another one next to it.
        stopListening();
        try {

            String firebaseUserKey = HotelvipApp.getInstance().getFirebaseUserId();

            messagesListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                ArrayList<ChatMessage> messages = null;

                                // Each call carries the full chats node, not a diff, so the list
                                // is rebuilt from scratch.
                                if(dataSnapshot.exists())
                                {
                                    messages = new ArrayList<ChatMessage>();

                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        // Each child holds the message fields as a map, which is
                                        // wrapped in a JSONObject so ChatMessage can read it.
                                        Map<String, Object> value = (Map<String, Object>) postSnapshot.getValue();

                                        JSONObject json = new JSONObject(value);
                                        // The child key is the timestamp string written by
                                        // sendText, and it is used to address this message's read
                                        // flag.
                                        String key = postSnapshot.getKey();

                                        ChatMessage message = new ChatMessage(json);

                                        // Messages from the hotel are marked as read once received
                                        if(!message.isMine())
                                        {
                                            // updateChildren writes only read=true and keeps the
                                            // other fields. This write changes the node being
                                            // listened to, so it can lead to another onDataChange.
                                            FirebaseDatabase.getInstance().getReference().child("chat").child(hotel.getHid()).child("clients").child(firebaseUserKey).child("chats").child(key).updateChildren(new HashMap<String, Object>() {{
                                                put("read", true);
                                            }});
                                        }

                                        messages.add(message);
                                    }
                                }

                                showMessages(messages);
                            }

                            catch (Exception e)
                            {
                                // Any parse failure drops the whole update and offers a retry.
                                showError(getString(R.string.chat_title));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError firebaseError) {
                            showError(getString(R.string.chat_title));
                        }
                    };

            // This path has to match the one sendText writes to, or sent messages would not appear
            // here.
            chatRef =  FirebaseDatabase.getInstance().getReference().child("chat").child(hotel.getHid()).child("clients").child(firebaseUserKey).child("chats");

            chatRef.addValueEventListener(messagesListener);

        }

        catch (Exception e)
        {
            showError(getString(R.string.chat_title));
        }
    }



    public void stopListening()
    {
        // Does nothing before the first attach. Once attached, it can run more than once, as
        // onStop and onDestroy both call it.
        if(chatRef != null && messagesListener != null)
        {
            chatRef.removeEventListener(messagesListener);
        }
    }


    @Override
    public void showError(String msg) {

        // Buttons and actions are built in the same order, retry first and cancel second.
        ArrayList<String> buttons = new ArrayList<String>() {{
            add(getString(R.string.general_retry));
            add(getString(R.string.general_cancel));
        }};

        ArrayList<DialogInterface.OnClickListener> actions = new ArrayList<DialogInterface.OnClickListener>(){{

            add(new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry goes through loadMessages, which detaches any earlier listener before
                    // attaching a new one.
                    loadMessages();
                }
            });

            add(new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

        }};

        showDialog(msg, getString(R.string.general_error_general_text), buttons, actions);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new ChatMessageAdapter(this, messages);

        chatList = (ListView) findViewById(R.id.chatlist);
        chatList.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.waitProgress);
        progressBar.setVisibility(View.GONE);

        // Tints the indeterminate spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        View bottonBar = (View) findViewById(R.id.bottonbar);
        bottonBar.setBackgroundColor(primaryColor);

        final CircleImageView avatariv = (CircleImageView) findViewById(R.id.avatariv);

        avatariv.setFillColor(primaryColor);

        // Inflated with chatList as parent only for layout params and not attached, then added as
        // a header that cannot be selected.
        ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.header_polllist, chatList, false);

        chatList.addHeaderView(header, null, false);

        setupTitle();
    }

    @Override
    protected void onStop() {
        // Detached while hidden so hotel messages are not marked read unseen; onStart listens again.
        stopListening();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs after onCreate and again each time the screen returns to the foreground.
        // The user and hotel are re-read and checked each time, and the messages listened to anew.
        user = HotelvipApp.getInstance().getHVUser();

        // Without a hotel or user no listener is attached, so no messages load.
        if(hotel == null || HotelvipApp.getInstance().getHVUser() == null)
        {
            showDefaultUserRequiredDialog();
        }

        else
        {
            loadMessages();
        }
    }


    /**
     * Writes two separate updates: the message under chats, then the client summary with name,
     * room and last chat time. user is the value read in onStart.
     */
    public void sendText(View view)
    {
        final String firebaseUserKey = HotelvipApp.getInstance().getFirebaseUserId();

        EditText message = (EditText)findViewById(R.id.chatET);

        if(message != null && message.getText() != null) {
            final String messageText = message.getText().toString();
            // The same millisecond count is both the child key (as a decimal string) and the
            // stored "time". Two sends in the same millisecond share one key.
            final Long timeStamp = new Date().getTime();
            final String key = String.valueOf(timeStamp);

            FirebaseDatabase.getInstance().getReference().child("chat").child(hotel.getHid()).child("clients").child(firebaseUserKey).child("chats").child(key).updateChildren(new HashMap<String, Object>(){{
                // New messages are stored as the guest's own and unread.
                put("mine", true);
                put("text", messageText);
                put("read", false);
                put("time", timeStamp);
            }});

            FirebaseDatabase.getInstance().getReference().child("chat").child(hotel.getHid()).child("clients").child(firebaseUserKey).updateChildren(new HashMap<String, Object>(){{
                put("name", user.getName());
                put("room", user.getRoom());
                put("lastchat", timeStamp);
            }});
        }

        // The input is cleared whether or not the text was sent. An empty input is still sent as
        // an empty text.
        message.setText(null);

        View focusedView = this.getCurrentFocus();

        // The keyboard is hidden through the focused view's window token. With no focused view it
        // stays as it is.
        if (focusedView != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);

        }
    }
}
