/*
 * Rates the driver of the finished trip and goes back to the map. The view shows the driver's name
 * from the activity's bookingState, with a rating bar and a comment box. Submit builds a Rating
 * and POSTs it to rate_provider under request code 52, along with the user id, session token and
 * trip id from activity.prefs, and opens the progress dialog. onResponse closes the dialog, then
 * either shows the server's message and returns to the map, or shows the error code as a toast.
 * activity is set in onAttach, which comes before both view callbacks.
 */
package app.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import app.model.Rating;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rates the driver of the trip that just ended (rate_provider) and returns to the map screen.
 */
public class FeedbackFragment extends BaseTripFragment {

    private RatingBar ratingBar;
    private EditText commentInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Views are kept in fields because onClick reads their values when Submit is pressed.
        ratingBar = root.findViewById(R.id.ratingBar);
        commentInput = root.findViewById(R.id.etFeedbackComment);
        ((TextView) root.findViewById(R.id.tvFeedbackDriverName)).setText(
                activity.bookingState.getProviderFirstName() + " " + activity.bookingState.getProviderLastName());
        root.findViewById(R.id.btnFeedbackSubmit).setOnClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitle(getString(R.string.text_rate_driver));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnFeedbackSubmit) {
            Rating rating = new Rating();
            // getRating returns a float, and the cast truncates it, so 3.5 stars are sent as 3.
            rating.setRating((int) ratingBar.getRating());
            // The comment is trimmed, so an empty or blank comment is sent as "".
            rating.setComment(commentInput.getText().toString().trim());
            sendRating(rating);
        }
    }

    private void sendRating(Rating rating) {
        JSONObject ratingObject = new JSONObject();
        try {
            // accumulate on a new object acts like put; calling it twice with the same key would
            // turn the value into an array.
            ratingObject.accumulate("user_id", activity.prefs.getUserId());
            ratingObject.accumulate("token", activity.prefs.getSessionToken());
            ratingObject.accumulate("trip_id", activity.prefs.getTripId());
            ratingObject.accumulate("rating", rating.getRating());
            ratingObject.accumulate("review", rating.getComment());
            // Code 52 is the one onResponse accepts.
            new HttpRequest(activity, "https://backend.example/rate_provider", ratingObject, 52, this, "POST");
            // The dialog opens after the request starts, but the reply is posted to the main
            // thread, so it cannot be handled before this method returns and the dialog is
            // showing.
            AppUtils.showProgressDialog(activity, getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            // A failure here means nothing is sent and no dialog is shown.
            AppLogger.logException("FeedbackFragment", e);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Closed first, so the dialog goes away for failed, empty or unrelated replies too.
        AppUtils.removeProgressDialog();
        // A failed request, which gives null, leaves the screen as it is with no message.
        if (requestCode != 52 || TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(response);
            // A reply without "success" throws and is logged, and the screen stays as it is.
            if (reply.getBoolean("success")) {
                AppUtils.showToast(reply.getString("message"), activity);
                // Only success leaves this screen; on failure the user stays here and can submit
                // again.
                activity.showMapFragment();
            } else {
                // The code is turned into text by AppUtils.errorMessage, which falls back to a
                // generic message.
                AppUtils.showErrorToast(reply.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            AppLogger.logException("FeedbackFragment", e);
        }
    }
}
