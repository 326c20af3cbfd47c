/*
 * Presents a full-screen list of items on a white background with one row preselected, and reports
 * the chosen item when the confirm button is pressed. The constructor inflates the layout and
 * hands off to init. init sets the title from the type code, builds a DispatcherListAdapter over
 * the item names and provider profiles, seeds its selected position and sizes the window. On
 * confirm, the adapter's selection goes to onSelected and then the dialog closes.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.R;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyTitleFontTextView;

import app.adapter.DispatcherListAdapter;
import app.model.ProviderProfile;

import java.util.ArrayList;

public abstract class SelectItemsDialog extends Dialog implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MyFontTextView toolbarTitle;
    private MyTitleFontTextView dialogTitle;
    private ArrayList<String> names = new ArrayList<>();
    private DispatcherListAdapter adapter;
    private MyFontButton confirmButton;

    public SelectItemsDialog(int type, Activity activity, ArrayList<String> items, ArrayList<ProviderProfile> providerProfiles, int position) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_dispatcher_items_select);
        // init depends on the content view set just above, because every view lookup inside it
        // searches that layout.
        init(type, activity, items, providerProfiles, position);
    }

    private void init(int type, Activity activity, ArrayList<String> items, ArrayList<ProviderProfile> providerProfiles, int position) {
        // initToolbar must run first because it assigns toolbarTitle, which is written further
        // down in this method.
        initToolbar();
        dialogTitle = findViewById(R.id.tvDialogTitle);
        recyclerView = findViewById(R.id.rcvDispatcherItem);
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
        toolbarTitle.setText("UserName");
        names = items;
        // Types 0, 1 and 2 pick the drivers, fare types and vehicles titles. Any other value
        // leaves whatever title the layout defines.
        switch (type) {
            case 0:
                dialogTitle.setText("SELECT DRIVERS");
                break;
            case 1:
                dialogTitle.setText("SELECT FARE TYPES");
                break;
            case 2:
                dialogTitle.setText("SELECT VEHICLES");
                break;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new DispatcherListAdapter(activity, names, providerProfiles);
        // The incoming position becomes the adapter's initial selection before the adapter is
        // attached to the list.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        final WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.color_white)));
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
    }


    public abstract void onSelected(String text, int position);

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.appToolbar);
        toolbarTitle = findViewById(R.id.tvToolbarTitle);
        ImageView imageView = findViewById(R.id.ivToolbarIcon);
        MyFontButton toolbarButton = findViewById(R.id.btnToolBar);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // A null or empty selection skips onSelected, but the dialog is dismissed either
                // way.
                if (!TextUtils.isEmpty(adapter.getSelectedItem()))
                    onSelected(adapter.getSelectedItem(), adapter.getSelectedPosition());
                dismiss();
                break;
        }
    }
}
