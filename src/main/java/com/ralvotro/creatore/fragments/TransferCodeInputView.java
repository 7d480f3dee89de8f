/*
 * Lets the user enter a transfer code and submits it to move data to this device. Blank input is
 * rejected with an alert. Otherwise the shop id, OS, device UUID and the code are sent to the
 * "U05" API while a progress bar shows. An "Update" value of 1 means success: transferUpdate
 * reloads Setting, stores the new setting and design on the application, shows a completion dialog
 * that leads home and recolours the header. Any other value shows the server's "Error" text or a
 * fallback message. Tapping the container clears the field's focus, which in turn hides the
 * keyboard.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Setting;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引き継ぎコード入力画面
 */
public class TransferCodeInputView extends BaseFragment {

    private static final String TAG = TransferCodeInputView.class.getSimpleName();
    /**
     * Used by the container tap, the focus listener and inputTransferCode.
     */
    private EditText mTransferCodeEdit;

    /**
     * 画面初期化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setTitle(6,"","戻る");
        View view = inflater.inflate(R.layout.transfercodeinput, container, false);

        LinearLayout layoutAll = view.findViewById(R.id.transferCodeContainer);
        // Tapping the background clears the edit text's focus, and the focus listener below then
        // closes the keyboard.
        layoutAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // フォーカスを外す
                mTransferCodeEdit.clearFocus();
            }
        });

        mTransferCodeEdit = view.findViewById(R.id.transferCode);
        mTransferCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when focus is lost; gaining focus leaves the keyboard alone.
                if (!hasFocus) {
                    // キーボードを閉じる
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly opened it.
                    imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        MMButton inputBtn2 = view.findViewById(R.id.transferCodeInputBtn2);
        inputBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputTransferCode();
            }
        });

        // デザイン適応
        int[] controls = {R.id.transferCodeInputBtn2};
        // Applies the design colours to the ids listed, here only the submit button.
        customizeViewColor(view, controls);

        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonInfo);
        return view;
    }

    /**
     * 引き継ぎコード送信
     */
    private void inputTransferCode() {

        // The text is trimmed only for the emptiness check and sent as typed, so " AB12 " passes
        // and is submitted with its spaces.
        String code = mTransferCodeEdit.getText().toString();

        // An empty or whitespace-only entry stops here, and no request is made.
        if(code.trim().equals("")){
            showAlert("入力エラー", "コードをご確認ください", "確認");
        } else {
            // APIにUDIDと引き継ぎコードを送信する
            RequestParams params = new RequestParams();
            params.put("s", Constants.DEF_SHOPID);
            params.put("os", Constants.DEF_OS);
            params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
            params.put("Code", code);
            Log.d(TAG, "inputTransferCode");
            NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
            // Offline, nothing is sent, the progress bar is not shown and no message appears.
            if (api._networkStatus) {
                ((MainActivity) getActivity()).showProgressBar(true);

                ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                        new ApiResponseHandler.OnJsonObjectListener() {
                            public void onJsonObject(JSONObject json) {
                                try {
                                    ((MainActivity) getActivity()).showProgressBar(false);
                                    Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");
                                    // アップデートフラグで引き継ぎの成否を判定する
                                    Log.d(TAG, "Update=" + json.getString("Update"));
                                    // org.json's getInt also accepts a numeric string, so both 1
                                    // and "1" count as success.
                                    if (json.getInt("Update") == 1) {
                                        transferUpdate();
                                    } else {
                                        // 引き継ぎできなかった場合にメッセージ表示
                                        ((MainActivity) getActivity()).showProgressBar(false);
                                        // エラー理由が返ってきた場合はそれを表示
                                        String error = "エラー理由が返ってこないです。";
                                        // The server's "Error" text is shown when present;
                                        // otherwise the fixed fallback text is used.
                                        if (json.has("Error")) {
                                            error = json.getString("Error");
                                        }
                                        showAlert(null, "データの引き継ぎに失敗しました。 \n\n " + error, "確認");
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                    ((MainActivity) getActivity()).showProgressBar(false);
                                    showInputTransferCodeErrors();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ((MainActivity) getActivity()).showProgressBar(false);
                                }
                            }
                        },
                        new ApiResponseHandler.OnFailureListener() {
                            // Network or server failure hides the progress bar and shows the send
                            // error.
                            public void onFailure() {
                                ((MainActivity) getActivity()).showProgressBar(false);
                                showInputTransferCodeErrors();
                            }
                        }
                );
                // The params are sent to the "U05" endpoint through the shared NetworkAPI
                // instance.
                api.get("U05", params, apiResponseHandler);
            }
        }
    }

    /**
     * 引き継ぎ実行、コード送信完了
     */
    private void transferUpdate() {
        // Runs after the server accepts the code; the refreshed settings arrive through the
        // listener.
        Setting.loadSetting(getActivity(), new Setting.SettingLoadedListener() {
            public void onSettingLoaded(Setting setting,DesignSetting designSetting) {
                // 設定保持処理
                getMMApplication().setting = setting;
                getMMApplication().designSetting = designSetting;
                // A failure to show the dialog is only printed; the header colour is still updated
                // after this block.
                try {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("データの引き継ぎが完了しました。 \n\n ご利用いただきありがとうございます。")
                            .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                // Confirming the completion dialog moves to the home screen.
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).changeScreen(Screen.BottomHome);
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // ヘッダーの色も更新する
                ((MainActivity) getActivity()).setHeaderColor(setting.headerColor);
            }
        });
    }

    /**
     * エラーメッセージの表示
     */
    private void showInputTransferCodeErrors() {
        showAlert("エラーが発生しました", "引き継ぎコードを送信できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    /**
     * 戻るキーの種類
     */
    public boolean isPushBackStack() {
        return true;
    }
}
