/*
 * Runs one ReferralEnterActivity flow for a user whose id and token are stored before the screen
 * opens, so its requests carry them. An unknown code only reveals the invalid-code view. A code
 * the server accepts moves on to PaymentActivity and shows the credit message in an AlertDialog.
 * Skipping on a fresh screen also leads to PaymentActivity.
 */
package com.belnotec;

import static com.belnotec.SignInActivityTest.awaitNextScreen;
import static org.junit.Assert.assertEquals;
import static com.belnotec.SignInActivityTest.shown;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.UserSession;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralEnterActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applyingAnExistingCodeOrSkippingGoesOn() throws Exception {
        JSONObject user = AccountTestData.registerUser(server);
        UserSession session = UserSession.getInstance(app);
        session.setUserId(user.getString("user_id"));
        session.setSessionToken(user.getString("token"));

        ReferralEnterActivity referral = Robolectric.buildActivity(ReferralEnterActivity.class).setup().get();
        EditText code = referral.findViewById(R.id.etReferralCode);
        View invalid = referral.findViewById(R.id.llInvalidReferral);
        code.setText("NOSUCHCODE");
        referral.findViewById(R.id.btnReferralSubmit).performClick();
        // A rejected code starts no screen and shows no dialog; the only sign of the reply is
        // llInvalidReferral becoming visible.
        ServerRule.idleUntil(() -> invalid.getVisibility() == View.VISIBLE);

        code.setText("RIDEFREE");
        referral.findViewById(R.id.btnReferralSubmit).performClick();
        // awaitNextScreen returns only once the reply has been handled, so the dialog and session
        // asserted next are already in place.
        assertEquals(PaymentActivity.class.getName(), awaitNextScreen(referral));
        TextView message = shown(AlertDialog.class).findViewById(android.R.id.message);
        assertEquals("Referral applied: INR 50 credit added", message.getText().toString());
        // Applying a code leaves the stored token unchanged and sets the referral status to 1.
        assertEquals(user.getString("token"), session.getSessionToken());
        assertEquals(1, session.getReferralStatus());

        // A fresh instance means the skip button is tested without the state left by the earlier
        // submit.
        ReferralEnterActivity again = Robolectric.buildActivity(ReferralEnterActivity.class).setup().get();
        again.findViewById(R.id.btnReferralSkip).performClick();
        assertEquals(PaymentActivity.class.getName(), awaitNextScreen(again));
    }
}
