/*
 * Shows a searchable, full-screen list of provider profiles and reports the tapped row to
 * onDriverSelected. The constructor builds the list with a FilterableListAdapter over the given
 * profiles. onCreate runs when the dialog is first created. It attaches a text watcher that pushes
 * every change of the search text into the adapter's filter. It also attaches a touch listener
 * that turns row taps into the callback.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.R;
import com.belnotec.components.MyFontEdittextView;

import app.adapter.FilterableListAdapter;
import app.listener.RecyclerClickListener;
import app.listener.RecyclerTouchListener;
import app.model.ProviderProfile;

import java.util.ArrayList;

public abstract class SelectDriverDialog extends Dialog {

    private RecyclerView recyclerView;
    private FilterableListAdapter adapter;
    private MyFontEdittextView searchField;
    /**
     * Kept for the touch listener built in onCreate, after the constructor has returned.
     */
    private Context context;

    public SelectDriverDialog(Context context, ArrayList<ProviderProfile> profiles) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_driver);
        recyclerView = findViewById(R.id.rcvDriver);
        searchField = findViewById(R.id.etDriverSearch);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FilterableListAdapter(profiles);
        recyclerView.setAdapter(adapter);
        this.context = context;
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change refilters with the whole current search text, not just the part that
                // changed.
                if (adapter != null)
                    adapter.getFilter().filter(charSequence);
                else
                    Log.d("filter", "no filter availible");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position is paired with adapter.getItems() as it stands at tap time, not
                // with the list given to the constructor. The subclass therefore indexes the list
                // the adapter returns at that moment, including while a search filter is active.
                onDriverSelected(position, adapter.getItems());

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    public abstract void onDriverSelected(int postion, ArrayList<ProviderProfile> profiles);
}
