/*
 * Shows a full-screen, searchable list of countries and reports a tapped row to a subclass through
 * onCountrySelected. The constructor inflates the layout and attaches a CountryCodeAdapter built
 * from the given list to the RecyclerView. onCreate then connects the search field to the
 * adapter's filter and adds a touch listener that turns row taps into selections. The tapped
 * position is passed together with adapter.getCountries() rather than the list given to the
 * constructor, so callers should index the list they receive.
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

import java.util.ArrayList;

import app.adapter.CountryCodeAdapter;
import app.listener.RecyclerClickListener;
import app.listener.RecyclerTouchListener;
import app.model.Country;

public abstract class CountryCodeDialog extends Dialog {
    private RecyclerView countryList;
    private CountryCodeAdapter adapter;
    private MyFontEdittextView searchField;
    /**
     * Kept so that onCreate can build the RecyclerTouchListener after the constructor has
     * finished.
     */
    private Context context;

    public CountryCodeDialog(Context context, ArrayList<Country> countries) {
        super(context);
        // Has to run before setContentView, since window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_code);
        countryList = (RecyclerView) findViewById(R.id.rcvCountryCode);
        searchField = (MyFontEdittextView) findViewById(R.id.etCountrySearch);
        countryList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CountryCodeAdapter(countries);
        countryList.setAdapter(adapter);

        this.context = context;
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        // Setting both width and height to MATCH_PARENT makes the dialog fill the screen instead
        // of wrapping its content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * position indexes the countries argument passed in here, which comes from the adapter at tap
     * time.
     */
    public abstract void onCountrySelected(int position, ArrayList<Country> countries);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate runs once, on the first show, so the text watcher and touch listener are each
        // registered only once per dialog.
        super.onCreate(savedInstanceState);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Each change to the search text starts a new filter pass, and Android's
                    // Filter applies the result to the adapter asynchronously.
                    adapter.getFilter().filter(s);
                } else {
                    Log.d("filter", "no filter availible");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        countryList.addOnItemTouchListener(
                new RecyclerTouchListener(context, countryList,
                        new RecyclerClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // The adapter's current list is passed so that the position is
                                // looked up in the same rows the user sees, whatever filter is
                                // active.
                                onCountrySelected(position,
                                        adapter.getCountries());
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {

                            }
                        }));
    }
}
