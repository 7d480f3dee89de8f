/*
 * Shows the server's member-edit form in a WebView built in code instead of inflated. onCreate
 * builds the start URL from the settings code, and onCreateView configures the WebView, shows a
 * cancelable progress dialog, loads the URL and switches the keyboard to resize mode.
 * MMWebViewClient loads http and https links itself, adding a Referer for each link after the
 * first, and hands other schemes to an external app. When the finish page loads, it sets
 * setting.memberEdited once and switches to the account screen; onDestroyView drops the view
 * references and restores pan mode.
 */
package com.ralvotro.creatore.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class MemberEditWebView extends BaseFragment {
	private static final String TAG = MemberEditWebView.class.getSimpleName();
	private String mUrl;
	private WebView mWebView;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String code = this.getMMApplication().setting.code;
		// The settings code travels as the c query parameter.
		mUrl = "https://www.appserver.example/app/AppCustomerInput.php?c=" + code;
	}

	@Override
	public void onDetach() {
		super.hideOpenWith();
		super.onDetach();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setTitle(5, "", null);

		// Indeterminate and cancelable; the web client dismisses it when the first page finishes.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);
		mWebView = new WebView(getActivity());
		// The dialog is handed to the client so it can dismiss it without going through the
		// fragment.
		mWebView.setWebViewClient(new MMWebViewClient(mProgressDialog));
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccess(true);
		// LOAD_NO_CACHE makes each visit fetch pages from the network rather than from a cached
		// copy.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);

		// The sync manager is created before CookieManager is used, and accepting cookies lets
		// cookies set by the form pages persist between loads.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		mWebView.loadUrl(mUrl);

		// Resize mode makes the keyboard shrink the WebView instead of covering form fields;
		// onDestroyView switches back to pan.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		((MainActivity) this.getActivity()).selectBottomTab(R.id.buttonAccount);

		return mWebView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view references are cleared once the view is gone so they are not used afterward.
		this.mWebView = null;
		this.mProgressDialog = null;
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	class MMWebViewClient extends WebViewClient {
		private ProgressDialog mProgressDialog;
		/**
		 * The last link this client loaded, sent as the Referer on the next one; it stays null
		 * until the first link is followed, so the initial load is not counted.
		 */
		private String prevUrl;
		/**
		 * Makes sure a reload of the finish page, which fires onPageFinished again, does not
		 * repeat the flag update and screen change.
		 */
		private boolean finished;

		public MMWebViewClient(ProgressDialog progressDialog) {
			mProgressDialog = progressDialog;
			finished = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "UrlLoading:" + url);

			// Both branches return true, so the WebView never navigates by itself; loading http
			// and https manually is what allows the Referer header. If the user taps page A and
			// then page B, B is requested with Referer A.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				if (prevUrl != null) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Referer", prevUrl);
					view.loadUrl(url, extraHeaders);
				} else {
					view.loadUrl(url);
				}
				prevUrl = url;
			} else {
				// Non-web schemes are sent to another app via ACTION_VIEW; if no app can handle
				// one, a toast is shown and the page stays put.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first finished page dismisses the dialog; nulling it makes later pages skip
			// this block.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// This is an exact string match, so the same page with a query string or a trailing
			// slash does not count as finished.
			if (url.equals("https://www.appserver.example/app/AppCustomerFinish.php") && !finished) {
				finished = true;

				getMMApplication().setting.memberEdited = true;
				changeScreen(Screen.BottomAccount);
			}
		}
	}

}
