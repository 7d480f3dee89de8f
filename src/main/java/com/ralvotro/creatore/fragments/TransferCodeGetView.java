/*
 * Fetches this device's transfer code and displays it. When the view is created, it sends the shop
 * id, OS and device UUID to the "A13" API and writes the returned "Code" into an EditText. A
 * missing code or a failed request shows an error alert. When NetworkAPI reports no network, no
 * request is made and the field stays empty without any message.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

/**
 * 引き継ぎコード取得
 */
public class TransferCodeGetView extends BaseFragment {

    private String TAG = "TransferCodeGetView";
    /**
     * Assigned in onCreateView before the request starts, because the success callback writes the
     * code into it.
     */
    private EditText mTransferCodeView;

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 画面初期化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setTitle(6,"","戻る");
        View view = inflater.inflate(R.layout.transfercodeget, container, false);

        // Must be looked up before getTransferCode, since the asynchronous callback relies on it.
        mTransferCodeView = view.findViewById(R.id.transferCode);

        // A new request is sent every time the view is created, for example when returning to this
        // screen.
        getTransferCode();

        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonInfo);
        return view;
    }


    /**
     * API情報取得
     */
    private void getTransferCode() {

        // APIにUDIDを投げて引き継ぎコードを取得する
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        // The device UUID is what the server uses to look up this device's code.
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        // A second DeviceUuidFactory is created only to log the same UUID.
        Log.d(TAG, "udid=" +new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());


        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Offline, nothing is sent and no alert appears.
        if (api._networkStatus) {

            ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonObjectListener() {
                        public void onJsonObject(JSONObject json) {
                            try {
                                Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");
                                // If the response has no "Code" entry, getString throws
                                // JSONException and the error alert is shown.
                                mTransferCodeView.setText(json.getString("Code"));
                            } catch (JSONException je) {
                                je.printStackTrace();
                                showGetTransferCodeErrors();
                            } catch (Exception e) {
                                // Any other exception is only printed, with no alert.
                                e.printStackTrace();
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        public void onFailure() {
                            // Transport or server failures get the same alert as a bad response.
                            showGetTransferCodeErrors();
                        }
                    }
            );
            // The params are sent to the "A13" endpoint through the shared NetworkAPI instance.
            api.get("A13", params, apiRequestHandler);
        }
    }

    /**
     * エラーメッセージの表示
     */
    private void showGetTransferCodeErrors() {
        showAlert("エラーが発生しました", "引き継ぎコードを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    /**
     * 戻るキーの種類
     */
    public boolean isPushBackStack() {
        return true;
    }
}
