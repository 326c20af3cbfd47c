/*
 * Shows a chat thread from a FirebaseUI-backed list of NotificationItem records, one row per
 * message. Each bind picks one of two bubbles in a single row layout, converts the ISO timestamp
 * to a short day-month-year display string, and shows or triggers read status. When a received
 * message is bound while still unread, it reports the item's id back to the owning ChatActivity.
 */
package com.belnotec.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.belnotec.ChatActivity;
import com.belnotec.R;

import app.model.NotificationItem;

import app.network.ResponseParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatAdapter extends FirebaseRecyclerAdapter<NotificationItem, ChatAdapter.MessageViewHolder> {

    private ChatActivity chatActivity;
    /**
     * The literal 'Z' in the pattern is matched as text, not read as a zone, so the constructor
     * sets this parser to UTC to read times as UTC; the display format keeps the device's default
     * zone.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm", Locale.US);
    /**
     * Shared ResponseParser instance whose own isoDateFormat parses received-message times.
     */
    private ResponseParser timeFormats;
    public ChatAdapter(ChatActivity chatActivity,
                       FirebaseRecyclerOptions<NotificationItem> options) {
        super(options);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormats = ResponseParser.getInstance();
        this.chatActivity = chatActivity;
    }

    @Override
    protected void onBindViewHolder(MessageViewHolder holder, int position, NotificationItem model) {
        // Items with type 10 use the sent bubble and every other type uses the received bubble;
        // the unused bubble is set to GONE so a recycled row never shows both.
        if (model.getType() == 10) {
            holder.sentLayout.setVisibility(View.VISIBLE);
            holder.receiveLayout.setVisibility(View.GONE);
            holder.sentMessageText.setText(model.getMessage());
            try {
                Date date = isoDateFormat.parse(model.getTime());
                String displayDate = displayDateFormat.format(date);
                holder.sentTimeText.setText(displayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            boolean read = model.isRead();
            // The label is set to an empty string when unread rather than skipped, so a recycled
            // holder drops an earlier row's "Read".
            String readDisplay = read ? "Read" : "";
            holder.readStatusText.setText(readDisplay);
        } else {
            holder.sentLayout.setVisibility(View.GONE);
            holder.receiveLayout.setVisibility(View.VISIBLE);
            holder.receiveMessageText.setText(model.getMessage());
            try {
                Date date = timeFormats.isoDateFormat.parse(model.getTime());
                String displayDate = displayDateFormat.format(date);
                holder.receiveTimeText.setText(displayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // This runs on every bind of a received message whose model still reports unread, so a
            // rebind before the data changes calls markMessageRead again.
            if (!model.isRead())
                chatActivity.markMessageRead(model.getId());
        }

    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated row is not attached here (false) because RecyclerView attaches it; one
        // layout holds both bubbles.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    protected class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView sentTimeText;
        TextView readStatusText;
        TextView sentMessageText;
        LinearLayout sentLayout;
        LinearLayout receiveLayout;
        TextView receiveTimeText;
        TextView receiveMessageText;

        /**
         * Looks up each bubble's views once per holder so binds only set text and visibility.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);
            receiveMessageText = itemView.findViewById(R.id.tvReceiveMessage);
            sentMessageText = (itemView.findViewById(R.id.tvSentMessage));
            readStatusText = itemView.findViewById(R.id.tvRead);
            receiveTimeText = itemView.findViewById(R.id.tvReceiveTime);
            sentTimeText = itemView.findViewById(R.id.tvSentTime);
            receiveLayout = itemView.findViewById(R.id.llReceive);
            sentLayout = itemView.findViewById(R.id.llSent);
        }
    }
}
