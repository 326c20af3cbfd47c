package app.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.TripSummary;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The invoice of the trip that just ended, as the server computed it (usertripdetail, parsed into
 * TripSummary). Submit moves on to rating the driver.
 */
public class InvoiceFragment extends BaseTripFragment {

    private View invoiceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        invoiceView = inflater.inflate(R.layout.fragment_invoice, container, false);
        View submitButton = invoiceView.findViewById(R.id.btnInvoiceSubmit);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(this);
        return invoiceView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitle(getString(R.string.text_invoice));
        JSONObject invoiceObject = new JSONObject();
        try {
            invoiceObject.accumulate("user_id", activity.prefs.getUserId());
            invoiceObject.accumulate("token", activity.prefs.getSessionToken());
            invoiceObject.accumulate("trip_id", activity.prefs.getTripId());
            new HttpRequest(activity, "https://backend.example/usertripdetail", invoiceObject, 19, this, "POST");
            AppUtils.showProgressDialog(activity, getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("InvoiceFragment", e);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnInvoiceSubmit) {
            activity.showFeedbackFragment();
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        AppUtils.removeProgressDialog();
        if (requestCode == 19 && !TextUtils.isEmpty(response) && isAdded()
                && activity.connectivityMonitor.parseInvoice(response)) {
            showInvoice(TripSummary.getInstance());
        }
    }

    private void showInvoice(TripSummary summary) {
        String currency = summary.getPromoCode() + " ";
        setText(R.id.tvInvoiceNumber, summary.getInvoiceNumber());
        setText(R.id.tvInvoiceDistance, amount(summary.getBaseAmount()) + " " + AppUtils.getUnitName(activity, summary.getPassengerCount()));
        setText(R.id.tvInvoiceTripTime, amount(summary.getBookingFee()) + " " + getString(R.string.text_unit_mins));
        setText(R.id.tvPaymentWith, getString(summary.getZoneId() == 1 ? R.string.text_payment_with_cash : R.string.text_payment_with_card));
        setText(R.id.tvDistanceCostValue, currency + amount(summary.getDistanceAmount()));
        setText(R.id.tvTimeCostValue, currency + amount(summary.getDriverEarning()));
        setText(R.id.tvWaitingTimeFeeValue, currency + amount(summary.getTimeFee()));
        setText(R.id.tvTexPriceValue, currency + amount(summary.getExtraFee()));
        setText(R.id.tvPromoBonusValue, currency + amount(summary.getPricePerMinute()));
        setText(R.id.tvReferralBonusValue, currency + amount(summary.getSubtotal()));
        setText(R.id.tvTotalCost, currency + amount(summary.getTotalDistance()));
    }

    private void setText(int viewId, String text) {
        ((TextView) invoiceView.findViewById(viewId)).setText(text);
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
