/*
 * Refreshes the home images from the server and then returns to the home screen. When the view is
 * created, designSetting downloads the images, and nothing else happens until its listener reports
 * that the load has finished. If the in-memory setting's imageReadFlag is still 0, sendU09 reports
 * to the "U09" API. An "Update" of 1 there sets the InstalledKey and HomeImageKey preferences and
 * raises the flag. If the flag is already set, only HomeImageKey is written before going home. Any
 * error shows an alert whose confirm button also leads home.
 */
package com.ralvotro.creatore.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHomeImages extends BaseFragment {
    private static final String TAG = UpdateHomeImages.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(2,"",null);
        Log.d("check", "UpdateHomeImages : onCreateView");
        View view = inflater.inflate(R.layout.update_home, container, false);
        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
        // The download starts on every view creation.
        updateHomeImages();
        return view;
    }

    /**
     * ホーム画像をサーバーから更新
     */
    private void updateHomeImages() {
        // 画像をダウンロード
        getMMApplication().designSetting.loadImagesFromServer(getActivity().getApplicationContext(),
                new DesignSetting.ImagesLoadedListener() {
                    @Override
                    public void onImageLoaded(boolean finished) {
                        // Calls that report unfinished loading are ignored.
                        if (finished) {
                            // ホーム画像が未読み込みならU09を送信、読み込み済みならフラグを立ててホーム画面へ
                            if (getMMApplication().setting.imageReadFlag == 0) {
                                // A Handler created without a looper uses the looper of the thread
                                // running this callback, so sendU09 runs as a later message on
                                // that thread.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendU09();
                                    }
                                });
                            } else {
                                //すでにホーム画像は読み込み済みの場合もHomeImageのフラグを上書きする。
                                SharedPreferences homeImagePref = getActivity().getApplicationContext().getSharedPreferences("HomeImageName",
                                        Activity.MODE_PRIVATE);
                                // Written even though the images were already read, so the
                                // preference always shows the update as done.
                                SharedPreferences.Editor editor = homeImagePref.edit();
                                editor.putBoolean("HomeImageKey", true);
                                editor.apply();

                                // Navigation is also deferred through the handler instead of
                                // running inside the load callback.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //　更新完了したのでホーム画面へ
                                        ((MainActivity) getActivity()).changeScreen(Screen.BottomHome);
                                    }
                                });
                            }
                        }
                    }
                }
        );
    }

    /**
     * U09
     * 更新されていた場合は版情報とホーム画像を更新済みにする
     */
    private void sendU09() {
        Log.d(TAG, "sendU09");
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        // The application object serves as the context for the device UUID here.
        params.put("id", new DeviceUuidFactory(getMMApplication()).getDeviceUuid());
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Unlike a failed request, having no network at all also shows the error alert right away.
        if (api._networkStatus) {
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonObjectListener() {
                        public void onJsonObject(JSONObject json) {
                            try {
                                Log.d(TAG, "U09 onApiRequestSuccess json=" + json.toString());
                                // A missing "Update" throws, shows the error alert, and execution
                                // still continues to hide the progress bar and possibly navigate
                                // home below.
                                int update = json.getInt("Update");
                                // Any value other than 1 leaves both preferences and imageReadFlag
                                // as they were.
                                if (update == 1) {
                                    //バージョンが変更されていたので版情報は更新済みにする。
                                    SharedPreferences installedPref = getActivity().getApplicationContext().getSharedPreferences("InstalledName",
                                            Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = installedPref.edit();
                                    editor.putBoolean("InstalledKey", true);
                                    editor.apply();

                                    //バージョンが変更されていたのでホーム画像は更新されているのでホーム画像も更新済みにする。
                                    SharedPreferences homeImagePref = getActivity().getApplicationContext().getSharedPreferences("HomeImageName",
                                            Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor homeImageEditor = homeImagePref.edit();
                                    homeImageEditor.putBoolean("HomeImageKey", true);
                                    homeImageEditor.apply();

                                    // Raising the flag on the shared setting sends later runs of
                                    // updateHomeImages in this process down the branch that skips
                                    // U09.
                                    getMMApplication().setting.imageReadFlag = 1;
                                }
                            } catch (JSONException je) {
                                showGetMainImagesErrors();
                            }
                            ((MainActivity) getActivity()).showProgressBar(false);

                            // While a beacon view is showing, the screen stays here instead of
                            // switching to home.
                            if (!getMMApplication().isBeaconViewing) {
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) getActivity()).changeScreen(Screen.BottomHome);
                                    }
                                });
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        // A failed request shows the alert; its confirm button then leads home.
                        public void onFailure() {
                            showGetMainImagesErrors();
                        }
                    }
            );
            // The params are sent to the "U09" endpoint through the shared NetworkAPI instance.
            api.get("U09", params, apiRequestHandler);
        } else {
            showGetMainImagesErrors();
        }
    }

    /**
     * エラーメッセージの表示
     */
    private void showGetMainImagesErrors() {
        // Every error path ends in this dialog, whose only button continues to the home screen.
        new AlertDialog.Builder(getActivity())
                .setTitle("エラーが発生しました")
                .setMessage("メイン画像を取得できませんでした。申し訳ございませんが再度お試しください。")
                .setPositiveButton("確認", mOnClickListener)
                .show();
    }

    /**
     * 「確認」ボタン押下のリスナ
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        // Goes home whatever error caused the dialog, so the user never stays on this screen after
        // an error.
        public void onClick(DialogInterface dialog, int which) {
            // ホーム画面へ
            ((MainActivity)getActivity()).changeScreen(Screen.BottomHome);
        }
    };

    /**
     * 戻るキーの種類
     */
    public boolean isPushBackStack() {
        return true;
    }
}
