/*
 * Manages the user's saved payment cards and wallet balance on one screen. onCreate binds the
 * views and requests the app keys and the card list. Each server call is an HttpRequest tagged
 * with a numeric code and this activity as callback, and onResponse routes each reply by that code
 * to a handler that updates the card list, the selected-card panel or the wallet text. The
 * selected card is kept outside cardList: selecting moves it into selectedCard and
 * selectedCardToken, and choosing another one puts the old card back. isDeleteMode,
 * selectedCardIndex and pendingCardIndex record which card a dialog or request targets, so they
 * must be set before the request whose response reads them.
 */
package com.belnotec;

import androidx.core.content.res.ResourcesCompat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PaymentAdapter;
import app.adapter.PaymentCardAdapter;

import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyTitleFontTextView;

import app.dialogs.ConfirmDialog;

import app.model.Prediction;
import app.model.Rating;

import app.network.HttpRequest;

import app.util.AppLogger;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is responsible for user payments
 */

public class PaymentActivity extends BaseActivity {
    /**
     * Visible only while the wallet amount entry is open; onBackPressed checks it to close that
     * entry before leaving.
     */
    private LinearLayout submitWalletLayout;
    private LinearLayout addWalletLayout;
    private SwitchCompat walletSwitch;
    private MyFontEdittextView walletAmountEdit;
    private MyFontTextView selectedCardNoText;
    private MyFontTextView deleteCardText;
    private MyFontTextView noCardSelectText;
    private MyFontButton btnSkipPayment;
    private MyTitleFontTextView noItemText;
    private CardView selectedCardView;
    private MyFontTextView walletAmountText;
    private MyFontTextView addWalletAmountText;
    private MyFontTextView submitWalletAmountText;
    private MyFontButton btnAddCard;
    private LinearLayoutManager cardLayoutManager;
    private RecyclerView cardRecyclerView;
    private PaymentCardAdapter cardAdapter;
    /**
     * Cards shown in the recycler. It never holds the card shown in the selected panel, because
     * selectCardAt removes that card from the list.
     */
    private ArrayList<Prediction> cardList;
    /**
     * Position of the list row whose delete icon was tapped. With isDeleteMode false, the delete
     * dialog and onDeleteCardResponse both use this position.
     */
    private int selectedCardIndex = 0;
    /**
     * Position of the row tapped for selection. onCardSelectionResponse reads it once the server
     * confirms.
     */
    private int pendingCardIndex=0;
    /**
     * Read from the launching intent. It decides whether back simply returns or shows the exit
     * dialog, and whether the toolbar shows the history icon.
     */
    private boolean isClickedInsideDrawer;
    /**
     * True when the delete targets the card in the selected panel, false when it comes from a list
     * row. The delete dialog and both the delete and selection responses branch on it.
     */
    private boolean isDeleteMode;
    /**
     * Null whenever the selected panel is hidden, because setSelectedCardVisible(false) clears it.
     * A wallet top-up is refused while it is null.
     */
    private Prediction selectedCard;
    private String cardType;
    private Dialog progressDialog;
    private ConfirmDialog deleteCardDialog;
    private static final Pattern CARD_NUMBER = Pattern.compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");

    /**
     * Secondary text of the selected card; in delete mode it is sent as the card id to delete.
     */
    public String selectedCardToken;
    private PaymentAdapter gatewayAdapter;
    /**
     * Filled by parsePaymentMethods during the card fetch, then shown through gatewayAdapter.
     */
    private ArrayList<Rating> gatewayList;
    private Spinner gatewaySpinner;
    private MyFontEdittextView cardNumberEdit;
    private MyFontEdittextView monthEdit;
    private MyFontEdittextView yearEdit;
    private MyFontEdittextView cvvEdit;

    @Override
    public void onNavigationClick() {
        // Toolbar navigation takes the same path as the back key, including closing the wallet
        // entry first.
        onBackPressed();
    }

    @Override
    public void onLocationStateChanged(boolean locationState) {
        // Shows the GPS dialog while location is off and removes it once location returns.
        if (locationState) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * Dispatches a server response to its handler by request code
     *
     * @param response    is the response
     * @param serviceCode is the request code
     */
    @Override
    public void onResponse(String response, int serviceCode) {
        // An empty or null reply only clears the progress dialog, and no handler runs.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        // Each case matches the code passed to HttpRequest by the method that sent the request;
        // any other code is ignored.
        switch (serviceCode) {
            case 9:
                AppLogger.log("ADD_CARD", response);
                onAddCardResponse(response);
                break;
            case 30:
                AppLogger.log("CARD_SELECTION", response);
                onCardSelectionResponse(response);
                break;
            case 39:
                AppLogger.log("GET_APP_KEYS", response);
                responseParser.parseSettings(response);
                break;
            case 73:
                AppLogger.log("GENERATE_TOKEN", response);
                onGenerateTokenResponse(response);
                break;
            case 13:
                AppLogger.log("GET_CARDS", response);
                onGetCardsResponse(response);
                break;
            case 14:
                AppLogger.log("DELETE_CARD", response);
                onDeleteCardResponse(response);
                break;
            case 48:
                AppLogger.log("ADD_WALLET_AMOUNT", response);
                onAddWalletResponse(response);
                break;
            case 49:
                AppLogger.log("CHANGE_USER_WALLET_STATUS", response);
                onWalletStatusResponse(response);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 112 is the request code used when btnAddCard starts WebviewActivity. Its extras go
        // straight to addCard, and a result with no data, such as after pressing back, adds
        // nothing.
        if (requestCode == 112 && data != null) {
            addCard(data.getStringExtra("payment_token"), data.getStringExtra("last_four"), data.getStringExtra("card_type"));
        }

    }

    /**
     * This function is used to change wallet status
     *
     * @param isUseWallet Use wallet status
     */
    private void updateWalletStatus(int isUseWallet) {
        // isUseWallet is 1 or 0 from the switch. The reply (code 49) only clears the progress
        // dialog, so the switch keeps its new position even when the server reports an error.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("is_use_wallet", isUseWallet);
            new HttpRequest(this, "https://api.example/change_user_wallet_status",
                    params, 49, this, "POST");

            AppUtils.showProgressDialog(this, "",
                    false, null);
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * This function is used to show delete card dialog
     */
    private void showDeleteCardDialog() {
        deleteCardDialog = new ConfirmDialog(this, getResources().getString(R.string.text_delete_card),
                getResources().getString(R.string.msg_are_you_sure), getResources().getString(R.string.text_yes),
                getResources().getString(R.string.text_no)) {

            @Override
            public void onPositive() {
                deleteCardDialog.dismiss();
                // Delete mode removes the card in the selected panel by its token. Otherwise the
                // list row at selectedCardIndex, stored by onCardDelete, is removed.
                if (isDeleteMode) {
                    deleteCard(selectedCardToken);
                } else {
                    // With no rows left there is nothing at selectedCardIndex, so a toast is shown
                    // instead of a request.
                    if (cardList.size() < 1) {
                        AppUtils.showToast(PaymentActivity.this.getResources().getString(R.string.msg_you_not_delete_card), PaymentActivity.this);
                        return;
                    }
                    deleteCard(cardList.get(selectedCardIndex).getSecondaryText());
                }
            }

            @Override
            public void onNegative() {
                deleteCardDialog.dismiss();
            }
        };

        deleteCardDialog.show();
    }

    /**
     * This function is used to set visibility of card list layout
     *
     * @param isVisible Visibility
     */
    private void setCardListVisible(boolean isVisible) {
        if (isVisible) {
            noItemText.setVisibility(View.GONE);
            cardRecyclerView.setVisibility(View.VISIBLE);
            // The skip button label changes only when cards are shown; hiding the list leaves the
            // label as it is.
            btnSkipPayment.setText(getResources().getString(R.string.text_continue_or_next));
        } else {
            noItemText.setVisibility(View.VISIBLE);
            cardRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * This function is used to set visibility of add wallet amount layout
     *
     * @param isVisible Visibility
     */
    private void setAddWalletVisible(boolean isVisible) {
        if (isVisible) {
            // Opening the entry clears any earlier amount and focuses the field, so each top-up
            // starts empty.
            addWalletLayout.setVisibility(View.GONE);
            submitWalletLayout.setVisibility(View.VISIBLE);
            walletAmountEdit.getText().clear();
            walletAmountEdit.requestFocus();
        } else {
            submitWalletLayout.setVisibility(View.GONE);
            addWalletLayout.setVisibility(View.VISIBLE);
            // Closing the entry also dismisses progressDialog, which is how a successful top-up
            // ends the wait.
            dismissProgressDialog();
        }
    }

    /**
     * This function is used to set visibility of selected card layout
     *
     * @param isVisible Visibility
     */
    private void setSelectedCardVisible(boolean isVisible) {
        if (isVisible) {
            selectedCardView.setVisibility(View.VISIBLE);
            noCardSelectText.setVisibility(View.GONE);
        } else {
            selectedCardView.setVisibility(View.GONE);
            noCardSelectText.setVisibility(View.VISIBLE);
            // Clearing selectedCard here makes the wallet submit ask for a card until another one
            // is selected.
            selectedCard = null;
        }
    }

    /**
     * This function is used to add credit card
     *
     * @param paymentToken Payment token
     * @param lastFour     Last four digit of card
     * @param cardType     Type of card
     */
    private void addCard(String paymentToken, String lastFour, String cardType) {

        JSONObject params = new JSONObject();
        try {
            params.accumulate("payment_token", paymentToken);
            params.accumulate("last_four", lastFour);
            params.accumulate("card_type", cardType);
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("user_id", prefs.getUserId());
            // No progress dialog is shown here; onAddCardResponse removes any dialog left open by
            // submitNewCard.
            new HttpRequest(this, "https://api.example/addcard", params, 9, this, "POST");

        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * This function is used to add wallet amount
     *
     * @param wallet       Wallet amount
     * @param paymentToken Payment token
     * @param cardId       Id of the card
     */
    private void addWalletAmount(double wallet, String paymentToken, String cardId) {

        JSONObject params = new JSONObject();
        try {
            // The amount has already passed the checks in onClick. The card's place id is sent as
            // payment_token and its secondary text as card_id.
            params.accumulate("wallet", wallet);
            params.accumulate("card_id", cardId);
            params.accumulate("payment_token", paymentToken);
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://api.example/add_wallet_amount",
                    params, 48, this, "POST");

            AppUtils.showProgressDialog(this, "",
                    false, null);
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }


    /**
     * This function is used to hide progress dialog
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * This function is used to delete card
     *
     * @param cardId is the id of selected card
     */
    private void deleteCard(String cardId) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("card_id", cardId);
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("user_id", prefs.getUserId());
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }

        // The progress dialog is shown before the request is sent, and onDeleteCardResponse (code
        // 14) removes it.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_delete_card), false, null);
        new HttpRequest(this, "https://api.example/delete_card", params, 14, this, "POST");
    }

    /**
     * This function is used to handle response of add card
     *
     * @param response is the response
     */
    private void onAddCardResponse(String response) {
        // Nothing in the list or panels changes unless parseCard reports success; the progress
        // dialogs are cleared either way.
        if (responseParser.parseCard(response, cardList)) {
            int size = cardList.size();
            // The adapter may not exist yet if this reply arrives before the card list has loaded.
            if (cardAdapter == null) {
                setupCardRecycler();
            }
            cardRecyclerView.setAdapter(cardAdapter);
            // Card counts above one leave visibility as it is and only refresh the adapter.
            if (size == 0) {
                setCardListVisible(false);
                setSelectedCardVisible(false);
            } else if (size == 1) {
                // A match offset of 1 marks the server's selected card, as in onGetCardsResponse.
                // A single flagged card moves to the panel, which leaves the list empty, so the
                // list is hidden.
                if (cardList.get(0).getMatchOffset() == 1) {
                    setCardListVisible(false);
                    setSelectedCardVisible(true);
                    selectedCard = cardList.get(0);
                    selectedCardNoText.setText(cardList.get(0).getPrimaryText());
                    selectedCardToken = cardList.get(0).getSecondaryText();
                    cardList.remove(0);
                } else {
                    setCardListVisible(true);
                }
            }
            cardAdapter.notifyDataSetChanged();
        }
        AppUtils.removeProgressDialog();
        dismissProgressDialog();
    }

    /**
     * This function is used to handle response of get cards
     *
     * @param response is the response
     */
    private void onGetCardsResponse(String response) {
        // The list is cleared before parsing so each fetch replaces the rows instead of adding
        // duplicates.
        cardList.clear();
        HashMap<String, String> walletMap = new HashMap<>();
        if (responseParser.parsePaymentMethods(response, cardList, walletMap,gatewayList)) {
            gatewayAdapter.notifyDataSetChanged();
            // Balance and currency come from walletMap, which parsePaymentMethods fills, and are
            // shown as the amount, a space and the code.
            walletAmountText.setText(String.format("%s %s", walletMap.get("wallet"),
                    walletMap.get("wallet_currency_code")));
            if (!TextUtils.isEmpty(walletMap.get("is_use_wallet"))) {
              // Only the value 1 turns the switch on; any other integer turns it off, and an empty
              // value leaves it unchanged.
              boolean status=Integer.valueOf(walletMap.get("is_use_wallet"))==1?true:false;
              walletSwitch.setChecked(status);

            }
            // The recycler and adapter are rebuilt on every fetch, so they are bound to the
            // refreshed cardList.
            setupCardRecycler();
            int size = cardList.size();
            if (size == 0) {
                setSelectedCardVisible(false);
                setCardListVisible(false);
            } else if (size == 1) {
                // A single flagged card is about to move to the panel, which leaves no rows, so
                // the list is shown only when that card is not flagged.
                setCardListVisible(cardList.get(0).getMatchOffset() != 1);
            } else {
                setCardListVisible(true);
            }

            // Only the first flagged card is moved to the panel. For example, with three cards
            // flagged only at index 1, i=0 hides the panel, then i=1 shows it and selectCardAt(1)
            // leaves two rows. With no flagged card the panel stays hidden.
            for (int i = 0; i < size; i++) {
                if (cardList.get(i).getMatchOffset() == 1) {
                    setSelectedCardVisible(true);
                    selectCardAt(i);
                    break;
                } else {
                    setSelectedCardVisible(false);
                }
            }
        }
        AppUtils.removeProgressDialog();
    }

    /**
     * Builds an HTTP Basic header from "key:secret" in Base64. NO_WRAP keeps the value on one
     * line, and the standard alphabet with '+' and '/' is used. For example, "user" and "pass"
     * give "Basic dXNlcjpwYXNz".
     */
    private String basicAuthHeader(String accessKey, String secretKey) {
        String credentials = accessKey + ":" + secretKey;
        String encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        return "Basic " + encoded;
    }

    /**
     * This function is used to fetch cards of the user
     */
    private void fetchCards() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://api.example/cards", params, 13, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_getting_credit_cards), false, null);
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * This function is used to handle response of delete card response
     *
     * @param response is the response
     */
    private void onDeleteCardResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // After the panel card is deleted, the first row is requested as the new selection
                // if any rows remain. The selection reply then takes row 0 without re-adding the
                // deleted card.
                if (isDeleteMode) {
                    if (cardList.size() >= 1) {
                        selectCard( cardList.get(0).getSecondaryText());

                    } else {
                        setSelectedCardVisible(false);
                    }
                } else {
                    // Row mode removes the row at selectedCardIndex and animates only that
                    // position.
                    cardList.remove(selectedCardIndex);
                    cardAdapter.notifyItemRemoved(selectedCardIndex);
                    if (cardList.size() == 0) {
                        setCardListVisible(false);
                    } else {
                        setCardListVisible(true);
                    }
                }
                AppUtils.removeProgressDialog();
            } else {
                AppUtils.removeProgressDialog();
                // Error code "464" opens the payment pending dialog, which offers email; other
                // codes show the usual error toast.
                if (jsonObject.getString("error_code").equals("464")) {
                    showPaymentPendingDialog();
                } else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
                }
            }

        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * This function is used to handle response of card selection response
     *
     * @param response is the response
     */
    private void onCardSelectionResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                setSelectedCardVisible(true);
                // In delete mode the first row becomes the selection, and the deleted card is not
                // put back into the list.
                if (isDeleteMode) {
                    selectCardAt(0);

                } else {
                    // The previous selection is appended to the end, so pendingCardIndex still
                    // points at the tapped row. For example, with list [A,B] and S selected,
                    // tapping B (1) gives [A,B,S], then selectCardAt(1) leaves [A,S] with B in the
                    // panel.
                    if (selectedCard != null) {
                        cardList.add(selectedCard);
                    }
                    selectCardAt(pendingCardIndex);

                }
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * This function is used to handle the response of generate token
     *
     * @param response is the response
     */
    private void onGenerateTokenResponse(String response) {

        if (response == null) {
            AppUtils.showToast(getString(R.string.text_token_fail), PaymentActivity.this);
            dismissProgressDialog();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                AppUtils.removeProgressDialog();
                // A status of 1 means the gateway issued a token. The last four typed characters
                // are taken as the card suffix, so "4111-1111-1111-1234" gives "1234", and the
                // token is then stored through addCard.
                if (jsonObject.getInt("status") == 1) {
                    String lastFour = cardNumberEdit.getText().toString()
                            .substring(cardNumberEdit.getText().length() - 4,
                                    cardNumberEdit.getText().length());
                    addCard(jsonObject.getString("token"), lastFour, cardType);
                } else {
                    AppUtils.showErrorToast(jsonObject.getString("msg"), this);
                }
            } catch (JSONException e) {
                AppLogger.logException("ViewPaymentActivity", e);
            }
        }
    }

    /**
     * This function is used to handle response of add wallet amount
     *
     * @param response is the response
     */
    private void onAddWalletResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                AppUtils.removeProgressDialog();
                // The balance shown is taken from the reply rather than computed on the device,
                // and then the amount entry is closed.
                walletAmountText.setText(jsonObject.getString("wallet") + " " +
                        jsonObject.getString("wallet_currency_code"));
                setAddWalletVisible(false);
                AppUtils.showToast(jsonObject.getString("message"), this);
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * This function is used to handle response of change wallet status
     *
     * @param response is the response
     */
    private void onWalletStatusResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            // The progress dialog is removed on both branches; a failure only adds an error toast.
            if (jsonObject.getBoolean("success")) {
                AppUtils.removeProgressDialog();
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    @Override
    public void onBackPressed() {
        // If the wallet entry is open, back closes it and does nothing else.
        if (submitWalletLayout.getVisibility() == View.VISIBLE) {
            setAddWalletVisible(false);
        } else {
            // When opened from the drawer, back returns with a slide animation; otherwise an exit
            // dialog is shown.
            if (isClickedInsideDrawer) {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                showExitDialog(this);
            }
        }


    }

    /**
     * This function is used to initialize the layout manager and recycler view
     */
    private void setupCardRecycler() {
        cardLayoutManager = new LinearLayoutManager(this);
        cardRecyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        cardRecyclerView.setHasFixedSize(true);
        cardRecyclerView.setLayoutManager(cardLayoutManager);
        // Both callbacks store the row position before acting, because the later dialog or server
        // reply reads it from the fields.
        cardAdapter = new PaymentCardAdapter(this, cardList) {
            @Override
            public void onCardSelected(int position) {
                // Clearing isDeleteMode before the request makes onCardSelectionResponse swap the
                // tapped row into the panel instead of taking row 0.
                pendingCardIndex=position;
                isDeleteMode=false;
                selectCard(cardList.get(position).getSecondaryText());
            }

            @Override
            public void onCardDelete(int position) {
                // The delete icon only records the row; the card is deleted after the user
                // confirms in the dialog.
                selectedCardIndex = position;
                isDeleteMode = false;
                showDeleteCardDialog();
            }
        };
        cardRecyclerView.setAdapter(cardAdapter);

    }

    /**
     * This function is used to show payment pending dialog
     */
    private void showPaymentPendingDialog() {
        new ConfirmDialog(this, getResources().getString(R.string.text_payment_pending),
                getResources().getString(R.string.error_code_464),
                getResources().getString(R.string.text_email), getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositive() {
                // Confirming opens the mail app so the user can ask about the pending payment.
                dismiss();
                openMailApp();
            }

            @Override
            public void onNegative() {
                dismiss();
            }
        }.show();
    }

    /**
     * This function is used to submit new card
     */
    private void submitNewCard() {
        // Card details are posted directly to the gateway URL stored in prefs, with a Basic header
        // built from the merchant id. The reply (code 73) goes to onGenerateTokenResponse.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_add_card),
                false, null);
        JSONObject params = new JSONObject();
        try {
            params.accumulate("email", prefs.getEmail());
            params.accumulate("name", prefs.getFirstName().concat(" ").concat(prefs.getLastName()));
            params.accumulate("phone", prefs.getCountryPhoneCode().concat(prefs.getContactNumber()));
            // Dashes are stripped from the card number, so "4111-1111" is sent as "41111111".
            params.accumulate("cc_number", cardNumberEdit.getText().toString().replaceAll("-", ""));
            // The expiry is the month text followed directly by the year text, with no separator.
            params.accumulate("cc_exp", monthEdit.getText().toString().concat(yearEdit.getText().toString()));
            params.accumulate("cc_cvv", cvvEdit.getText().toString());
            new HttpRequest(this, prefs.getUrlKey(),
                    params, 73, this, "POST", basicAuthHeader(prefs.getMerchantId(), ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This function is used to select card from server
     */
    private void selectCard(String cardId) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("card_id", cardId);
            params.accumulate("token", prefs.getSessionToken());
            // The reply (code 30) reads isDeleteMode and pendingCardIndex, so callers must set
            // them before calling this method.
            new HttpRequest(this, "https://api.example/card_selection", params, 30, this, "POST");

            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading),
                    false, null);
        } catch (JSONException e) {
            AppLogger.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * Moves the card at the given position out of the list and shows it as the selected card
     */
    private void selectCardAt(int position) {
        // position must be a valid index in cardList. The whole adapter is refreshed because the
        // removal shifts every later row.
        selectedCard = cardList.get(position);
        cardList.remove(position);
        cardAdapter.notifyDataSetChanged();
        selectedCardNoText.setText(selectedCard.getPrimaryText());
        selectedCardToken = selectedCard.getSecondaryText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSaveCard:
                // The card is submitted only after every field passes validateCardInput.
                if (validateCardInput())
                    submitNewCard();
                break;
            case R.id.tvDialogClose:
                dismissProgressDialog();
                break;
            case R.id.tvAddWalletAmount:
                setAddWalletVisible(true);
                break;
            case R.id.tvSubmitWalletAmount:
                try {
                    String message;
                    Log.i("selectedCard", "************8" + selectedCard);
                    if (selectedCard != null) {
                        // The amount must be non-empty, not exactly "0", numeric and greater than
                        // 2. For example, "2" shows the "> 2" toast and "2.5" is sent. Text such
                        // as "abc" throws NumberFormatException, which is caught below.
                        if (!TextUtils.isEmpty(walletAmountEdit.getText().toString()) &&
                                !TextUtils.equals(walletAmountEdit.getText().toString(), "0")) {
                            if (Double.valueOf(walletAmountEdit.getText().toString()) > 2) {
                                addWalletAmount(Double.valueOf(walletAmountEdit.getText().toString()),
                                        selectedCard.getPlaceId(), selectedCard.getSecondaryText());
                            } else {
                                message = "Amount should be > 2";
                                AppUtils.showToast(message, this);
                            }
                        } else {
                            message = getResources().getString(R.string.msg_plz_enter_valid);
                            AppUtils.showToast(message, this);
                        }
                    } else {
                        message = getResources().getString(R.string.msg_plz_add_credit_card);
                        AppUtils.showToast(message, this);
                    }
                } catch (NumberFormatException e) {

                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_valid), this);
                }
                break;
            case R.id.switchWalletUsed:
                // isChecked already holds the state after this click, so the value sent matches
                // what the user now sees.
                if (walletSwitch.isChecked()) {
                    updateWalletStatus(1);
                } else {
                    updateWalletStatus(0);
                }
                break;
            case R.id.btnSkipPayment:
                openMainDrawer();
                break;
            case R.id.tvSelectedCardDelete:
                // Delete mode makes the confirm dialog delete the card in the selected panel
                // rather than a list row.
                isDeleteMode = true;
                showDeleteCardDialog();
                break;
            case R.id.btnAddCard:
                // Request code 112 is the one onActivityResult checks before adding the returned
                // card.
                startActivityForResult(new Intent(this, WebviewActivity.class), 112);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // The app keys reply (code 39) is parsed into settings through responseParser.
        fetchAppKeys(this);
        selectedCardView = (CardView) findViewById(R.id.cvSelectedCard);
        selectedCardNoText = (MyFontTextView) findViewById(R.id.tvSelectedCardNo);
        deleteCardText = (MyFontTextView) findViewById(R.id.tvSelectedCardDelete);
        deleteCardText.setOnClickListener(this);
        noCardSelectText = (MyFontTextView) findViewById(R.id.tvNoCardSelect);
        btnSkipPayment = (MyFontButton) findViewById(R.id.btnSkipPayment);
        btnSkipPayment.setOnClickListener(this);
        noItemText = (MyTitleFontTextView) findViewById(R.id.tvNoItem);
        btnAddCard = (MyFontButton) findViewById(R.id.btnAddCard);
        btnAddCard.setOnClickListener(this);
        walletAmountText = (MyFontTextView) findViewById(R.id.tvWalletAmount);
        addWalletAmountText = (MyFontTextView) findViewById(R.id.tvAddWalletAmount);
        submitWalletAmountText = (MyFontTextView) findViewById(R.id.tvSubmitWalletAmount);
        submitWalletAmountText.setOnClickListener(this);
        addWalletAmountText.setOnClickListener(this);
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.llCreditCardList);
        submitWalletLayout = (LinearLayout) findViewById(R.id.llSubmitWalletAmount);
        addWalletLayout = (LinearLayout) findViewById(R.id.llAddWalletAmount);
        walletAmountEdit = (MyFontEdittextView) findViewById(R.id.etWalletAmount);
        walletSwitch = (SwitchCompat) findViewById(R.id.switchWalletUsed);
        gatewaySpinner= (Spinner) findViewById(R.id.spinnerPaymentGateWay);
        walletSwitch.setOnClickListener(this);
        LinearLayout cardLayout = (LinearLayout) findViewById(R.id.llCreditCardView);
        // cardList has to exist before fetchCards, because the fetch handler clears and fills this
        // list.
        cardList = new ArrayList<>();
        fetchCards();
        initToolbar();

        if (getIntent() != null) {
            // The launching intent is expected to carry the extras bundle with the drawer flag.
            isClickedInsideDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
            if (isClickedInsideDrawer) {
                setTitle(getResources().getString(R.string.text_payments));
                setToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history_time, null), new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PaymentActivity.this, WalletHistoryActivity.class);
                        startActivity(intent);
                    }
                });
                btnSkipPayment.setVisibility(View.GONE);
            }
        }
        // The selected panel stays hidden until the card fetch reply flags a selected card.
        setSelectedCardVisible(false);
        // This creates gatewayList and gatewayAdapter, which onGetCardsResponse fills and
        // refreshes.
        setupGatewaySpinner();
    }


    /**
     * This function is used to initialize the payment gateway spinner
     */
    private void setupGatewaySpinner() {
        // The list starts empty; parsePaymentMethods fills it during the card fetch.
        gatewayList=new ArrayList<>();
        gatewayAdapter=new PaymentAdapter(this,gatewayList);
        gatewaySpinner.setAdapter(gatewayAdapter);
        gatewaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are registered again on every resume, so approval and connectivity changes
        // reach this screen while it is in front.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            // Shows the no-internet dialog while offline and removes it once the connection
            // returns.
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    /**
     * This function is used to validate card input
     *
     * @return True if card input is validate else false
     */
    protected boolean validateCardInput() {
        String error = null;
        View focusView = null;
        // The checks run in order and only the first failure is reported, so one toast names one
        // field, which then gets focus.
        if (cardNumberEdit.getText().toString().isEmpty()) {
            error = getString(R.string.msg_enter_card_number);
            focusView = cardNumberEdit;
        } else if (yearEdit.getText().toString().isEmpty()) {
            error = getString(R.string.msg_enter_year);
            focusView = yearEdit;
        } else if (monthEdit.getText().toString().isEmpty()) {
            error = getString(R.string.msg_enter_month);
            focusView = monthEdit;
        } else if (cvvEdit.getText().toString().isEmpty()) {
            error = getString(R.string.msg_enter_cvv);
            focusView = cvvEdit;
        } else if (Integer.valueOf(monthEdit.getText().toString()) > 12) {
            error = getString(R.string.msg_enter_valid_month);
            focusView = monthEdit;
        }


        if (error != null) {
            focusView.requestFocus();
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

}
