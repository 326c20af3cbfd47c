/*
 * Shows the invoice of the trip that just ended, then leads on to rating the driver. onCreateView
 * inflates the layout and shows the Submit button. onActivityCreated POSTs the user id, session
 * token and trip id to usertripdetail under request code 19 and opens the progress dialog.
 * onResponse closes the dialog and has activity.responseParser.parseInvoice read the reply. On
 * success, TripHistoryDetailActivity.fillInvoice fills the kept view. Submit opens the feedback
 * screen.
 */
package app.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.TripSummary;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.R;
import com.belnotec.TripHistoryDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The invoice of the trip that just ended, as the server computed it (usertripdetail, parsed into
 * TripSummary), filled as the trip history's invoice is. Submit moves on to rating the driver.
 */
public class InvoiceFragment extends BaseTripFragment {

    /**
     * Kept from onCreateView so the reply handler can fill it later.
     */
    private View invoiceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        invoiceView = inflater.inflate(R.layout.fragment_invoice, container, false);
        View submitButton = invoiceView.findViewById(R.id.btnInvoiceSubmit);
        // Shown explicitly, whatever the layout's default.
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(this);
        return invoiceView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitle(getString(R.string.text_invoice));
        // Sent here, after onCreateView has set invoiceView, so the view exists when the reply
        // arrives.
        JSONObject invoiceObject = new JSONObject();
        try {
            invoiceObject.accumulate("user_id", activity.prefs.getUserId());
            invoiceObject.accumulate("token", activity.prefs.getSessionToken());
            invoiceObject.accumulate("trip_id", activity.prefs.getTripId());
            // Code 19 is the one onResponse accepts.
            new HttpRequest(activity, "https://backend.example/usertripdetail", invoiceObject, 19, this, "POST");
            AppUtils.showProgressDialog(activity, getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("InvoiceFragment", e);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnInvoiceSubmit) {
            // Moves on whether or not the invoice reply has arrived.
            activity.showFeedbackFragment();
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Closed for every reply, including null ones from failed requests.
        AppUtils.removeProgressDialog();
        // isAdded skips replies that arrive after the fragment is detached, and the parse runs
        // only once the earlier checks pass. A false result from parseInvoice leaves the invoice
        // unfilled.
        if (requestCode == 19 && !TextUtils.isEmpty(response) && isAdded()
                && activity.responseParser.parseInvoice(response)) {
            // The passenger count is read from the TripSummary singleton, which the class comment
            // says the parse fills.
            TripHistoryDetailActivity.fillInvoice(activity, invoiceView, TripSummary.getInstance().getPassengerCount());
        }
    }
}
