/*
 * Runs the member registration flow in a WebView and leaves it once reloaded settings show the
 * user is registered. onCreate applies the header color, and onCreateView configures the WebView,
 * shows a progress dialog and loads the registration start page with the settings code. When
 * MMWebViewClient sees the finish page, it sets mFinished and calls checkFinish, which reloads
 * settings. If registFlag is 0, it clears memberRegistration and goes home; otherwise it reloads
 * the start page and clears mFinished so the finish page can trigger another check. mFinished and
 * mWebView are shared between the client and checkFinish.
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
import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Setting;
import com.ralvotro.creatore.fragments.common.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class MemberRegistWebView extends BaseFragment {
	private static final String TAG = MemberRegistWebView.class.getSimpleName();
	private WebView mWebView;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set when the finish page is first seen; cleared for each new view and whenever the server
	 * still reports registration as pending.
	 */
	private boolean mFinished;
	
	public String title = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set header color
		Setting setting = this.getMMApplication().setting;
		((MainActivity) this.getActivity()).setHeaderColor(setting.headerColor);
	}

	@Override
	public void onDetach() {
		super.hideOpenWith();
		super.onDetach();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setTitle(1, "", null);

		// Indeterminate and cancelable; the web client dismisses it when the first page finishes
		// loading.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);

		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new MMWebViewClient(mProgressDialog));
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccess(true);
		// Pages are fetched from the network on every load rather than from a cached copy.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);

		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String code = this.getMMApplication().setting.code;
		String url = "https://www.appserver.example/app/AppRegistStart.php?c=" + code;
		mWebView.loadUrl(url);
		// Resize mode keeps form fields above the keyboard; onDestroyView restores pan mode.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Resetting here lets finish detection work again after the view is recreated.
		mFinished = false;

		return mWebView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling mWebView is also the signal checkFinish's listener uses to tell that the screen
		// was left.
		mWebView = null;
		mProgressDialog = null;
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	class MMWebViewClient extends WebViewClient {
		private ProgressDialog mProgressDialog;
		/**
		 * The last link this client loaded, used as the Referer for the next one; null before the
		 * first followed link.
		 */
		private String prevUrl;

		public MMWebViewClient(ProgressDialog progressDialog) {
			mProgressDialog = progressDialog;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "UrlLoading:" + url);
			// Returning true in every case means the WebView never navigates by itself; web links
			// are reloaded here so a Referer can be attached, and other schemes go to an external
			// app or show a toast if none exists.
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
			// Only the first finished page dismisses the dialog, because the reference is nulled
			// afterward.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			Log.d(TAG, "onPageFinished Url:" + url);

			// The flag keeps a reload of the finish page from starting a second settings load
			// while the first is still pending.
			if (url.equals("https://www.appserver.example/app/AppRegistFinish.php") && !mFinished) {
				mFinished = true;

				checkFinish();
			}
		}
	}

	// Reloads the settings and leaves registration once the server reports it as done
	private void checkFinish() {
		Setting.loadSetting(getActivity(), new Setting.SettingLoadedListener() {
			@Override
			public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
				// The screen was left while the settings loaded: its view and activity are gone
				if (mWebView == null) {
					return;
				}
				// Both setting objects are stored on the application so other screens read the new
				// values.
				getMMApplication().setting = setting;
				getMMApplication().designSetting = designSetting;

				// A registFlag of 0 counts as registered and leads home; any other value restarts
				// the form from the start page.
				if (getMMApplication().setting.registFlag == 0) {
					getMMApplication().memberRegistration = false;
					((MainActivity) getActivity()).changeScreen(Screen.BottomHome);
				} else {
					// Clearing the flag lets the next arrival at the finish page run this check
					// again.
					mFinished = false;
					String code = getMMApplication().setting.code;
					String url = "https://www.appserver.example/app/AppRegistStart.php?c=" + code;
					mWebView.loadUrl(url);
				}
			}
		});
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
