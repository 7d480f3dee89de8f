/*
 * Fetches the usage regulation text from the A08 API each time the fragment resumes and shows it
 * in a scrollable text view. The request carries the shop, OS and device id. A failed request, or
 * a response without a Regulation string, shows an error alert.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegulationView extends BaseFragment {
	private static final String TAG = RegulationView.class.getSimpleName();

	private TextView mRegulationView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setTitle(6, "", "戻る");
		View view = inflater.inflate(R.layout.regulation, container, false);

		mRegulationView = view.findViewById(R.id.regulation);
		// Without a movement method a plain TextView does not scroll, so long regulation text
		// would be cut off at the view's height.
		mRegulationView.setMovementMethod(ScrollingMovementMethod.getInstance());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requesting in onResume refreshes the text each time the screen returns to the front.
		getRegulation();
	}

	private void getRegulation() {
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

		Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		
		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		// If the network is flagged as down, no request is made and the text view stays as it was,
		// with no alert.
		if (api._networkStatus) {
			ApiResponseHandler apiResponseHandler = this.createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {
						@Override
						public void onJsonObject(JSONObject json) {
							try {
								Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject json)");
					            // getString throws JSONException when Regulation is absent, which
					            // leads to the error alert below; any other exception is only
					            // printed.
					            String regulationStr = json.getString("Regulation");
								mRegulationView.setText(regulationStr);
							} catch (JSONException jsone) {
								jsone.printStackTrace();
								showGetRegulationErrors();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						@Override
						public void onFailure() {
							showGetRegulationErrors();
						}
					}
			);
			api.get("A08", params, apiResponseHandler);
		}
	}

	private void showGetRegulationErrors() {
		showAlert("エラーが発生しました", "利用規約を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
