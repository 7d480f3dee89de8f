/*
 * Shows the app's home page in an embedded WebView, routes the links it opens, and after settings
 * load posts an access record that may pop up a reward dialog. setupWebView builds the WebView and
 * its HomeWebViewClient and loads the configured top URL. The client sends the app's custom-scheme
 * links to MainActivity.changeScreen, keeps web links inside the WebView and hands other schemes
 * to external apps. It also tints the activity's back/next icons by browsing history.
 * onDestroyView detaches the client before destroying the WebView, so late page callbacks stop
 * touching the released view.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.SchemeParse;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHomeView extends BaseFragment {
	private static final String TAG = WebHomeView.class.getSimpleName();
    private WebView mWebView;
    private HomeWebViewClient mHomeWebViewClient;
    /**
     * Page callbacks for the home WebView; mColor is the tint for navigation icons that can be
     * used, and mParent is cleared by remove() to switch the icon updates off.
     */
    class HomeWebViewClient extends WebViewClient {
    	private int mColor;
    	private WebHomeView mParent;

    	public HomeWebViewClient(WebHomeView parent, int color) {
    		mParent = parent;
    		mColor = color;
    	}

    	public void remove() {
    		mParent = null;
    	}

        /**
         * Returning true tells the WebView that this method handled the URL; returning false lets
         * the WebView load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean result = false;

        	// SchemeParse turns the URI into key/value pairs; "screenId" picks the target screen
        	// and every other pair is passed on as a String extra in the bundle.
        	if(url.startsWith("jp.ajg.creatore://")) {
        		Bundle bundle = new Bundle();
        		int screenID = Screen.None;

        		Uri uri = Uri.parse(url);

        		HashMap<String, String> params = SchemeParse.parse(uri, getMMApplication().setting, getActivity().getApplicationContext());

        		for (String key : params.keySet()) {
        			String value = params.get(key);

        			switch (key) {
        				case "screenId":
        					screenID = Integer.parseInt(value);
        					break;
    					default:
    						bundle.putString(key, value);
        			}
        		}

        		// A custom-scheme URL without a screenId leaves result false, so the WebView is
        		// left to handle it.
        		if (screenID != Screen.None) {
        			// The screen change is posted to this thread's message queue, so the fragment
        			// is switched only after this callback has returned.
        			Handler handler = new Handler();
        			final int sid = screenID;
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        					((MainActivity)getActivity()).changeScreen(sid, bundle);
        				}
        			});
        			result = true;
        		}
        	}else if (url.startsWith("http:") || url.startsWith("https:")) {
        		view.loadUrl(url);
        		result = true;
        	} else {
        		Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
        				url));
        		try {
        			startActivity(intent);
        		} catch (ActivityNotFoundException e) {
        			Toast.makeText(getActivity(), "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
        		}
        		result = true;
        	}
        	return result;
        }

        /**
         * The icons are recolored both when a page starts and when it finishes, because the
         * history that canGoBack/canGoForward report changes over a load.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	setNaviButtonColor();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	setNaviButtonColor();
        }

        /**
         * Active icons get the header text color passed to the constructor and inactive ones get
         * text_gray. The early return after remove() keeps this from reading mWebView once
         * onDestroyView has cleared it.
         */
        private void setNaviButtonColor() {
        	if (mParent == null) {
        		return;
        	}

        	int colorGray = getResources().getColor(R.color.text_gray);

        	ImageView webNext = ((MainActivity)getActivity()).getWebNext();
        	if (webNext != null) {
        		if (mWebView.canGoForward()) {
        			webNext.setColorFilter(mColor);
        		} else {
        			webNext.setColorFilter(colorGray);
        		}
        	}
        	ImageView webBack = ((MainActivity)getActivity()).getWebBack();
        	if (webBack != null) {
        		if (mWebView.canGoBack()) {
        			webBack.setColorFilter(mColor);
        		} else {
        			webBack.setColorFilter(colorGray);
        		}
        	}
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Both navigation icons are first tinted as active; the page callbacks then set their real
		// state once the first page starts loading.
		setMainWebTitle(1, "", null);
		View view = inflater.inflate(R.layout.web_home, container, false);

		int color = getMMApplication().setting.headerTextColor;
		setupWebView(view);

		((MainActivity)getActivity()).getWebBack().setColorFilter(color);
		((MainActivity)getActivity()).getWebNext().setColorFilter(color);
		setupSideMenu();
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
		((MainActivity)getActivity()).checkSetting();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	private void setupSideMenu() {
		MainActivity activity = (MainActivity)getActivity();

		// サイドメニューの利用
		if (getMMApplication().designSetting.isSideMenu()) {
			activity.setDrawerMenuVisible(View.VISIBLE);
			activity.setDrawerMenuEnabled(true);
			activity.setupSideMenuContents();
		} else {
			activity.setDrawerMenuVisible(View.INVISIBLE);
			activity.setDrawerMenuEnabled(false);
		}
	}

	/**
	 * Sends the setting's unitFlag as the access type; the response dialog reads unitFlag again
	 * when it arrives.
	 */
	public void onSettingLoaded() {
		String unit = getMMApplication().setting.unitFlag;
		updateAccessUnit(unit);
	}

	public void updateAccessUnit(final String appAccessUnitType) {
		Log.d(TAG, "updateAccessUnit=" + appAccessUnitType);

		// The request carries the shop id, the OS, the device UUID and the unit type; if building
		// any of them throws, no request is sent.
		RequestParams p = new RequestParams();
		try {
			p.put("s",  Constants.DEF_SHOPID);
			p.put("os",  Constants.DEF_OS);
			p.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
			p.put("tp", appAccessUnitType);
		} catch (Exception e) {
			return;
		}

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		// No request is made while the API reports no network, so no dialog appears in that case.
		if (api._networkStatus == true) {

			// ResponseHandlerの設定
	    	ApiResponseHandler responseHandler = this.createApiResponseHandler(
	    			new ApiResponseHandler.OnJsonObjectListener() {

						@Override
						public void onJsonObject(JSONObject json) {
							try {
								Log.d(TAG, "updateAccessUnit onSuccess(int statusCode, Header[] headers, JSONObject json)");

								// LoginViewのダイアログを表示する
								int layoutId = 0;
								// A unitFlag of "1" selects the point layout; any other value,
								// including an empty one, selects the stamp layout.
								if (getMMApplication().setting.unitFlag.equals("1")) {
									// ポイント
									layoutId = R.layout.loginview_point;
								} else {
									// スタンプ
									layoutId = R.layout.loginview_stamp;
								}
								Dialog dlg;
								View diaView = null;
								// If the layout or its labels can't be set up, the response is
								// dropped without showing anything.
								try {
									diaView = View.inflate(getActivity(), layoutId, null);
									String unit = getMMApplication().setting.unitName;

									TextView textMsg = diaView.findViewById(R.id.loinViewGetLbl);
									textMsg.setText(unit + "ゲット");
									TextView textTitle = diaView.findViewById(R.id.loginViewOwnLbl1);
									textTitle.setText("所持" + unit);
								} catch (Exception e) {
									return;
								}

					    		View headerView = diaView.findViewById(R.id.login_header);
					    		if (headerView != null) {
					    			int color = getMMApplication().setting.headerColor;
					    			headerView.setBackgroundColor(color);
					    		}


								int stampSheet = 0;
								if (json.has("StampSheet")) {
									stampSheet = json.getInt("StampSheet");
								};
								// GetUnit and TotalUnit must be present; a missing key throws
								// JSONException, which is caught below, and no dialog is shown.
								int getUnit = json.getInt("GetUnit");
								int totalUnit = json.getInt("TotalUnit");
								Log.d(TAG, "getUnit=" + getUnit);
								Log.d(TAG, "totalUnit=" + totalUnit);

								// The dialog is shown only when this access earned units, for
								// example GetUnit 1 with TotalUnit 5; a GetUnit of 0 shows
								// nothing.
								if( getUnit != 0){
									TextView get = diaView.findViewById(R.id.loginViewGet);
									get.setText(String.valueOf(getUnit));

									TextView own = diaView.findViewById(R.id.loginViewOwn);
									own.setText(String.valueOf(totalUnit));

						    		int textColor = getMMApplication().setting.textColor;
						    		int headerTextColor = getMMApplication().setting.headerTextColor;
									ImageView icon = diaView.findViewById(R.id.login_icon);
									icon.setColorFilter(headerTextColor);
									TextView title = diaView.findViewById(R.id.titleText);
									title.setTextColor(headerTextColor);
									TextView msg = diaView.findViewById(R.id.loginViewGet);
									msg.setTextColor(textColor);

									dlg = new Dialog(getActivity(), R.style.dialog);

									//閉じるボタン
									MMButton closeBtn = diaView.findViewById(R.id.loginViewCloseBtn);
									OnLoginViewCloseButtonClickListener listenerClose = new OnLoginViewCloseButtonClickListener(dlg);
									closeBtn.setOnClickListener(listenerClose);
						    		closeBtn.setBackgroundColor(getMMApplication().setting.buttonColor);
						    		closeBtn.setTextColor(getMMApplication().setting.buttonTextColor);

									//見にいくボタン
									MMButton okBtn = diaView.findViewById(R.id.loginViewOkBtn);
									OnLoginViewOkButtonClickListener listenerOk = new OnLoginViewOkButtonClickListener(dlg);
									okBtn.setOnClickListener(listenerOk);

									// ボタンの色をセット
						    		okBtn.setBackgroundColor(getMMApplication().setting.buttonColor);
						    		okBtn.setTextColor(getMMApplication().setting.buttonTextColor);


									dlg.setContentView(diaView);
									dlg.show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}


						}
	    		},
	    		new ApiResponseHandler.OnFailureListener() {

					// Request failures are ignored: no retry and no message.
					@Override
					public void onFailure() {
					}
				}
	    	);
			api.get("U02", p, responseHandler);
		}
	}

	@Override
	public void onDestroyView() {
		// The client is detached before the WebView is destroyed, so page callbacks still queued
		// afterwards return early.
		if (mHomeWebViewClient != null) {
			mHomeWebViewClient.remove();
			mHomeWebViewClient = null;
		}
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		Log.d(TAG, "onDestroyView");
		((MainActivity)getActivity()).setDrawerMenuVisible(View.INVISIBLE);
		((MainActivity)getActivity()).setDrawerMenuEnabled(false);
		super.onDestroyView();
	}

	/**
	 * Does nothing after onDestroyView or when there is no forward history; onWebBack below
	 * follows the same rule for back history.
	 */
	public void onWebNext() {
		if (null != mWebView) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
		}
	}

	public void onWebBack() {
		if (null != mWebView) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		}
	}

	/**
	 * The URL is read when the user confirms, so the page open at that moment is passed to the
	 * external browser.
	 */
	public void onOpenBrowser() {
		if (null != mWebView) {
			new AlertDialog.Builder(getActivity())
			.setMessage("ブラウザで開きますか？")
			.setPositiveButton("ブラウザで開く", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String urlStr = mWebView.getUrl();
					Uri uri = Uri.parse(urlStr);
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(intent);
				}
			})
			.setNegativeButton("キャンセル", null)
			.show();
		}
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

    /**
     * WebViewを設定します。
     */
    private void setupWebView(View view) {
    	// The header text color is both the initial icon tint in onCreateView and the active tint
    	// that the client applies.
    	int color = getMMApplication().setting.headerTextColor;
    	mHomeWebViewClient = new HomeWebViewClient(this, color);
    	mWebView = view.findViewById(R.id.webView);
        mWebView.setWebViewClient(mHomeWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Mixed-content mode exists only from Lollipop on, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The top URL is loaded last, after the client, settings and cookies are in place, so the
        // first page already goes through HomeWebViewClient.
        String url = getMMApplication().setting.topWebViewURL;
        mWebView.loadUrl(url);
    }

	/**
	 * Dismisses the reward dialog and opens the point or stamp home screen, using the same
	 * unitFlag rule that picked the dialog layout.
	 */
	private class OnLoginViewOkButtonClickListener implements View.OnClickListener {
		private Dialog _parent = null;

		public OnLoginViewOkButtonClickListener(Dialog parent) {
			_parent = parent;
		}

		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			_parent.dismiss();
			Bundle arg = new Bundle();
			if(getMMApplication().setting.unitFlag.equals("1")) {
				arg.putInt("screenId", Screen.HomePoint);
			} else {
				arg.putInt("screenId", Screen.HomeStamp);
			}
			((MainActivity)getActivity()).changeScreen(arg);
		}
	}

	/**
	 * Only dismisses the reward dialog.
	 */
	private class OnLoginViewCloseButtonClickListener implements View.OnClickListener {
		private Dialog _parent = null;

		public OnLoginViewCloseButtonClickListener(Dialog parent) {
			_parent = parent;
		}

		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			_parent.dismiss();
		}
	}
}
