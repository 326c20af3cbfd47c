/*
 * Lists emergency contacts stored as Place2 objects, each row with a name, a number and a share
 * switch. The address field is shown as the name and the phone field as the number. Rows never
 * change the data themselves. Taps on the delete icon or the switch are passed, with the row's
 * current adapter position, to the subclass's onDeleteContact and onShareToggled. The adapter
 * keeps the caller's list rather than a copy, so the subclass must change that list and notify the
 * adapter for rows to update.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Place2;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

public abstract class EmergencyContactAdapter extends RecyclerView.Adapter
        <EmergencyContactAdapter.ContactViewHolder> {

    private ArrayList<Place2> contacts;

    public EmergencyContactAdapter(Context context, ArrayList<Place2> contacts) {
        this.contacts = contacts;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_emergency_contact, parent, false);
        return new ContactViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        holder.nameView.setText(contacts.get(position).getAddress());
        holder.numberView.setText(contacts.get(position).getPhone());
        // A price level of exactly 1 shows the switch on; any other value shows it off.
        holder.shareSwitch.setChecked(contacts.get(position).getPriceLevel() == 1 );
    }

    public abstract void onDeleteContact(int position);
    public abstract void onShareToggled(int position, boolean status);

    protected class ContactViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        MyFontTextView nameView, numberView;
        ImageView deleteIcon;
        SwitchCompat shareSwitch;

        public ContactViewHolder(View rootView) {
            super(rootView);
            nameView = rootView.findViewById(R.id.tvContactName);
            numberView = rootView.findViewById(R.id.tvContactNumber);
            deleteIcon = rootView.findViewById(R.id.ivDeleteContact);
            shareSwitch = rootView.findViewById(R.id.switchShareDetails);

            deleteIcon.setOnClickListener(this);
            // A click listener is used rather than a checked-change listener, so the setChecked
            // call during binding does not fire onShareToggled; only user taps do.
            shareSwitch.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks on a row whose position is no longer known, such as one being
            // removed, so the callbacks never receive NO_POSITION.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {

                case R.id.ivDeleteContact:
                    onDeleteContact(getAdapterPosition());
                    break;

                case R.id.switchShareDetails:
                    // isChecked is read after the tap has toggled the switch, so it reports the
                    // new state.
                    onShareToggled(getAdapterPosition(), shareSwitch.isChecked());
                    break;

            }
        }
    }
}
