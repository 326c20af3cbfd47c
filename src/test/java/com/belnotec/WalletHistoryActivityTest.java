/*
 * Checks that the wallet history screen, opened from the payment screen's toolbar icon, lists a
 * rider's top-ups under month headers with the newest month first. The test registers a rider on
 * the server held by ServerRule, adds a card, makes three top-ups and moves the first one 40 days
 * back. It then stores the rider's id, token and currency in UserSession before building the
 * activities. rows flattens the laid-out list into strings, which are compared with the expected
 * order.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.UserSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerData;

@RunWith(RobolectricTestRunner.class)
public class WalletHistoryActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Posts add_wallet_amount with the rider's id and token, the card and the amount, and returns
     * the server's JSON reply.
     */
    private JSONObject topUp(JSONObject rider, String cardId, double amount) throws Exception {
        return TestAccounts.post(server, "add_wallet_amount", new JSONObject().put("user_id", rider.getString("user_id"))
                .put("token", rider.getString("token")).put("card_id", cardId).put("wallet", amount));
    }

    /** Each row's text: a month header, or "status|amount|balance" for an entry. */
    private static List<String> rows(RecyclerView list) {
        // getChildCount only counts attached views, so the list is laid out before its children
        // are read.
        ServerRule.laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.tvDateSeparator);
            // A row holding tvDateSeparator counts as a month header. Any other row must hold
            // tvStatus, tvAmount and tvRemainingBalance, or getText fails on a null view.
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.tvStatus)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvAmount)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvRemainingBalance)).getText());
        }
        return rows;
    }

    @Test
    public void walletHistoryIsGroupedByMonthNewestMonthFirst() throws Exception {
        JSONObject rider = TestAccounts.register(server, "wallet@mail.example");
        String cardId = TestAccounts.post(server, "addcard", new JSONObject().put("user_id", rider.getString("user_id"))
                .put("token", rider.getString("token")).put("payment_token", "tok_4242").put("last_four", "4242")
                .put("card_type", "Visa")).getString("_id");
        topUp(rider, cardId, 100);
        // This runs right after the 100 top-up, so that entry is the newest one and is the one
        // moved back. The later 20 and 30 top-ups keep the current time.
        ServerData.moveNewestWalletEntryBack(server.server, rider.getString("user_id"), 40);
        topUp(rider, cardId, 20);
        topUp(rider, cardId, 30);
        // The rider's id, token and INR currency are stored before PaymentActivity is built.
        UserSession prefs = UserSession.getInstance(app);
        prefs.setUserId(rider.getString("user_id"));
        prefs.setSessionToken(rider.getString("token"));
        prefs.setWalletCurrencyCode("INR");

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(app, PaymentActivity.class).putExtra("is_click_inside_drawer", true)).setup().get();
        payment.findViewById(R.id.ivToolbarIcon).performClick();
        // Under Robolectric the click only records the started intent. The test checks its target,
        // then builds WalletHistoryActivity from that same intent.
        Intent open = shadowOf(payment).getNextStartedActivity();
        assertEquals(WalletHistoryActivity.class.getName(), open.getComponent().getClassName());
        WalletHistoryActivity history = Robolectric.buildActivity(WalletHistoryActivity.class, open).setup().get();
        RecyclerView list = history.findViewById(R.id.rvWalletHistory);
        // The adapter is set asynchronously, so the test idles until it exists before reading
        // rows.
        ServerRule.idleUntil(() -> list.getAdapter() != null);

        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
        String byCard = app.getString(R.string.text_wallet_status_added_by_card);
        String balance = app.getString(R.string.text_ending_balance);
        List<String> expected = new ArrayList<>();
        // Balances add up in time order: 100, then 100+20=120, then 120+30=150. Months run newest
        // first, but entries inside a month run oldest first (20 before 30).
        expected.add(month.format(new Date()));
        expected.add(byCard + "|INR 20|" + balance + " INR120");
        expected.add(byCard + "|INR 30|" + balance + " INR150");
        // 40 days is more than any month's length, so this date always falls in an earlier
        // calendar month than today.
        expected.add(month.format(new Date(System.currentTimeMillis() - 40 * 86400000L)));
        expected.add(byCard + "|INR 100|" + balance + " INR100");
        assertEquals(expected, rows(list));
    }
}
