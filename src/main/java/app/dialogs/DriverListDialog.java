/*
 * Lists driver offers, keeps one selected and shows the route summary plus that offer's price,
 * while a countdown runs. The adapter callback, the timer and the click handler share
 * selectedIndex and drivers. When the countdown ends it confirms the current selection. Confirm
 * and Cancel both stop the timer first, then pass the index and offer to the subclass. The
 * countdown length is the booking state's retry count, read as seconds. The dialog never dismisses
 * itself; that is left to the subclass callbacks.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.BaseActivity;
import com.belnotec.R;

import app.adapter.DriverListAdapter;
import app.model.BookingState;
import app.model.DriverOffer;
import app.util.AppLogger;
import app.util.AppUtils;

import java.util.ArrayList;

public abstract class DriverListDialog extends Dialog implements View.OnClickListener {

    private BaseActivity activity;

    private ArrayList<DriverOffer> drivers;

    private int selectedIndex;

    private CountDownTimer countDownTimer;

    private RecyclerView driverList;
    private ImageView cancelButton;
    private ImageView confirmButton;

    private LinearLayout confirmLayout;

    private TextView fareText;
    private TextView timeRemainText;

    private DriverListAdapter adapter;

    public DriverListDialog(BaseActivity base, ArrayList<DriverOffer> arrDrivers) {
        super(base);

        // The dialog's own list is filled from the caller's list and is the one the adapter is
        // given.
        drivers = new ArrayList<>();
        // Index 0 starts selected, which matches the fare text set for the first offer further
        // down.
        selectedIndex = 0;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_driver_list);

        drivers.clear();
        drivers.addAll(arrDrivers);

        timeRemainText = (TextView) findViewById(R.id.tvTimeRemain);
        fareText = (TextView) findViewById(R.id.tvFareSelected);
        confirmLayout = (LinearLayout) findViewById(R.id.llConfirm);
        confirmLayout.setOnClickListener(this);
        confirmButton = (ImageView) findViewById(R.id.buttonConfirm);
        confirmButton.setOnClickListener(this);

        cancelButton = (ImageView) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);

        driverList = (RecyclerView) findViewById(R.id.rcvDriverList);
        driverList.setLayoutManager(new LinearLayoutManager(base));

        // Anonymous adapter subclass: a row pick stores the index that Confirm, Cancel and the
        // timer will read, and refreshes the fare line.
        adapter = new DriverListAdapter(base, drivers) {
            @Override
            public void onSelectionChanged(int index) {
                selectedIndex = index;

                if (getDrivers().size() > 0) {
                    // "%s%s" joins the summary and the price with no separator; a summary "X" and
                    // a price "9" give "X9".
                    fareText.setText(String.format("%s%s",
                            BookingState.getInstance().getRouteSummary(),
                            getDrivers().get(index).getOfferPrice()));
                }
            }
        };

        driverList.setAdapter(adapter);
        activity = base;

        // The adapter has not reported a selection yet, so the fare for offer 0 is written here
        // directly.
        if (arrDrivers.size() > 0) {
            fareText.setText(String.format("%s%s",
                    BookingState.getInstance().getRouteSummary(), arrDrivers.get(0).getOfferPrice()));
        }

        // The retry count is used as the countdown length in seconds.
        startCountdown(base.bookingState.getRetryCount());

        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
        setCancelable(false);
    }

    private void startCountdown(int timeout) {
        AppLogger.log("CountDownTimer", "Start");

        countDownTimer = null;

        // Multiplying by 1000L keeps the product in long arithmetic; for example, 30 gives 30000
        // ms, ticking every 1000 ms.
        countDownTimer = new CountDownTimer(timeout * 1000L, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division floors the remaining time, so 29950 ms shows as 29.
                long count = l / 1000;
                timeRemainText.setText(String.valueOf(count));
            }

            @Override
            public void onFinish() {
                // Expiry uses the same callback as the Confirm button, with whichever offer is
                // selected at that moment.
                onConfirm(getSelectedIndex(), getDrivers().get(getSelectedIndex()));
            }
        };

        countDownTimer.start();
    }

    private void stopCountdown() {
        AppLogger.log("CountDownTimer", "Stop");

        // Cancelling the timer keeps onFinish from firing later, and the text is then blanked.
        countDownTimer.cancel();
        timeRemainText.setText("");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The confirm icon and its surrounding layout are both handled as the same confirm
            // action.
            case R.id.buttonConfirm:
            case R.id.llConfirm:
                // With index -1 only a toast is shown, and the countdown keeps running.
                if (selectedIndex == -1) {
                    AppUtils.showToast("Select Driver first", activity);
                } else {
                    stopCountdown();
                    onConfirm(selectedIndex, drivers.get(selectedIndex));
                }

                break;

            case R.id.buttonCancel:
                // The timer is stopped first so onFinish cannot confirm the offer after a cancel.
                // Cancel passes on the current selection, the same one Confirm would use.
                stopCountdown();
                onCancel(selectedIndex, drivers.get(selectedIndex));
                break;
        }
    }

    /**
     * Called from the Confirm button and from timer expiry.
     */
    public abstract void onConfirm(int index, DriverOffer offer);
    public abstract void onCancel(int index, DriverOffer offer);

    /**
     * The timer's onFinish reads the selection and the list through these accessors.
     */
    private int getSelectedIndex() {
        return selectedIndex;
    }

    private ArrayList<DriverOffer> getDrivers() {
        return drivers;
    }
}
