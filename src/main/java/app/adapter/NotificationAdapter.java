/*
 * Shows notification messages with a time line and makes any links in them tappable. Each message
 * is rendered in one of two ways, depending on whether it contains an anchor tag. The holder
 * enables link movement once, so links work in both cases.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ServiceItem;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter
        <NotificationAdapter.NotificationViewHolder> {

    private ArrayList<ServiceItem> notifications;
    private Context context;

    public NotificationAdapter(Context context, ArrayList<ServiceItem> apps) {
        this.context = context;
        notifications = apps;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_notification_list, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        // A label containing "<a href" is parsed as HTML, so its anchors become links and its
        // other tags become markup; any other label is shown as plain text, and Linkify turns bare
        // web addresses in it into links.
        if (notifications.get(position).getLabel().contains("<a href")) {
            holder.messageView.setText(Html.fromHtml(notifications.get(position).getLabel()));
        } else {
            holder.messageView.setText(notifications.get(position).getLabel());
            Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);
        }


        // The item's code field holds the text shown as the time.
        holder.timeView.setText(notifications.get(position).getCode());
    }

    protected class NotificationViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView messageView, timeView;

        public NotificationViewHolder(View rootView) {
            super(rootView);
            timeView = rootView.findViewById(R.id.tvNotificationTime);
            messageView = rootView.findViewById(R.id.tvNotificationMsg);
            // Without LinkMovementMethod, link spans would show but not respond to taps; setting
            // it in the holder covers every later bind of that row.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
