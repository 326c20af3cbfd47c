/*
 * Shows the driver offer dialog with two offers and records the order in which its confirm and
 * cancel callbacks fire. One dialog is confirmed after its second offer is selected, a second is
 * cancelled, and then five seconds of main-looper time pass so a countdown still running could
 * fire. The list must then hold just those two calls.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DriverListDialog;
import app.model.BookingState;
import app.model.DriverOffer;
import app.util.AppUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The drivers' offers with their countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverListDialogTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The callbacks append here in the order they fire, which the test compares at the end.
     */
    private final List<String> calls = new ArrayList<>();

    private DriverListDialog show(BaseActivity host) {
        // Two offers, drv-1 then drv-2; each override records the offer's id and dismisses the
        // dialog.
        DriverListDialog dialog = new DriverListDialog(host, AppUtils.toList(
                "[{\"id\":\"drv-1\",\"first_name\":\"Ravi\",\"last_name\":\"Shah\",\"offer_price\":\"120\",\"estimated_time\":\"3\"},"
                        + "{\"id\":\"drv-2\",\"first_name\":\"Meena\",\"last_name\":\"Rao\",\"offer_price\":\"110\",\"estimated_time\":\"5\"}]")) {
            @Override
            public void onConfirm(int index, DriverOffer offer) {
                calls.add("confirm " + offer.getId());
                dismiss();
            }

            @Override
            public void onCancel(int index, DriverOffer offer) {
                calls.add("cancel " + offer.getId());
                dismiss();
            }
        };
        dialog.show();
        return dialog;
    }

    @Test
    public void chosenOfferIsConfirmedAndACancelledListNeverConfirmsLater() {
        // Set on the shared booking state before the host activity is built.
        BookingState.getInstance().setRetryCount(2);
        BookingActivity host = Robolectric.buildActivity(BookingActivity.class).setup().get();

        DriverListDialog dialog = show(host);
        RecyclerView offers = dialog.findViewById(R.id.rcvDriverList);
        // An exact 1080 by 1920 layout creates the view holders so a row can be found by adapter
        // position.
        offers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        offers.layout(0, 0, 1080, 1920);
        // Selecting the row at position 1 makes the confirm button report drv-2.
        offers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llMain).performClick();
        dialog.findViewById(R.id.buttonConfirm).performClick();

        // A second dialog, cancelled at once, reports the first offer, drv-1.
        show(host).findViewById(R.id.buttonCancel).performClick();
        // Five seconds of looper time would let any countdown left from either dialog fire an
        // extra confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("confirm drv-2", "cancel drv-1"), calls);
    }
}
