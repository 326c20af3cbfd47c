/*
 * Hosts a card-adding payment page in a WebView and returns the resulting card token to the
 * calling screen. onCreate sets up the WebView and calls requestHash, which posts an empty JSON
 * body with request code 86. onResponse routes the reply to handleHashResponse; on success,
 * postPaymentForm posts the user's name, order id, phone, email and the returned hash as a form to
 * the payment page. After each page finishes loading, the WebViewClient reads the page HTML
 * through JavaScript and parses the body's child elements as JSON into a CardResponse. It then
 * returns the token, card number and card type with RESULT_OK, or shows a failure toast, and
 * finishes.
 */
package com.belnotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import app.model.CardResponse;

import app.network.HttpRequest;

import app.util.AppLogger;

import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity {
    private WebView webView;

    private void requestHash() {
        JSONObject jsonObject;

        jsonObject = new JSONObject();
        // Request code 86 ties this call to the matching case in onResponse.
        new HttpRequest(WebviewActivity.this, "https://api.example/generate_hash", jsonObject, 86, WebviewActivity.this, "POST");
        AppUtils.showProgressDialog(WebviewActivity.this, getResources().getString(R.string.msg_loading), false, null);
    }

    private void handleHashResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // getBoolean throws if "success" is absent; that is caught, and the dialog is still
            // removed below.
            if (object.getBoolean("success")) {
                postPaymentForm(object.optString("hash"), object.optString("order_id"));
            } else {
                // The server's error_code string is handed to showErrorToast for display.
                AppUtils.showErrorToast(object.getString("error_code"), WebviewActivity.this);
            }
        } catch (JSONException e) {
            AppLogger.logException("DOCUMENT_ACTIVITY", e);
        }
        AppUtils.removeProgressDialog();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = (WebView) findViewById(R.id.webViewPay);
        setupWebView();
        requestHash();
    }

    @Override
    public void onNavigationClick() {

    }

    @Override
    public void onLocationStateChanged(boolean locationTurnedOn) {
        if (locationTurnedOn) {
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
    public void onResponse(String response, int requestCode) {
        // An empty reply only closes the loading dialog, so no form is posted.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        } else {
            switch (requestCode) {
                case 86:
                    AppLogger.log("GENERATE_HASH", response);
                    handleHashResponse(response);
                    break;
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    private void setupWebView() {
        webView.setVisibility(View.VISIBLE);
        // JavaScript must be on for the evaluateJavascript call in onPageFinished to run its
        // script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        // An initial scale of 100 with overview mode and a wide viewport shows the page at its
        // full width without zooming.
        webView.setInitialScale(100);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {

                AppLogger.log("onPageFinished", "" + url);
                // The Handler is created on the UI thread that delivers WebViewClient callbacks,
                // so the delayed read runs on that thread about 10 ms after load.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Read the loaded page's HTML and parse the card result from the body's children
                        webView.evaluateJavascript(
                                "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String html) {
                                        Log.d("HTML", "page read, " + html.length() + " characters");
                                        Iterator<Element> iterator = Jsoup.parse(html.replace("\\u003C", "<"))
                                                .select("body").first().children().iterator();
                                            while (iterator.hasNext()) {
                                                // Each body child is tried in turn; any child with
                                                // no child node, or whose text is not card JSON,
                                                // throws and is skipped by the catch.
                                                Node script = iterator.next();
                                                try {
                                                    // Stripping backslashes undoes the quote escaping
                                                    // added by the JSON encoding so Gson sees plain
                                                    // JSON.
                                                    String token = script.childNode(0).toString().replace("\\","");
                                                    Gson gson = new Gson();
                                                    CardResponse cardResponse = gson.fromJson(token, CardResponse.class);

                                                    AppUtils.removeProgressDialog();
                                                    // A status id of "1" is the success case; the token,
                                                    // card number and card type go back to the caller as
                                                    // extras under these keys.
                                                    if (cardResponse.getStatusId().equals("1")) {
                                                        Intent intent = new Intent();
                                                        intent.putExtra("payment_token", cardResponse.getToken());
                                                        intent.putExtra("last_four", cardResponse.getCardNumber());
                                                        intent.putExtra("card_type", cardResponse.getCardType());
                                                        setResult(Activity.RESULT_OK, intent);
                                                    } else {
                                                        String msg = "Add card failure";
                                                        if (!TextUtils.isEmpty(cardResponse.getMessage()))
                                                            msg = cardResponse.getMessage().replace("_", " ");
                                                        AppUtils.showToast(msg, WebviewActivity.this);
                                                    }
                                                    // The screen finishes after the first child that
                                                    // parses, whether it succeeded or failed.
                                                    finish();
                                                    AppUtils.removeProgressDialog();
                                                }catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                    }
                                });
                    }
                }, 10);
                // Runs right after scheduling the read, so the dialog is already gone before the
                // delayed HTML read runs.
                AppUtils.removeProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every navigation, including the form post, reopens the loading dialog.
                AppUtils.showProgressDialog(WebviewActivity.this, getResources().getString(R.string.msg_loading), false, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
                String message = getResources().getString(R.string.msg_ssl_certificate_error);
                message += getResources().getString(R.string.msg_page_not_loaded);

                builder.setTitle(getResources().getString(R.string.msg_ssl_certificate_error_title));
                builder.setMessage(message);

                builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads only log the URL and return the default, letting the WebView load
                // it itself; the request form is used on newer platforms and the string form on
                // older ones.
                Log.d("21url", "==>>" + request.getUrl());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("url", "==>>" + url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

    }

    private void postPaymentForm(String hashValue, String orderId) {
        AppLogger.log("tripFragment", "https://api.example/request_page");
        try {
            // The phone value is the stored country code followed directly by the contact number,
            // with no separator.
            String userPhoneNumber = prefs.getCountryPhoneCode() + prefs.getContactNumber();

            // Each value is URL-encoded as UTF-8, so the space between first and last name becomes
            // "+".
            String postData = "name=" + URLEncoder.encode(prefs.getFirstName() + " " + prefs.getLastName(), "UTF-8") + "&order_id=" + URLEncoder.encode(orderId, "UTF-8")
                    + "&phone=" + URLEncoder.encode(userPhoneNumber, "UTF-8") + "&email=" +
                    URLEncoder.encode(prefs.getEmail(), "UTF-8") + "&hash=" + URLEncoder.encode(hashValue, "UTF-8");
            // After encoding, the body is plain ASCII, so getBytes with the default charset keeps
            // it unchanged.
            webView.postUrl(HttpRequest.resolve("https://api.example/request_page"), postData.getBytes());
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }
}
