/*
 * A fragment screen that builds a WebView in code, loads the URL argument and sets the title bar
 * from the TITLE argument. A new WebView is made on each onCreateView and released in
 * onDestroyView. While no view exists, getWebView returns null and reload does nothing.
 */
package com.ralvotro.creatore.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.fragments.common.MMWebChromeClient;
import com.ralvotro.creatore.fragments.common.MMWebViewClient;

/**
 * Web画面。引数の"url"を"mTitle"のタイトルで表示する。
 */
public class MMWebView extends BaseFragment {
	private static final String TAG = MMWebView.class.getSimpleName();
	private WebView mWebView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments bundle must be set before the fragment is shown; without it this line
		// throws.
		String url = getArguments().getString(Constants.URL);
		String title = getArguments().getString(Constants.TITLE);
		Log.d(TAG, "url=" + url);

		super.setTitle(6, title, "戻る");

		// It is cancelable and has no cancel listener (null), so cancelling only hides the dialog
		// while the page keeps loading.
		ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);
		mWebView = new WebView(getActivity());
		// This cast requires the fragment to be hosted by MainActivity.
		mWebView.setWebViewClient(new MMWebViewClient(progressDialog, (MainActivity) getActivity()));
		mWebView.setWebChromeClient(new MMWebChromeClient());

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		// Every load and reload goes to the network instead of the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.loadUrl(url);

		return mWebView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the field makes reload() a no-op until the next onCreateView, and the fragment
		// keeps no WebView while its view is gone.
		mWebView = null;
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * ページを再読み込みする（トーク受信時）
	 */
	public void reload() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
