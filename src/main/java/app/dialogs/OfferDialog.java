/*
 * Lets the user raise or lower an offer on top of a selected fare in whole steps, then confirm the
 * resulting total. The constructor computes the first total from both strings. Plus and minus taps
 * call adjustOffer, which reparses the visible offer and fare texts and rewrites the offer, the
 * total and the background colour. The confirm area dismisses the dialog and hands the last total
 * and offer text to onConfirm. The amount field carries the current total between these calls.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyTitleFontTextView;

public abstract class OfferDialog extends Dialog implements View.OnClickListener {
    private MyFontTextView fareText;
    private MyFontTextView offerPriceText;
    private MyFontTextView currencyText;
    private MyTitleFontTextView totalText;
    private ImageView addButton;
    private ImageView closeButton;
    private ImageView subtractButton;
    private LinearLayout offerLayout;
    private LinearLayout confirmLayout;
    private String currency;
    /**
     * Holds the current total as an integer string. adjustOffer reads it to stop decrementing once
     * it reaches zero, and onConfirm receives it.
     */
    private String amount = "0";

    public OfferDialog(Context context, String offerPrice, String selectedFare, String currencyCode) {
        super(context);
        currency = currencyCode;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_offer);
        fareText = findViewById(R.id.tvFare);
        addButton = findViewById(R.id.ivAdd);
        closeButton = findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        offerPriceText = findViewById(R.id.tvOfferPrice);
        offerPriceText.setText(offerPrice);
        subtractButton = findViewById(R.id.ivSubtract);
        subtractButton.setOnClickListener(this);
        currencyText = findViewById(R.id.tvCurrency);
        totalText = findViewById(R.id.tvTotal);
        offerLayout = findViewById(R.id.llOffer);
        confirmLayout = findViewById(R.id.llConfirm);
        confirmLayout.setOnClickListener(this);
        fareText.setText(selectedFare);
        currencyText.setText(currency + " ");
        // An empty fare gives a total of zero without any parsing. Otherwise fare and offer are
        // added and truncated: fare 12.5 and offer 2 give 14.5, which is stored and shown as 14.
        double total = !TextUtils.isEmpty(selectedFare) ? (Double.parseDouble(selectedFare) + Double.parseDouble(offerPrice)) : 0;
        amount = "" + ((int) total);
        totalText.setText(currency + (int) total);

        // The background marks the sign of the offer: grey for zero, red for negative, green for
        // positive.
        if (offerPrice != null) {
            double offer = Double.parseDouble(offerPrice);
            if (offer == 0) {
                offerLayout.setBackgroundResource(R.drawable.bg_circle_grey);
            } else if (offer < 0) {

                offerLayout.setBackgroundResource(R.drawable.bg_circle_red);
            } else if (offer > 0) {
                offerLayout.setBackgroundResource(R.drawable.bg_circle_green);
            }
        }
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        this.setCancelable(false);
    }

    private void adjustOffer(boolean isAdd) {
        // The offer is read back from its text view, so each step builds on the last value shown.
        // A fractional start such as 2.7 becomes 2 before stepping.
        double currentOffer = Double.parseDouble(offerPriceText.getText().toString());
        int offer = (int) currentOffer;
        if (isAdd) {
            offer++;
        } else {
            // Subtraction is skipped once the total is zero. With fare 10 and offer 0, each minus
            // tap lowers the offer until it reaches -10 and the total reaches 0, and later minus
            // taps change nothing.
            if (Double.parseDouble(amount) != 0) {
                offer--;
            }
        }
        if (offer == 0) {

            offerLayout.setBackgroundResource(R.drawable.bg_circle_grey);
        } else if (offer < 0) {

            offerLayout.setBackgroundResource(R.drawable.bg_circle_red);
        } else if (offer > 0) {
            offerLayout.setBackgroundResource(R.drawable.bg_circle_green);
        }
        double total = (Double.parseDouble(fareText.getText().toString()) + offer);
        amount = String.valueOf((int) total);
        offerPriceText.setText("" + offer);
        totalText.setText(currency + (int) total);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAdd:
                adjustOffer(true);
                break;
            case R.id.ivSubtract:
                adjustOffer(false);
                break;
            case R.id.ivClose:
                dismiss();
                break;
            // The dialog is dismissed before the callback runs. The callback receives the total
            // first and the offer text as its second argument.
            case R.id.llConfirm:
                dismiss();
                onConfirm(amount, offerPriceText.getText().toString());
                break;
        }
    }

    public abstract void onConfirm(String total, String adjustedFare);
}
