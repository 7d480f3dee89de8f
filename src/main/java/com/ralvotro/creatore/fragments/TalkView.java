/*
 * Shows a web-based talk screen that reloads itself when the application signals new talk
 * activity, and lets the user save images from the page. While resumed, the fragment registers
 * itself as the application's TalkReceive, and it unregisters on pause. A long press on an image
 * opens a centered popup. The popup's button hands the image URL to the shared click listener
 * through a PopupHolder tag. That listener either saves at once or first asks for storage
 * permission on Android 6 and later.
 */
package com.ralvotro.creatore.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.TalkReceive;
import com.ralvotro.creatore.view.common.ImageGetAndSaveTask;

public class TalkView extends MMWebView implements TalkReceive {

    private static final String TAG = TalkView.class.getSimpleName();

    /**
     * 保存する画像のURL
     */
    private String mSaveUrl;

    /**
     * Attached as the save button's tag so the one shared click listener knows which popup to
     * dismiss and which image URL to save.
     */
    private static class PopupHolder {
        PopupWindow popup;
        String url;
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the clearing in onPause, so onTalkReceive
        // reloads only a fragment that is in the foreground.
        getMMApplication().setTalkReceive(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the receiver stops reload requests from reaching a paused fragment whose
        // activity may be going away.
        getMMApplication().setTalkReceive(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The web view is only configured when the superclass returns one; a null web view simply
        // gets no long-press handling.
        WebView webView = getWebView();
        if ( webView != null ) {
            // 長押しでコンテキストメニューを表示
            webView.setOnLongClickListener(mOnLongClickListener);
            // Mixed-content settings exist only from API 21, so older devices keep the WebView
            // default.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                //HTTPS上で読み込むHTTPのコンテンツは画像などに限り許可(スクリプトは不可)
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonHome);

        return result;
    }

    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

        public boolean onLongClick(View v) {
            WebView webView = (WebView) v;

            WebView.HitTestResult htr = webView.getHitTestResult();

            //
            // 長押ししたアイテムを判定
            //
            int type = htr.getType();
            // Only a plain image or an image inside a link counts; for these hit types getExtra
            // returns the image URL that is passed on.
            if (type == WebView.HitTestResult.IMAGE_TYPE
                    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String url = htr.getExtra();
                showPopupMenu(v, url);
                // Returning false leaves the image long press unconsumed after the popup opens,
                // while returning true below marks every other long press as handled.
                return false;
            }

            return true;
        }
    };

    private void showPopupMenu(View v, String url) {
        Activity activity = getActivity();
        // Inflated without a parent, so its size comes from the WRAP_CONTENT window layout mode
        // set next rather than from layout params.
        LinearLayout popLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.popup_imagesave, null);
        PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popLayout);
        popupWindow.setOutsideTouchable(true);// ポップアップウィンドウ以外をタッチしたら、ポップアップ画面を消す
        // 背景はなし
        popupWindow.setBackgroundDrawable(null);

        // ポップアップウィンドウを表示する。
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

        // Bundles this popup and URL together so each popup's button carries its own data.
        PopupHolder holder = new PopupHolder();
        holder.url = url;
        holder.popup = popupWindow;

        View button = popLayout.findViewById(R.id.textButton);
        // The tag is the only link between the button and its URL; the click listener reads it and
        // then clears it.
        button.setTag(holder);
        button.setOnClickListener(mGetAndSaveClickListener);
    }

    /**
     * 画像保存！
     */
    public void saveImage() {
        // With no URL selected, neither the toast nor the download happens.
        if (mSaveUrl != null) {
            Toast.makeText(getActivity(), "画像を保存しています...", Toast.LENGTH_LONG).show();

            // 画像保存
            imageGetAndSave(mSaveUrl);
        }
    }

    private View.OnClickListener mGetAndSaveClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Reset first so a click without a holder cannot reuse the URL from an earlier popup.
            mSaveUrl = null;

            PopupHolder holder = (PopupHolder) v.getTag();
            if (holder != null) {
                mSaveUrl = holder.url;
                //ポップアップ画面を消す
                holder.popup.dismiss();
                // Clearing the tag means a second tap sees no holder, so mSaveUrl stays null and
                // saveImage does nothing.
                v.setTag(null);
            }
            //Android 6, API 23以上でパーミッシンの確認
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 画像保存へ
                saveImage();

            } else {
                // "Manifest.permission.WRITE_EXTERNAL_STORAGE" を許可しますか？
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.REQUEST_SAVE_IMAGE);
            }
        }

    };

    /**
     * Creates a new task for every save and passes the single URL to it.
     */
    private void imageGetAndSave(String url) {
        ImageGetAndSaveTask task = new ImageGetAndSaveTask(getActivity());
        task.execute(url);
    }

    @Override
    public void onTalkReceive() {
        Log.d(TAG, "Talk reload onTalkReceive");
        // The reload is posted to the UI thread because the web view must be touched there,
        // whatever thread delivers the notification.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Talk reload runOnUiThread");
                reload();
            }
        });

    }
}
