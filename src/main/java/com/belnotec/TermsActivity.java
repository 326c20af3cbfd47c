/*
 * Shows the terms page in a WebView under a toolbar whose navigation goes back, with a progress
 * dialog covering each page load from start to finish. Location and connectivity changes only show
 * or hide their dialogs and never reload the page.
 */
package com.belnotec;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.network.HttpRequest;
import app.util.AppUtils;

public class TermsActivity extends BaseActivity {

	private WebView webView;

	@Override
	public void onNavigationClick() {
		onBackPressed();
	}

	@Override
	public void onLocationStateChanged(boolean isEnable) {
		if (isEnable) {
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
	public void onConnectivityChanged(boolean isOnline) {
		if (isOnline) {
			dismissInternetDialog();
		} else {
			showInternetDialog();
		}
	}

	/**
	 * Runs from onCreate after webView is assigned. Every page start, including links followed
	 * inside the view, opens the progress dialog, and each finish removes it.
	 */
	private void setupWebView() {
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				AppUtils.removeProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				AppUtils.showProgressDialog(TermsActivity.this, "", false,
						null);
			}
		});
		webView.loadUrl(HttpRequest.resolve("https://app.example/terms"));
	}



	@Override
	public void onAdminNotApproved() {
		super.onAdminNotApproved();
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		initToolbar();
		setTitle(getResources().getString(R.string.title_terms_condition));
		// Must be assigned before setupWebView, which dereferences it.
		webView = (WebView) findViewById(R.id.webViewTerms);
		setupWebView();
	}
}
