/*
 * Shows the shop's privacy policy text, fetched from the A32 API, in a scrollable text view.
 * onCreateView only inflates the layout and sets up scrolling. onResume sends the request, and the
 * response handler either writes the "Privacy" string into the view or shows an error alert.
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

public class PrivacyPolicyView extends BaseFragment {

    private static final String TAG = PrivacyPolicyView.class.getSimpleName();

    private TextView mPrivacyPolicyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");

        View view = inflater.inflate(R.layout.privacy_policy, container, false);

        mPrivacyPolicyView = view.findViewById(R.id.privacy_policy);
        // Lets the TextView scroll its own content when the text is longer than its area.
        mPrivacyPolicyView.setMovementMethod(ScrollingMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The text is requested on every resume, so returning to this screen reloads it.
        getPrivacyPolicy();
    }

    private void getPrivacyPolicy() {

        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        // Unlike the point screen's requests, no "tp" parameter is sent.
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

        Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network, the request is skipped without an alert and the view keeps its layout
        // text.
        if (api._networkStatus) {
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            try {
                                // A missing "Privacy" key throws JSONException and shows the error
                                // alert. Other exceptions are only printed.
                                String privacyPolicy = json.getString("Privacy");
                                mPrivacyPolicyView.setText(privacyPolicy);

                            } catch (JSONException je) {
                                je.printStackTrace();
                                showGetPrivacyPolicyErrors();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            showGetPrivacyPolicyErrors();
                        }
                    });

            api.get("A32", params, apiRequestHandler);
        }
    }

    private void showGetPrivacyPolicyErrors() {
        showAlert("エラーが発生しました", "プライバシーポリシーを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

}
