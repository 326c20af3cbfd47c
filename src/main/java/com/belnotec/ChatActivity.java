/*
 * Shows the chat for one trip, stored in Firebase Realtime Database under a child node named by
 * the trip id, and lets the user post new messages to it. onCreate runs initChat first to set the
 * date format, the root reference and the path. It then wires the input and send button, and last
 * calls initRecyclerView, which binds a FirebaseUI adapter to that same node. The adapter receives
 * live updates only between onResume and onPause. sendMessage and markMessageRead write to the
 * same node, so all three depend on initChat having run.
 */
package com.belnotec;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.belnotec.adapter.ChatAdapter;

import app.model.NotificationItem;
import app.util.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private EditText messageInput;
    private Button sendButton;
    private DatabaseReference databaseRef;
    /**
     * Only a starting value; initChat overwrites it from the launching intent.
     */
    private String chatPath = "Demo";
    private ChatAdapter chatAdapter;
    /**
     * Produces UTC timestamps with milliseconds, such as 2000-01-01T12:00:00.000Z; set up in
     * initChat.
     */
    private SimpleDateFormat timeFormat;

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }


    @Override
    public void onLocationStateChanged(boolean isActive) {

    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    private void initRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the list filled from the bottom, so the newest messages sit
        // just above the input box.
        layoutManager.setStackFromEnd(true);
        // Maps each child of the chat node to a NotificationItem through Firebase's bean mapping,
        // so stored keys must match that class's properties.
        SnapshotParser<NotificationItem> parser = new SnapshotParser<NotificationItem>() {
            @Override
            public NotificationItem parseSnapshot(DataSnapshot snapshot) {
                return snapshot.getValue(NotificationItem.class);
            }
        };
        // Reads chatPath, so this must run after initChat has replaced the default.
        DatabaseReference messagesRef = databaseRef.child(chatPath);
        FirebaseRecyclerOptions<NotificationItem> options = new FirebaseRecyclerOptions.Builder<NotificationItem>()
                .setQuery(messagesRef, parser).build();
        chatAdapter = new ChatAdapter(this, options);


        // Example: with 10 items, inserting one at position 9 while item 8 is the last fully
        // visible scrolls to 9. On a first load of 10 items at position 0, nothing is visible yet
        // (-1), so it scrolls to 0.
        chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int messageCount = chatAdapter.getItemCount();
                int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Scroll to the inserted item when nothing is visible or the item just before it is the last visible one;
                // otherwise scroll to the last item
                if (lastVisiblePosition == -1 || (positionStart >= messageCount - 1 && lastVisiblePosition == positionStart - 1)) {
                    recyclerView.scrollToPosition(positionStart);
                } else {
                    // Example: with the user scrolled up so that item 5 is the last visible, a new
                    // item at 9 still scrolls to 9 (the last item).
                    recyclerView.scrollToPosition(messageCount - 1);
                }
            }
        });
        // The layout manager is attached before the adapter, so the adapter's first data arrives
        // with the bottom-stacking layout already in place.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
    }

    private void initChat() {
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
        // UTC matches the literal Z written at the end of the pattern.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // Replaces the "Demo" default with the trip the caller opened the chat for. This has to run
        // before initRecyclerView and any send or read-mark, because all of them build paths from
        // databaseRef and chatPath.
        chatPath = getIntent().getStringExtra("trip_id");
    }

    /**
     * Sets is_read on the message node whose key is id. databaseRef and chatPath must already be
     * set by initChat.
     */
    public void markMessageRead(String id) {
        databaseRef.child(chatPath).child(id).child("is_read").setValue(true);
    }

    private void sendMessage() {
        // databaseRef stays null until initChat runs, so a send before that point does nothing.
        if (databaseRef != null) {
            // push() creates a new unique, time-ordered child key on the client. That key is used
            // both as the child name and as the id inside the item.
            String id = databaseRef.child(chatPath).push().getKey();

            if (TextUtils.isEmpty(id)) {
                return;
            }

            // The text is trimmed here, matching the trim check in the TextWatcher, so surrounding
            // spaces are not stored.
            NotificationItem chat = new NotificationItem(
                    id,
                    messageInput.getText().toString().trim(),
                    timeFormat.format(new Date()),
                    10,
                    false
            );
            AppLogger.log(ChatActivity.class.getSimpleName(), "" + chat);

            // The write is not awaited. Clearing the input at once fires the TextWatcher, which
            // disables the send button again.
            databaseRef.child(chatPath).child(id).setValue(chat);
            messageInput.setText("");
        }
    }


    @Override
    public void onAdminApproved() {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a slide-right exit animation in place of the default transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSend:
                sendMessage();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initToolbar();
        initChat();
        recyclerView = (RecyclerView) findViewById(R.id.rcvChat);
        sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        // The input starts empty, so sending is blocked until there is text.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);

        messageInput = (EditText) findViewById(R.id.messageEditText);
        messageInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps whitespace-only input from enabling the button. For example, "
                // " keeps it disabled and " hi " enables it.
                if (s.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                    sendButton.setAlpha(1f);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setAlpha(0.5f);
                }
            }

            public void beforeTextChanged(CharSequence char_sequence, int start, int count, int after) {
            }

            public void afterTextChanged(android.text.Editable editable) {
            }
        });

        // Runs last because it needs recyclerView, found above, and databaseRef and chatPath, set
        // by initChat.
        initRecyclerView();
    }

    @Override
    public void onPause() {
        if (chatAdapter != null) {
            // Stops the Firebase listener while the screen is not in the foreground; onResume
            // starts it again.
            chatAdapter.stopListening();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatAdapter != null) {
            chatAdapter.startListening();
        }
    }

    @Override
    public void onAdminNotApproved() {

    }
}
