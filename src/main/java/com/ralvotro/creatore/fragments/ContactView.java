/*
 * Shows the shop's contact web page for this device's customer. Each time the fragment resumes, it
 * sends the shop id, OS and device UUID to the API and waits for a customer code. It then loads
 * the contact web URL with that code into the WebView and shows a progress dialog until the page
 * finishes loading. API or parse failures show an alert. While the view exists, the window resizes
 * for the soft keyboard.
 */
package com.ralvotro.creatore.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactView extends BaseFragment {

	private final static String TAG = ContactView.class.getSimpleName();

	private WebView mWebView;

	private ProgressDialog mProgressDialog;

	/**
	 * Built in the success callback: for a code of "X12" it becomes the "contact" web URL followed
	 * by "?c=X12".
	 */
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.setTitle(6, "", "戻る");

		View v = inflater.inflate(R.layout.contact, container, false);

		mWebView = v.findViewById(R.id.contactView);
		// The custom client keeps followed links inside this WebView and closes the loading dialog
		// when a page finishes.
		mWebView.setWebViewClient(new MMWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Resize mode lets the page's input fields stay above the keyboard; onDestroyView switches
		// back to pan mode.
		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		//Select Tab
		MainActivity mainActivity = (MainActivity) getActivity();
		// The cast assumes the host activity is MainActivity and fails with ClassCastException
		// otherwise.
		mainActivity.selectBottomTab(R.id.buttonInfo);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen fetches the code again and reloads the
		// page.
		getCustomer();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity()
		.getWindow()
		.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	private void getCustomer() {
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		
		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		// When the network flag is false nothing is sent and no alert appears.
		if(api._networkStatus) {
			ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

				@Override
				public void onJsonObject(JSONObject json) {
					try {
	                    Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");

	                    // A missing "Code" throws JSONException and leads to the error alert;
	                    // other exceptions are only printed.
	                    String code = json.getString("Code");
						mUrl = NetworkAPI.getWebUrl("contact") + "?c=" + code;
						Log.d(TAG, "Loading...Url=" + mUrl);
						// The dialog can be cancelled by the user and has no cancel listener.
						mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...",
								true, true, null);
						mWebView.loadUrl(mUrl);
					} catch (JSONException je) {
						je.printStackTrace();
						//Failure action
						showGetCustomerErrors();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}, new ApiResponseHandler.OnFailureListener() {
				
				@Override
				public void onFailure() {
					//Failure アラートを出す
					showGetCustomerErrors();
				}
			});
			
			api.get("A01", params, apiResponseHandler);
		}
	}
	
	@Override
	public boolean isPushBackStack() {
		return true;
	}
	
    private void showGetCustomerErrors() {
    	showAlert("エラーが発生しました", "会員情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}

	class MMWebViewClient extends WebViewClient {
		// 新しいページをwebviewで読み込むようにするため.
		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String url) {
			// Returning true after loading the URL here keeps navigation in this view rather than
			// another app.
			v.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after every page load, including followed links, so the dialog is dismissed
			// only while it is still showing.
			if(mProgressDialog.isShowing() && mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	
}
