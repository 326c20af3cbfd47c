/*
 * Checks the chat screen for one trip against the Firebase Realtime Database node named by the
 * trip id. The rider's typed message is sent, a driver's message is written straight to the same
 * node, and both must show in the list in that order, sent then received. The main looper is idled
 * by hand after each step, because the send, the database callbacks and the list update all run as
 * posted work on it. A value listener then reads the node back to check what the screen stored,
 * including the driver's message being marked read.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.NotificationItem;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void sentMessageShowsAsSentAndTheDriversAsReceivedAndRead() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("trip_id", "trip-chat-1");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("  I am at the gate ");
        // The text has leading and trailing spaces; the checks below expect the trimmed text both
        // on screen and in the database.
        chat.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseReference node = FirebaseDatabase.getInstance().getReference().child("trip-chat-1");
        // The driver's entry is written under its own key with type 11 and read set to false; the
        // screen is expected to store it back as read.
        node.child("driver-1").setValue(new NotificationItem("driver-1", "Coming in 2 minutes", "2026-01-01T10:00:00.000Z", 11, false));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = chat.findViewById(R.id.rcvChat);
        // View holders exist only after measure and layout, so the rows can be read only from here
        // on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        View sent = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("I am at the gate", ((TextView) sent.findViewById(R.id.tvSentMessage)).getText().toString());
        assertEquals(View.VISIBLE, sent.findViewById(R.id.llSent).getVisibility());
        View received = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Coming in 2 minutes", ((TextView) received.findViewById(R.id.tvReceiveMessage)).getText().toString());
        assertEquals(View.VISIBLE, received.findViewById(R.id.llReceive).getVisibility());

        Map<String, Object> stored = new HashMap<>();
        node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Collects every child under its database key; a value listener gets the node's
                // current data once attached, which the idle below lets run.
                for (DataSnapshot child : snapshot.getChildren()) {
                    stored.put(child.getKey(), child.getValue(NotificationItem.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, ((NotificationItem) stored.get("driver-1")).isRead());
        // With the driver's entry gone, the one left is the rider's message, whose key the screen
        // chose and the test cannot know, so it is taken as the single remaining value.
        stored.remove("driver-1");
        NotificationItem mine = (NotificationItem) stored.values().iterator().next();
        // Type 10 marks the rider's own message, against 11 for the driver's entry above.
        assertEquals(10, mine.getType());
        assertEquals("I am at the gate", mine.getMessage());
    }
}
