/*
 * Single-choice list of text rows drawn as CheckedTextViews, with selectedPosition deciding which
 * row is checked. Tapping any row makes it the selection and rebinds all rows. Tapping the row
 * whose text is "ASSIGN" also opens a SelectDriverDialog over the ProviderProfile options. A
 * chosen driver's record id and first name are passed to the hosting activity, which is cast to
 * DispatcherFareCalculateActivity.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.DispatcherFareCalculateActivity;
import com.belnotec.R;

import java.util.ArrayList;

import app.dialogs.SelectDriverDialog;
import app.model.ProviderProfile;

public class DispatcherListAdapter extends RecyclerView.Adapter<DispatcherListAdapter.DispatcherViewHolder> {
    private ArrayList<String> items;
    private Activity activity;
    private final ArrayList<ProviderProfile> options;
    private SelectDriverDialog dialog;

    /**
     * Index into items; starting at 0 makes the first row checked initially.
     */
    private int selectedPosition = 0;

    public class DispatcherViewHolder extends RecyclerView.ViewHolder {
        public CheckedTextView categoryView;

        public DispatcherViewHolder(View view) {
            super(view);

            categoryView = (CheckedTextView) view.findViewById(R.id.category);
        }
    }

    public DispatcherListAdapter(Activity activity, ArrayList<String> agentNames, ArrayList<ProviderProfile> options) {
        this.activity = activity;
        this.items = agentNames;
        this.options = options;
    }

    @Override
    public DispatcherListAdapter.DispatcherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_dispatcher_dialog, parent, false);
        return new DispatcherListAdapter.DispatcherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DispatcherViewHolder holder, final int position) {
        final String agent = items.get(position);
        holder.categoryView.setText(agent);

        // The checked state is recomputed from selectedPosition on every bind, because recycled
        // views keep their old state.
        holder.categoryView.setChecked(selectedPosition == position);

        holder.categoryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckedTextView c = (CheckedTextView) v;
                // The toggle is immediately overridden: notifyDataSetChanged rebinds every row,
                // and setChecked leaves only the tapped position checked.
                c.toggle();

                selectedPosition = position;
                String item = c.getText().toString();
                new DispatcherFareCalculateActivity();
                // This is a literal text match, so only a row labelled exactly "ASSIGN" opens the
                // driver dialog. Other rows only move the selection.
                if (item.equals("ASSIGN")) {
                    showOptionsDialog(options);
                }
                notifyDataSetChanged();
            }
        });
    }

    private void showOptionsDialog(ArrayList<ProviderProfile> options) {
        dialog = null;
        // A new dialog is built on each call. The field keeps a reference so the selection
        // callback can dismiss the instance that is showing.
        dialog = new SelectDriverDialog(activity, options) {
            // The hosting activity must be a DispatcherFareCalculateActivity, or the cast in this
            // callback throws ClassCastException.
            @Override
            public void onDriverSelected(int index, ArrayList<ProviderProfile> options) {
                ((DispatcherFareCalculateActivity)activity).setDriver(options.get(index).getRecordId(), options.get(index).getFirstName());
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard with SHOW_IMPLICIT after a driver is picked, before
                // the dialog closes.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

                dialog.dismiss();
            }
        };
        dialog.show();
    }

    /**
     * Does not notify the adapter, so the caller must trigger a rebind for the check mark to move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    public String getSelectedItem() {
        // Returns null for an empty list. Otherwise selectedPosition must be within range, or get
        // throws.
        if (items.isEmpty()) {
            return null;
        }
        return items.get(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }


}
