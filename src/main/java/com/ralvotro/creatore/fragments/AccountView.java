/*
 * Shows the member card screen: a server-supplied HTML card with the user's point, visit and
 * purchase figures filled in, an optional barcode image, and buttons to edit member data or
 * exchange points. Loading is a chain: onCreateView calls getUnit (API A15), whose success stores
 * the three figures and calls initMemberCard. initMemberCard then renders the card from cached
 * HTML or downloads it with AsyncHttpRequest, shows the barcode, and calls API A36 for visibility
 * flags and card image size. The card height comes from the WebView's measured width and the A36
 * aspect ratio, and both feed setupCardSize.
 */
package com.ralvotro.creatore.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Setting;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountView extends BaseFragment {
	private static final String TAG = AccountView.class.getSimpleName();

	private WebView mWebView;
	private ImageView mBarcodeView;
    private MMButton mMemberEditBtn;
    private MMButton mPointExchangeBtn;

    /**
     * Current card HTML download, or null when none is pending; onPostExecute compares against
     * this field to drop results from cancelled or superseded tasks.
     */
    private AsyncHttpRequest mAsyncHttpRequest;

    /**
     * -1 means "not received from A15 yet"; showMemberCard leaves the matching placeholder
     * untouched while a value is negative.
     */
    private int mUnit;
    private int mVisitCount;
    private int mPurchasePrice;

    /**
     * Zero until known: the WebView size comes from the layout listener and the card size from the
     * A36 response, and setupCardSize waits for both.
     */
    private int mWebViewWidth;
    private int mWebViewHeight;
    private int mCardWidth;
    private int mCardHeight;

    /**
     * Static, so the value is shared by every instance; it stays 0.5 until saveScreenBrightness
     * reads the system setting successfully.
     */
    private static float sScreenBrightness = 0.5f;

	/**
	 * Stays false until initMemberCard runs, so initBarcode does nothing before the member data
	 * chain has started.
	 */
	private boolean isNeedInitBarcode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.setTitle(2, "", null);
		// All state is reset here because onCreateView can run again on the same fragment
		// instance, and stale figures or sizes would otherwise leak into the new view.
		isNeedInitBarcode = false;
        mAsyncHttpRequest = null;
        mUnit = -1;
        mVisitCount = -1;
        mPurchasePrice = -1;
        mWebViewWidth = 0;
        mWebViewHeight = 0;
        mCardWidth = 0;
        mCardHeight = 0;

		View view = inflater.inflate(R.layout.account, container, false);
		mWebView = view.findViewById(R.id.webMembersCard);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(4 * 1024 * 1024);
        mWebView.getSettings().setAppCachePath("/cache/");
        // Cached content is preferred and the network is used only when nothing is cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Returning true consumes every touch, so the card cannot be scrolled, zoomed or tapped.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ViewTreeObserver observer = mWebView.getViewTreeObserver();
        // Runs after every layout pass, re-reading the WebView size so the card height follows
        // width changes.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mWebViewWidth = mWebView.getWidth();
                mWebViewHeight = mWebView.getHeight();
                setupCardSize();
            }
        });

		mPointExchangeBtn = view.findViewById(R.id.pointExchangeBtn);
        Setting setting = getMMApplication().setting;
		// The button label is the configured unit name followed by a fixed "exchange" suffix.
		mPointExchangeBtn.setText(setting.unitName + "交換");
		mPointExchangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                pointExchangeCheck();
			}
		});

		mMemberEditBtn = view.findViewById(R.id.membereditBtn);
		mMemberEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeScreen(Screen.AccountMemberEdit);
			}
		});

		mBarcodeView = view.findViewById(R.id.barcode);
        // Hidden until initBarcode decides from the barcode flag.
        mBarcodeView.setVisibility(View.GONE);

        // Starts the whole loading chain; if getUnit's request is not sent or fails,
        // initMemberCard never runs for this view.
        getUnit();

        // The flag is cleared before the dialog is shown, so the notice appears only once; its
        // button re-downloads the card HTML through mOnMemberUpdate.
        if (getMMApplication().setting.memberEdited) {
            getMMApplication().setting.memberEdited = false;
            try {
                new AlertDialog.Builder(getActivity())
                        .setTitle("会員情報の登録・更新")
                        .setMessage("会員情報を更新しました。")
                        .setPositiveButton("確認", mOnMemberUpdate)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		customizeViewColor(view, new int[]{R.id.pointExchangeBtn, R.id.membereditBtn});

		((MainActivity)getActivity()).selectBottomTab(R.id.buttonAccount);
		return view;
	}

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling keeps a late download from touching this fragment after it pauses, and
        // nulling the field makes any result that still arrives fail onPostExecute's identity
        // check.
        if (mAsyncHttpRequest != null) {
            mAsyncHttpRequest.cancel(true);
            mAsyncHttpRequest = null;
        }
    }

    /**
     * Scales the WebView to the card's aspect ratio at full width. Example: a 1080 px wide view
     * and a 600x378 card give 1080 * 378 / 600 = 680 (integer division drops the .4).
     */
    private void setupCardSize() {

        // Checking mCardWidth guards the division, and checking mWebViewWidth skips calls made
        // before the first layout.
        if (mCardWidth != 0 && mWebViewWidth != 0) {
            // Multiplying before dividing keeps precision in integer math; dividing first would
            // give 378 / 600 = 0.
            int h = mWebViewWidth * mCardHeight / mCardWidth;
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    h);

            mWebView.setLayoutParams(layout);
        }
    }

    /**
     * A barcodeFlag of 1 loads the barcode image from the customer barcode URL, with the member
     * code as the c parameter; any other value hides the view.
     */
    private void initBarcode(Setting setting) {
        if (!isNeedInitBarcode) {
            return;
        }
        //バーコード表示設定値の判別
        if (setting.barcodeFlag == 1) {
            Log.d(TAG, "barcode=" + NetworkAPI.getCustomerUrl("barcode") + "?c=" + setting.code);
            Picasso.with(getActivity()).load(NetworkAPI.getCustomerUrl("barcode") + "?c=" + setting.code).into(mBarcodeView);
            mBarcodeView.setVisibility(View.VISIBLE);
        } else {
            mBarcodeView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the system brightness, which runs from 0 to 255, as a 0..1 fraction; for example 128
     * gives about 0.502. If the setting is missing, the previous value is kept.
     */
    public static void saveScreenBrightness(Activity activity) {

        ContentResolver cResolver = activity.getContentResolver();

        try {
            // The cast to float happens before dividing by 255, so the result is a fraction and
            // not 0 or 1 from integer division.
            sScreenBrightness = (float)Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS)/255;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the card immediately from the cached HTML when present, else downloads it; then it
     * enables and applies the barcode and asks A36 which parts of the screen to show.
     */
    private void initMemberCard() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MemberCard", Context.MODE_PRIVATE);
        String html = pref.getString("MemberCardKey", "");
        // An empty string is the getString default, meaning no card has been cached yet.
        if (html.length() != 0) {
            showMemberCard(html);
            Log.d(TAG, "initMemberCard : from pref");
        } else {
            requestMemberCardHtml();
            Log.d(TAG, "initMemberCard : from server");
        }

        isNeedInitBarcode = true;

        initBarcode(getMMApplication().setting);


        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("ver", Constants.VERSION);

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // When offline, A36 is skipped, so card and button visibility keep their layout defaults
        // and the card size stays unknown.
        if (! api._networkStatus) {
            Log.d(TAG, "initMemberCard network disabled.");
        } else {
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    try {
                        Log.d(TAG, "A32 onApiRequestSuccess json=" + json.toString());
                        int memberCardFlag = json.getInt("MemberCardFlag");
                        int exchangeButtonFlag = json.getInt("ExchangeButtonFlag");
                        int inputButtonFlag = json.getInt("InputButtonFlag");

                        // Only a visible card needs sizing, so the image dimensions are read and
                        // applied in this branch alone.
                        if (memberCardFlag == 1) {
                            mWebView.setVisibility(View.VISIBLE);
                            mCardWidth = json.getInt("CardImageWidth");
                            mCardHeight = json.getInt("CardImageHeight");
                            setupCardSize();
                        } else {
                            mWebView.setVisibility(View.GONE);
                        }

                        if (exchangeButtonFlag == 1) {
                            mPointExchangeBtn.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the button's space, so the layout
                            // does not shift.
                            mPointExchangeBtn.setVisibility(View.INVISIBLE);
                        }
                        if (inputButtonFlag == 1) {
                            mMemberEditBtn.setVisibility(View.VISIBLE);
                        } else {
                            mMemberEditBtn.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        showMemberErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    // 通信エラー
                    showMemberErrors();
                }
            });
            api.get("A36", params, apiResponseHandler);
        }

    }

    /**
     * Fills the empty unit, visit and price spans with the A15 figures, skipping any figure that
     * is still -1, then renders the result with about:blank as base URL.
     */
    private void showMemberCard(String html) {
        if (html != null) {
            String correctedHtml = html;
            if (mUnit >= 0) {
                correctedHtml = correctedHtml.replace("<span id=\"unit\"></span>", "" + mUnit);
            }
            if (mVisitCount >= 0) {
                correctedHtml = correctedHtml.replace("<span id=\"visit\"></span>", "" + mVisitCount);
            }
            if (mPurchasePrice >= 0) {
                correctedHtml = correctedHtml.replace("<span id=\"price\"></span>", "" + mPurchasePrice);
            }
            mWebView.loadDataWithBaseURL("about:blank", correctedHtml, "text/html", "UTF-8", null);
        }
    }

    private void getUnit() {
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getpoint params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Without a network, no request is sent and the member card is never initialized in this
        // view.
        if (api._networkStatus) {

            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    try {
                        Log.d(TAG, "getpoint onApiRequestSuccess=" + json.toString());

                        mUnit = json.getInt("Unit");
                        mVisitCount = json.getInt("VisitCount");
                        mPurchasePrice = json.getInt("PurchasePrice");

                        // initMemberCard runs only after the figures are stored, so a cached card
                        // is rendered with real values.
                        initMemberCard();
                    } catch (JSONException e) {
                        showGetPointErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    // 通信エラー
                    showGetPointErrors();
                }
            });
            api.get("A15", params, apiResponseHandler);
        }
    }

    /**
     * Builds the card URL with the URL-encoded member code, a fixed width of 1024 and the app
     * version, then starts the download. Replacing mAsyncHttpRequest makes any earlier task's
     * result ignored.
     */
    private void requestMemberCardHtml() {
        String urlParams;
        try {
            urlParams = "c=" + URLEncoder.encode(getMMApplication().setting.code, "UTF-8");
            urlParams += "&width=1024";
            urlParams += "&ver=" + URLEncoder.encode(Constants.VERSION, "UTF-8");

            String url = Constants.BASE_URL_APP + "AppMemberCard.php?" + urlParams;
            mAsyncHttpRequest = new AsyncHttpRequest(this);
            mAsyncHttpRequest.execute(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static nested task that holds its fragment through an explicit field, with no implicit
     * outer-class reference.
     */
    public static class AsyncHttpRequest extends AsyncTask<String, Void, String> {

        private AccountView mParent;

        public AsyncHttpRequest(AccountView parent) {
            mParent = parent;
        }

        /**
         * Returns the response body only for HTTP 200; other statuses, timeouts (30 s each for
         * connect and read) and exceptions all yield null.
         */
        @Override
        protected String doInBackground(String... strings) {
            String html = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(strings[0]);

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setRequestMethod("GET");
                conn.connect();

                int status = conn.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {

                    StringBuilder sb = new StringBuilder();
                    InputStream in = conn.getInputStream();
                    InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inReader);
                    String line = "";
                    // readLine strips line terminators, so the stored HTML has its line breaks
                    // removed.
                    while ((line = bufferedReader.readLine()) != null)
                        sb.append(line);

                    bufferedReader.close();
                    inReader.close();
                    in.close();

                    html = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return html;

        }

        @Override
        protected void onPostExecute(String html) {
            // Only the task still registered on the fragment may write, which excludes tasks
            // replaced by a newer request or cleared in onPause.
            if (mParent.mAsyncHttpRequest == this) {
                SharedPreferences pref = mParent.getActivity().getApplicationContext().getSharedPreferences("MemberCard", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                // A null html is stored too; SharedPreferences treats putString with null as
                // removing the key, so the next visit downloads the card again.
                edit.putString("MemberCardKey", html);
                edit.apply();

                mParent.showMemberCard(html);

                mParent.mAsyncHttpRequest = null;
            }
        }
    }

    /**
     * Confirming the "member info updated" notice re-downloads the card so edited data appears.
     */
    private DialogInterface.OnClickListener mOnMemberUpdate = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            requestMemberCardHtml();
        }
    };

    /**
     * Asks A09 whether the member may exchange points, sending tp 1 when unitFlag is "1" and 2
     * otherwise. On success, it either explains what blocks the exchange or opens the exchange
     * screen.
     */
    private void pointExchangeCheck() {
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        
        /* パラメータ設定 */
        //ポイントか否か判断
        if (getMMApplication().setting.unitFlag.equals("1")) {
            params.put("tp", "1");
        } else {
            params.put("tp", "2");
        }

        Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

        //パラメーター送信
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (api._networkStatus) {
            /* レスポンス処理 */
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    try {
                        Log.d(TAG, "A09 onApiRequestSuccess json=" + json.toString());

                        int needMail = json.getInt("NeedMail");
                        int errorMail = json.getInt("ErrorMail");
                        int notRegist = json.getInt("NotRegist");

                        String showMsg = null;
                        // Order sets priority: a missing mail address wins over a provisional
                        // registration, which wins over an incomplete address. The first and last
                        // cases share one message.
                        if (needMail == 1) {
                            //メールアドレス未登録
                            showMsg = "メールアドレスが未登録です。会員情報を登録してください。";
                        } else if (notRegist == 1) {
                            //本登録済みか否か判別
                            showMsg = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
                        } else if (errorMail == 1) {
                            //メールアドレス不完全
                            showMsg = "メールアドレスが未登録です。会員情報を登録してください。";
                        }

                        // Any blocking message leads to a dialog whose button opens member
                        // editing; with no message, the exchange flow proceeds.
                        if (showMsg != null) {
                            showPointExchangeErrors(showMsg);
                        } else {
                            gotoExchangeView();
                        }
                    } catch (JSONException e) {
                        // Malformed A09 responses reuse the unit-info error text, not a dedicated
                        // exchange error.
                        showGetPointErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    // 通信エラー
                    showGetPointErrors();
                }
            });
            api.get("A09", params, apiResponseHandler);
        }
    }

    private void showGetPointErrors() {
        showAlert("エラーが発生しました",
                getMMApplication().setting.unitName + "情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }

    private void showMemberErrors() {
        showAlert("エラーが発生しました",
                "会員情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }

    private void showPointExchangeErrors(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("交換不可")
                .setMessage(message)
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeScreen(Screen.AccountMemberEdit);
                    }
                })
                .show();
    }

    /**
     * With branchFlag 0, the exchange list opens directly for branch "0". Otherwise the shop
     * selection screen opens first, without a branchId. Both pass unitFlag as tp.
     */
    private void gotoExchangeView(){
        //支店フラッグの判別
        if (getMMApplication().setting.branchFlag == 0) {//支店管理しない場合
            Bundle args = new Bundle();
            //tp:区分
            args.putInt("screenId", Screen.AccountExchangeList);
            args.putString("mTitle", "");
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putString("branchId", "0");
            ((MainActivity)getActivity()).changeScreen(args);
        } else {
            Bundle args = new Bundle();
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putInt("screenId", Screen.AccountExchangeShop);
            args.putString("mTitle", "");
            ((MainActivity)getActivity()).changeScreen(args);
        }
    }

    /**
     * Always true, for every instance of this screen.
     */
    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
