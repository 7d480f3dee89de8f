/*
 * Shows a scratch card for one branch, using the server's A25 response to pick between a
 * scratchable card, a countdown to the next scratch, or a plain unavailable message. When the user
 * finishes scratching, ScratchPaintView calls back here and a U07 request either reveals the use
 * button and schedules an alarm notification or resets the card for another try. Pressing the use
 * button opens a confirm dialog, then a U08 request fetches a used-state image that is drawn onto
 * the card. A java.util.Timer drives the countdown on its own thread and moves UI updates onto the
 * main thread. The timer is cancelled when the view is destroyed or the countdown ends, and a new
 * A25 fetch follows.
 */
package com.ralvotro.creatore.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.ScratchInfo;
import com.ralvotro.creatore.common.ScratchNotificationReceiver;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.ImageDownloadTask;
import com.ralvotro.creatore.view.common.ImageMultiDownloadTask;
import com.ralvotro.creatore.view.common.ScratchPaintView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a "branchId" string argument, which is read in onCreateView, getScratch, updateScratch
 * and the history click handler.
 */
public class ScratchView extends BaseFragment {
    private static final String TAG = ScratchView.class.getSimpleName();

    /**
     * Set in onAttach only when the host is a MainActivity and cleared in onDetach; the null
     * checks below let network and timer callbacks that arrive after detach do nothing.
     */
    private MainActivity mMainActivity;

    /**
     * Refilled by init on every A25 response; the U07 and U08 requests reuse the IDs stored here,
     * so they depend on an earlier successful fetch.
     */
    private ScratchInfo mScratchInfo = new ScratchInfo();
    private TextView mNoScratchText;
    private TextView mNextScratchLabel;
    private TextView mScratchTimerText;
    private ScratchPaintView mScratchPaintView;
    private ImageView mBackImage;
    private TextView mScratchUseButton;
    /**
     * Holds at most one live countdown timer, because every place that creates or ends one cancels
     * the previous timer first.
     */
    private Timer mTimer;
    private String mPushText;
    /**
     * Epoch milliseconds at which the next scratch becomes possible, with 0 meaning none or
     * already expired. setupScratch derives it from an absolute timestamp and updateScratch
     * derives it from a relative duration through calcNextTime.
     */
    private long mNextScratchTime;
    private String mBranchId;
    private ImageView mScratchHistory;

    /**
     * Opens the scratch history screen and passes the same branch id under the "bid" key.
     */
    private View.OnClickListener mOnHistoryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("screenId", Screen.ScratchHistoryList);
            bundle.putString("bid", ScratchView.this.getArguments().getString("branchId"));
            bundle.putString("mTitle", "");

            if (mMainActivity != null) {
                mMainActivity.changeScreen(bundle);
            }
        }
    };

    /**
     * Turns the use button text red while it is pressed and white again on release; returning
     * false leaves the event unconsumed, so the click listener still fires.
     */
    private View.OnTouchListener mOnScratchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    mScratchUseButton.setTextColor(0xFFFF0000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    mScratchUseButton.setTextColor(0xFFFFFFFF);
                    break;
            }
            return false;
        }
    };

    /**
     * onScratched reports a finished scratch to the server, and onOpen swaps the background to the
     * after-scratch image.
     */
    private ScratchPaintView.OnScratchListener mOnScratchListener = new ScratchPaintView.OnScratchListener() {
        @Override
        public void onScratched() {
            updateScratch();
        }

        @Override
        public void onOpen() {
            changeBackImage();
        }

    };

    private View.OnClickListener mOnScratchUseListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Hiding the button while the dialog is open blocks a second press; the dialog's
            // cancel button makes it visible again.
            mScratchUseButton.setVisibility(View.INVISIBLE);
            confirm("使用してよろしいですか？");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.setTitle(6,"",null);

        // レイアウトをセット
        View view = inflater.inflate(R.layout.scratch, container, false);

        // Viewを制御
        mNoScratchText = view.findViewById(R.id.textNoScratch);
        // Every result view starts hidden until the A25 response decides which ones to show.
        mNoScratchText.setVisibility(View.GONE);
        mNextScratchLabel = view.findViewById(R.id.textNoScratch2);
        mNextScratchLabel.setVisibility(View.GONE);
        mScratchTimerText = view.findViewById(R.id.textScratchTimer);
        mScratchTimerText.setVisibility(View.GONE);
        mScratchHistory = view.findViewById(R.id.scratchHistory);
        mScratchHistory.setOnClickListener(mOnHistoryClickListener);
        mScratchHistory.setVisibility(View.INVISIBLE);


        // The card stays invisible until the background download listener shows it.
        mScratchPaintView = view.findViewById(R.id.imageScratch);
        mScratchPaintView.setVisibility(View.INVISIBLE);
        mBackImage = view.findViewById(R.id.imageBG);
        mScratchUseButton = view.findViewById(R.id.buttonScratchUse);
        mScratchUseButton.setOnClickListener(mOnScratchUseListener);
        mScratchUseButton.setOnTouchListener(mOnScratchTouchListener);
        mScratchUseButton.setVisibility(View.GONE);

        // The old view's timer was cancelled in onDestroyView, so a recreated view starts with no
        // countdown.
        mTimer = null;

        //　ブランチID取得
        mBranchId = getArguments().getString("branchId");
        Log.d("DEBUG_", "ScratchView:onCreateView:BranchID:" + mBranchId);

        // 下部メニュー再設定
        MainActivity main = (MainActivity) getActivity();
        // タブ更新
        main.selectBottomTab(R.id.buttonHome);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMainActivity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field lets late image-download callbacks see null and skip the released
        // view.
        mScratchPaintView.release();
        mScratchPaintView = null;
        // 解放
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetching on every resume keeps the card in step with the server after returning from
        // history or from the background.
        getScratch();
    }

    /**
     * スクラチ取得
     */
    private void getScratch()
    {
        Log.d(TAG, "getScratch");

        // Without an attached MainActivity no request is made.
        if (mMainActivity != null) {
            // パラメータ取得
            Bundle bundle = getArguments();

            // APIコール
            // パラメータ設定(取得)
            RequestParams params = new RequestParams();
            params.put("s", Constants.DEF_SHOPID);
            params.put("os", Constants.DEF_OS);
            params.put("id", new DeviceUuidFactory(mMainActivity.getApplicationContext()).getDeviceUuid());
            params.put("bid", bundle.getString("branchId"));

            // APIコール
            NetworkAPI client = NetworkAPI.sharedInstance(mMainActivity);
            // When the network is reported down, no request is sent and no error is shown.
            if (client._networkStatus) {
                ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                        new ApiResponseHandler.OnJsonObjectListener() {
                            @Override
                            public void onJsonObject(final JSONObject json) {
                                try {
                                    Log.d(TAG, "A25 onApiRequestSuccess json=" + json.toString());
                                    // 情報設定
                                    mScratchInfo.init(json);

                                    // スクラッチ初期化
                                    setupScratch();

                                } catch (JSONException e) {
                                    showScratchErrors();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new ApiResponseHandler.OnFailureListener() {
                            @Override
                            public void onFailure() {
                                showScratchErrors();
                            }
                        });
                client.get("A25", params, apiRequestHandler);
            }
        }
    }

    /**
     * スクラッチ初期化
     */
    private void setupScratch()
    {
        Log.d(TAG, "setupScratch");

        if (mMainActivity != null) {
            // Condition 1 means a scratch is available and condition 2 means waiting for a
            // countdown; any other value shows only the no-scratch text.
            if (mScratchInfo.getScratchCondition() == 1) {
                // スクラッチ可能
                // ビュー初期化
                mNoScratchText.setVisibility(View.GONE);
                mNextScratchLabel.setVisibility(View.GONE);
                mScratchTimerText.setVisibility(View.GONE);

                mNextScratchTime = 0;

                // スクラッチ文字設定 　幅
                if (mScratchPaintView != null) {

                    mScratchUseButton.setText(mScratchInfo.getButtonName());

                    mScratchPaintView.setScratchText(mMainActivity, mScratchInfo.getText());
                    // リスナー設定
                    mScratchPaintView.setOnScratchListener(mOnScratchListener);

                }

                // 背景画像取得
                String imageUrl = mScratchInfo.getBackImage();
                // The card only becomes visible from the download listener, so with an empty URL
                // it stays invisible.
                if (imageUrl != null && imageUrl.length() > 0) {
                    // 画像取得
                    new ImageMultiDownloadTask(mMainActivity, mOnDownloadCompleteListener).execute(imageUrl);
                }
            } else {
                // スクラッチ不可
                mNoScratchText.setVisibility(View.VISIBLE);
                mNextScratchLabel.setVisibility(View.GONE);
                mScratchTimerText.setVisibility(View.GONE);

                if (mScratchInfo.getScratchCondition() == 2) {
                    // ####### スクラッチ までの時間
                    String nextTime = mScratchInfo.getNextScratchDayTime();

                    // Expects a 14-digit year-to-second timestamp, and non-lenient parsing rejects
                    // out-of-range fields. On any parse failure mNextScratchTime keeps its
                    // previous value.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    df.setLenient(false); //日付妥当性チェックLenient
                    try {
                        Date date = df.parse(nextTime);
                        mNextScratchTime = date.getTime();
                    } catch(Exception ex) {
                    }

                    // A future target ticks every second. A past target is cleared to 0 and polled
                    // after 5 s: the first tick then finds the target not ahead of now, so
                    // showScratchTimer cancels the timer and refetches.
                    long delay = 1000;
                    if (mNextScratchTime >= System.currentTimeMillis()) {
                        // 現在のタイマーを表示
                        showScratchTimer();

                        Log.d(TAG, "Check mNextScratchTime >= System.currentTimeMillis()");
                    } else {
                        mNextScratchTime = 0;
                        // 過ぎている場合は5秒間隔で再取得
                        delay = 5000;

                        Log.d(TAG, " mNextScratchTime = 0");

                    }
                    // タイマーがある場合は廃棄
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }

                    // scheduleAtFixedRate runs ScratchCountdownTask on the timer's own thread, not
                    // on the UI thread.
                    mTimer = new Timer();
                    TimerTask timerTask = new ScratchCountdownTask(this);
                    mTimer.scheduleAtFixedRate(timerTask, delay, delay);
                }
            }
            // スクラッチ履歴ボタン初期化
            if (mScratchInfo.isHistory()) {
                mScratchHistory.setVisibility(View.VISIBLE);
            } else {
                mScratchHistory.setVisibility(View.GONE);
            }
        }
    }

    /**
     * スクラッチまでの時間表示
     */
    private void showScratchTimer()
    {
        // Only the direct call from setupScratch runs on the UI thread; timer ticks arrive on the
        // timer thread and reach the views through runOnUiThread. Example: 90,061,000 ms remaining
        // produces "1日 1時間 1分 1秒".
        long now = System.currentTimeMillis();

        if (mNextScratchTime > now){
            long remain = mNextScratchTime - now;
            final StringBuilder sb = new StringBuilder();
            // 日
            if (remain >= 86400 * 1000){
                sb.append(remain / (86400 * 1000));
                sb.append("日 ");
                remain = remain % (86400 * 1000);
            }
            // 時間
            if (remain >= 3600 * 1000) {
                sb.append(remain / (3600 * 1000));
                sb.append("時間 ");
                remain = remain % (3600 * 1000);
            }
            // 分
            if (remain >= 60 * 1000){
                sb.append(remain / (60 * 1000));
                sb.append("分 ");
                remain = remain % (60 * 1000);
            }
            // 秒
            sb.append(remain / 1000);
            sb.append("秒");

            if (mMainActivity != null) {
                // 時間更新
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScratchTimerText.setText(sb.toString());
                        mScratchTimerText.setVisibility(View.VISIBLE);
                        mNextScratchLabel.setVisibility(View.VISIBLE);
                    }
                });
            }

        } else {
            // サーバーへ接続
            // タイマー解放
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            mNextScratchTime = 0;

            if (mMainActivity != null) {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "*********************************************");

                        // Refetching on the UI thread lets setupScratch start a fresh timer. If
                        // the server still reports condition 2 with a past time, this repeats
                        // about every 5 s.
                        getScratch();
                    }
                });
            }
        }
    }

    /**
     * スクラッチの再描画
     */
    private void redrawScratch()
    {
        // The order matters: setScratchText needs the card's height, which initBitmaps prepares,
        // and drawCanvas then renders the reset card.
        if (mMainActivity != null) {
            mScratchPaintView.setEnabled(true);
            // スクラッチ初期化
            mScratchPaintView.initBitmaps(mMainActivity);
            // スクラッチ文字設定 縦の長さが必要
            mScratchPaintView.setScratchText(mMainActivity, mScratchInfo.getText());
            mScratchPaintView.drawCanvas();

            mScratchUseButton.setEnabled(true);
            // 押すまで使用ボタンは表示しない
            mScratchUseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * スクラッチ背景画像切り替え
     */
    private void changeBackImage()
    {
        // GIF画像に対応
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(mBackImage);
        Glide.with(this)
                .load(mScratchInfo.getBackAfterImage())
                .into(imageViewTarget);
    }

    /**
     * スクラッチの更新
     */
    private void updateScratch()
    {
        Log.d(TAG, "updateScratch");

        // パラメータ取得
        Bundle bundle = getArguments();

        // APIコール
        // パラメータ設定(取得)
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", bundle.getString("branchId"));
        // ScratchID and WinNo come from the last A25 response and identify the result being
        // reported.
        params.put("ScratchID", mScratchInfo.getScratchID());
        params.put("WinNo", mScratchInfo.getWinNo());

        // APIコール
        NetworkAPI client = NetworkAPI.sharedInstance(getActivity());
        if (client._networkStatus) {
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonObjectListener() {
                        @Override
                        public void onJsonObject(final JSONObject json) {
                            try {
                                Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
                                // 情報設定

                                int update = json.getInt("Update");
                                // Update 1 means the scratch was accepted; any other value resets
                                // the card so the user can scratch again.
                                if (update == 1) {
                                    // 利用するボタン表示
                                    if (mScratchInfo.isButton()) {
                                        // 表示する
                                        mScratchUseButton.setVisibility(View.VISIBLE);
                                    }

                                    // 次のスクラッチ可能時間
                                    String nextTime = json.getString("NextScratchTime");
                                    // 次のスクラッチがある場合
                                    mNextScratchTime = calcNextTime(nextTime);
                                    // PUSHテキスト
                                    mPushText = json.getString("PushText");
                                    // プッシュ通知
                                    long now = System.currentTimeMillis();
                                    // The alarm is only set for a future time with non-empty text;
                                    // the delay is rounded down to whole seconds.
                                    if (mNextScratchTime > now && mPushText.length() > 0) {
                                        setScratchNotification(mPushText, (int)((mNextScratchTime - now)/1000));
                                    }
                                } else {
                                    // スクラッチの再セット
                                    redrawScratch();
                                }
                            } catch (JSONException e) {
                                showScratchErrors();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            showScratchErrors();
                        }
                    });
            client.get("U07", params, apiRequestHandler);
        }
    }


    /**
     * スクラッチ通知
     */
    private void setScratchNotification(String text, int delay) {

        if (mMainActivity != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT always matches the same PendingIntent and
            // updates its extras, so each new alarm replaces the one set before.
            Context context = mMainActivity;
            Intent alarmIntent = new Intent(context, ScratchNotificationReceiver.class);
            alarmIntent.putExtra("message", text);
            alarmIntent.putExtra("branchId", mBranchId);
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                    context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Example: a delay of 93,784 s sets the calendar 1 day, 2 hours, 3 minutes and 4
            // seconds ahead of now.
            calendar.add(Calendar.SECOND, delay);

            // アラームをセットする
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // RTC_WAKEUP uses wall-clock time and can wake the device so the receiver can post
                // the notification.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
            }
        }
    }

    /**
     * Converts an 8-character DDHHMMSS duration into an absolute epoch time; any other length
     * returns 0. Example: "01020304" adds 4 s, 3 min, 2 h and 1 day, 93,784,000 ms in all, to now.
     * Non-digit characters throw NumberFormatException, which updateScratch's generic catch
     * prints.
     */
    private long calcNextTime(String nextTime)
    {
        long nextTimerTime = 0;

        if (nextTime.length() == 8) {
            long days = Long.parseLong(nextTime.substring(0, 2));
            long hours = Long.parseLong(nextTime.substring(2, 4));
            long minutes = Long.parseLong(nextTime.substring(4, 6));
            long seconds = Long.parseLong(nextTime.substring(6, 8));

            // 時間換算
            nextTimerTime = System.currentTimeMillis();
            nextTimerTime = nextTimerTime + seconds * 1000;
            nextTimerTime = nextTimerTime + minutes * 60 * 1000;
            nextTimerTime = nextTimerTime + hours * 60 * 60 * 1000;
            nextTimerTime = nextTimerTime + days * 24 * 60 * 60 * 1000;
        }

        return nextTimerTime;
    }

    /**
     * スクラッチ使用確認
     */
    private void confirm(String message){
        // The use action sits on the negative button and cancel on the positive button, so
        // changing the button roles also changes which action each label runs.
        new AlertDialog.Builder(getActivity())
                .setTitle("スクラッチを使用")
                .setMessage(message)
                .setNegativeButton("使用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 使用ボタン押下処理実施
                        useScratch();
                    }
                })
                .setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the button that was hidden before the dialog opened and
                        // resets its pressed-state color.
                        mScratchUseButton.setVisibility(View.VISIBLE);
                        mScratchUseButton.setTextColor(Color.WHITE);

                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void useScratch()
    {
        // APIコール
        // パラメータ設定(取得)
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        // HistoryID comes from the last A25 response and names the win being redeemed.
        params.put("HistoryID", mScratchInfo.getHistoryID());

        // APIコール
        NetworkAPI client = NetworkAPI.sharedInstance(getActivity());
        if (client._networkStatus) {
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonObjectListener() {
                        @Override
                        public void onJsonObject(final JSONObject json) {
                            try {
                                Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());

                                // 情報設定
                                int update = json.getInt("Update");
                                // Update 1 means the redemption was accepted, and the returned
                                // used-state image is downloaded; any other value shows the error
                                // alert.
                                if (update == 1){
                                    // 使用画像
                                    String imageUrl = json.getString("UsedImage");

                                    Log.d(TAG, "UsedImage:" + imageUrl);


                                    // 使用画像取得して表示
                                    // 元イメージ画像を更新
                                    // 画像取得
                                    new ImageDownloadTask(getActivity(), mOnUseImageCompleteListener).execute(imageUrl);
                                } else {
                                    showScratchErrors();
                                }

                            } catch (JSONException e) {
                                showScratchErrors();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            showScratchErrors();
                        }
                    });
            client.get("U08", params, apiRequestHandler);
        }
    }

    /**
     * 「使用」画像のダウンロードリスナ
     */
    public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(Bitmap tempBitmap) {
            // The null check on the paint view skips a download that finishes after onDestroyView.
            if (tempBitmap != null && mScratchPaintView != null) {
                // 使用後の画像をセットする
                mScratchPaintView.setUsed(tempBitmap);
                // ビットマップ解放
                tempBitmap.recycle();
            }
        }
    };

    /**
     * 背景画像のダウンロードリスナ
     */
    public ImageMultiDownloadTask.OnDownloadCompleteListener mOnDownloadCompleteListener = new ImageMultiDownloadTask.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(ArrayList<Bitmap> bitmaps) {
            Log.d(TAG, "OnDownloadCompleteListener");
            // Only one URL is passed to the multi-download task, so the first entry is the
            // background. A null bitmap leaves the old background but still reveals the card.
            Bitmap bitmap = bitmaps.get(0);
            if (bitmap != null) {
                // 背景Viewの更新
                mBackImage.setImageBitmap(bitmap);
            }
            if (mScratchPaintView != null) {
                // 前面スクラッチを表示
                mScratchPaintView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    /**
     * Used for JSON errors and request failures in all three API calls.
     */
    private void showScratchErrors(){
        // 申し訳ALERT
        showAlert("エラーが発生しました",
                "申し訳ございません再度お試しください。",
                "確認");
    }

    /**
     * A static class holding an explicit fragment reference; each tick calls the fragment's
     * private countdown method from the timer thread.
     */
    public static class ScratchCountdownTask extends TimerTask {
        private ScratchView mView;

        public ScratchCountdownTask(ScratchView view) {
            super();
            mView = view;
        }
        @Override
        public void run() {
            mView.showScratchTimer();
        }
    }
}
