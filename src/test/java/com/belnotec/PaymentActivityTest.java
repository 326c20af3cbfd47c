/*
 * Tests of the payment screen, run under Robolectric against the test server that the ServerRule
 * rule provides. Each test registers a rider through TestAccounts, copies that rider's id and
 * token into UserSession, and seeds cards or trips through server endpoints. It then opens
 * PaymentActivity as if from the drawer, works its views, and checks both the screen and the
 * server's "cards" answer. For the card gateway, the PostingWebView shadow captures the form that
 * the page posts. The test sends that form itself with postForm and feeds the reply back through
 * the web view client's callbacks, acting as the browser.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.ConfirmDialog;
import app.util.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * UserSession.getInstance is always given this application, so the session the helpers write
     * is the one the activities under test read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A web view that keeps the form the page posts, so the test can play the browser. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Stays null until the page posts, and the gateway test waits on that change; each later
         * post overwrites both fields.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Stands in for WebView.postUrl, so nothing is loaded and only the arguments of the last
         * call are kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /** Registers a rider at the server and signs the app in as that rider. */
    private JSONObject signIn(String email) throws Exception {
        // Stores the id and token the server returned, so requests the activity makes afterwards
        // act as this rider; the phone code is fixed at "+91" whatever the server holds.
        JSONObject rider = TestAccounts.register(server, email);
        UserSession prefs = UserSession.getInstance(app);
        prefs.setUserId(rider.getString("user_id"));
        prefs.setSessionToken(rider.getString("token"));
        prefs.setFirstName("Test");
        prefs.setLastName("Rider");
        prefs.setEmail(email);
        prefs.setPhone(rider.optString("phone"));
        prefs.setCountryPhoneCode("+91");
        return rider;
    }

    /** A card the rider already holds (as if an earlier gateway payment had gone through). */
    private JSONObject addCard(JSONObject rider, String lastFour) throws Exception {
        // The auth fields plus a made-up gateway token, for example lastFour "4242" sends
        // payment_token "tok_4242"; callers read the new card's "_id" from the returned answer.
        return TestAccounts.post(server, "addcard", auth(rider).put("payment_token", "tok_" + lastFour)
                .put("last_four", lastFour).put("card_type", "Visa"));
    }

    private static JSONObject auth(JSONObject rider) throws Exception {
        // A new object on each call, so callers can put extra keys without touching any other
        // request.
        return new JSONObject().put("user_id", rider.getString("user_id")).put("token", rider.getString("token"));
    }

    private JSONObject cardsAtServer(JSONObject rider) {
        // Checked exceptions are wrapped in AssertionError so the condition lambdas given to
        // ServerRule.idleUntil can call this without declaring them.
        try {
            return TestAccounts.post(server, "cards", auth(rider));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private PaymentActivity openPaymentsFromDrawer() {
        // setup() runs the activity through create, start and resume; the drawer extra is what
        // hides the skip-payment button checked below.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(app, PaymentActivity.class).putExtra("is_click_inside_drawer", true)).setup().get();
        TextView wallet = payment.findViewById(R.id.tvWalletAmount);
        // The wallet text is empty until the screen's first load has filled it, so every test
        // starts from a loaded screen.
        ServerRule.idleUntil(() -> wallet.getText().length() > 0);
        return payment;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The newest confirmation dialog on screen, else null. */
    private static ConfirmDialog confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null for a dialog of another type or one already dismissed, which lets callers
        // keep waiting until the right dialog is up.
        return dialog instanceof ConfirmDialog && dialog.isShowing() ? (ConfirmDialog) dialog : null;
    }

    @Test
    public void paymentsShowCardsAndWalletAndSaveTheUseWalletSwitch() throws Exception {
        JSONObject rider = signIn("cards@mail.example");
        addCard(rider, "4242");
        PaymentActivity payment = openPaymentsFromDrawer();

        // A freshly registered rider has an empty wallet, shown with one decimal and the currency.
        assertEquals("0.0 INR", text(payment, R.id.tvWalletAmount));
        assertEquals("4242", text(payment, R.id.tvSelectedCardNo));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.cvSelectedCard).getVisibility());
        assertEquals(View.GONE, payment.findViewById(R.id.btnSkipPayment).getVisibility());
        SwitchCompat useWallet = payment.findViewById(R.id.switchWalletUsed);
        // The switch starts checked; one click must make the server report is_use_wallet 0, and
        // optInt's default of -1 keeps the wait going while the field is missing.
        assertTrue(useWallet.isChecked());

        useWallet.performClick();
        ServerRule.idleUntil(() -> cardsAtServer(rider).optInt("is_use_wallet", -1) == 0);
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void addingACardThroughTheGatewayPageIsDeclined() throws Exception {
        signIn("gateway@mail.example");
        PaymentActivity payment = openPaymentsFromDrawer();
        payment.findViewById(R.id.btnAddCard).performClick();
        // The add button must start WebviewActivity for a result; its intent is reused to build
        // that page here.
        Intent pageIntent = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals(WebviewActivity.class.getName(), pageIntent.getComponent().getClassName());

        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, pageIntent).setup().get();
        WebView webView = page.findViewById(R.id.webViewPay);
        PostingWebView browser = Shadow.extract(webView);
        // The page posts its form after setup, so the test waits for the shadow to record it.
        ServerRule.idleUntil(() -> browser.postedUrl != null);
        // The form body is URL-encoded, so the '@' of the address appears as %40.
        assertTrue(new String(browser.postedData, StandardCharsets.UTF_8).contains("email=gateway%40mail.example"));

        // a page whose certificate is not valid is not opened, even when OK is pressed
        boolean[] proceeded = {false};
        // The error argument is null; the handler only records whether proceed() was called.
        browser.getWebViewClient().onReceivedSslError(webView, new android.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        // button1 is the positive button of the dialog that the SSL error raises; even after
        // pressing it, proceed() must not have run.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);

        // The browser's part: load the gateway's answer to the posted form, then hand the page's
        // HTML to the script callback as the web view returns it (a JSON string, '<' escaped).
        String answer = postForm(browser.postedUrl, browser.postedData);
        String html = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">"
                + answer + "</pre></body></html>";
        browser.getWebViewClient().onPageFinished(webView, browser.postedUrl);
        // Lets tasks queued by onPageFinished within 50 ms run, so the page's script has been
        // evaluated and its callback exists to be called below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + html.replace("\\", "\\\\")
                .replace("\"", "\\\"").replace("<", "\\u003C") + "\"");

        assertEquals("card declined", ShadowToast.getTextOfLatestToast());
        // the page's content, card result and all, stays out of the log
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("card_declined")));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        // The session is read back from UserSession because signIn's result was not kept; a
        // declined card must leave the rider with no cards.
        assertEquals(0, cardsAtServer(new JSONObject().put("user_id", UserSession.getInstance(app).getUserId())
                .put("token", UserSession.getInstance(app).getSessionToken())).getJSONArray("card").length());
    }

    @Test
    public void selectingACardMakesItTheDefaultAndDeletingRemovesIt() throws Exception {
        JSONObject rider = signIn("select@mail.example");
        addCard(rider, "1111");
        // Only the second card's id is kept; the loop below checks that it alone ends up with
        // is_default 1.
        String second = addCard(rider, "2222").getString("_id");
        PaymentActivity payment = openPaymentsFromDrawer();
        // With two cards, the first one added is shown as the selected card.
        assertEquals("1111", text(payment, R.id.tvSelectedCardNo));

        RecyclerView list = ServerRule.laidOut(payment.findViewById(R.id.card_recycler_view));
        // The list holds only the cards that are not selected, so with two cards it has one row.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.llCreditCard).performClick();
        ServerRule.idleUntil(() -> text(payment, R.id.tvSelectedCardNo).equals("2222"));
        JSONArray cards = cardsAtServer(rider).getJSONArray("card");
        for (int i = 0; i < cards.length(); i++) {
            assertEquals(cards.getJSONObject(i).getString("_id").equals(second) ? 1 : 0,
                    cards.getJSONObject(i).getInt("is_default"));
        }

        // The list is fetched again because the swap rebinds it; its row now shows the first card.
        list = ServerRule.laidOut(payment.findViewById(R.id.card_recycler_view));
        assertEquals("1111", ((TextView) list.getChildAt(0).findViewById(R.id.tvCardNo)).getText().toString());
        list.getChildAt(0).findViewById(R.id.ivCardDelete).performClick();
        confirmDialog().findViewById(R.id.ivYes).performClick();
        ServerRule.idleUntil(() -> cardsAtServer(rider).optJSONArray("card").length() == 1);
        // Both waits are needed: the server must drop the card and the list's adapter must empty,
        // while the selected card stays the second one.
        ServerRule.idleUntil(() -> ServerRule.laidOut(payment.findViewById(R.id.card_recycler_view)).getAdapter().getItemCount() == 0);
        assertEquals("2222", text(payment, R.id.tvSelectedCardNo));
    }

    @Test
    public void aLoneCardThatIsNotTheDefaultIsListedAndBecomesTheSelectedOneWhenTapped() throws Exception {
        JSONObject rider = signIn("nodefault@mail.example");
        String first = addCard(rider, "1111").getString("_id");
        addCard(rider, "2222");
        // Deleting the first card before the screen opens leaves only the second one, which, as
        // the test's name says, is not the default.
        TestAccounts.post(server, "delete_card", auth(rider).put("card_id", first));
        PaymentActivity payment = openPaymentsFromDrawer();

        RecyclerView list = ServerRule.laidOut(payment.findViewById(R.id.card_recycler_view));
        assertEquals(View.VISIBLE, list.getVisibility());
        list.getChildAt(0).findViewById(R.id.llCreditCard).performClick();
        ServerRule.idleUntil(() -> text(payment, R.id.tvSelectedCardNo).equals("2222"));
        // Once tapped, the card moves from the list to the selected slot, leaving the adapter
        // empty.
        assertEquals(0, ServerRule.laidOut(payment.findViewById(R.id.card_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void deletingTheLastCardWhileATripIsUnpaidShowsThePaymentPendingDialog() throws Exception {
        JSONObject rider = signIn("pending@mail.example");
        // The unpaid trip is made with payment mode 0, card, before the rider holds any card.
        completedTrip(server, rider, 0);
        addCard(rider, "3333");
        PaymentActivity payment = openPaymentsFromDrawer();

        payment.findViewById(R.id.tvSelectedCardDelete).performClick();
        confirmDialog().findViewById(R.id.ivYes).performClick();
        ServerRule.idleUntil(() -> confirmDialog() != null && ((TextView) confirmDialog()
                .findViewById(R.id.tvDialogMessage)).getText().toString().equals(app.getString(R.string.error_code_464)));
        assertEquals(1, cardsAtServer(rider).getJSONArray("card").length());
    }

    @Test
    public void addingMoneyToTheWalletChargesTheSelectedCardAboveTheMinimum() throws Exception {
        JSONObject rider = signIn("topup@mail.example");
        addCard(rider, "4242");
        PaymentActivity payment = openPaymentsFromDrawer();
        payment.findViewById(R.id.tvAddWalletAmount).performClick();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        TextView amount = payment.findViewById(R.id.etWalletAmount);

        // An amount of exactly 2 is refused with a toast, so the minimum excludes 2 itself.
        amount.setText("2");
        payment.findViewById(R.id.tvSubmitWalletAmount).performClick();
        assertEquals("Amount should be > 2", ShadowToast.getTextOfLatestToast());

        amount.setText("50");
        payment.findViewById(R.id.tvSubmitWalletAmount).performClick();
        // 50 is accepted: the wallet reads "50.0 INR", the input row hides, and the server's
        // wallet is 50.0 within 0.001.
        ServerRule.idleUntil(() -> text(payment, R.id.tvWalletAmount).equals("50.0 INR"));
        assertEquals(View.GONE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        assertEquals(50.0, cardsAtServer(rider).getDouble("wallet"), 0.001);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }

    /**
     * Books a trip across Ahmedabad for the rider and plays the driver through it to the end.
     * Payment mode 0 is card, 1 cash. Returns the trip id.
     */
    static String completedTrip(ServerRule server, JSONObject rider, int paymentMode) throws Exception {
        // A short trip of about 0.0075 degrees both north and east, booked with the given payment
        // mode.
        String tripId = TestAccounts.post(server, "createtrip", auth(rider).put("service_type_id", "ct-mini")
                .put("latitude", 23.0225).put("longitude", 72.5714).put("d_latitude", 23.0300).put("d_longitude", 72.5800)
                .put("source_address", "Lal Darwaja, Ahmedabad").put("destination_address", "Navrangpura, Ahmedabad")
                .put("payment_mode", paymentMode)).getString("trip_id");
        // The driver steps are posted in this order: accept, arrived, started.
        for (String step : new String[] {"accept", "arrived", "started"}) {
            TestAccounts.post(server, "driver/" + step, new JSONObject().put("trip_id", tripId));
        }
        // The first move is about halfway: 23.0262 is close to (23.0225 + 23.0300) / 2 = 23.02625.
        // The second move reaches the destination before the trip ends.
        TestAccounts.post(server, "driver/move", new JSONObject().put("trip_id", tripId).put("latitude", 23.0262).put("longitude", 72.5757));
        TestAccounts.post(server, "driver/move", new JSONObject().put("trip_id", tripId).put("latitude", 23.0300).put("longitude", 72.5800));
        TestAccounts.post(server, "driver/ended", new JSONObject().put("trip_id", tripId));
        return tripId;
    }

    private static String postForm(String url, byte[] form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput(true) must be called before getOutputStream, or the request body cannot be
        // written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form);
        }
        // getInputStream throws IOException for error HTTP statuses, so a failed post fails the
        // test; the reply is always decoded as UTF-8, whatever the headers say.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
