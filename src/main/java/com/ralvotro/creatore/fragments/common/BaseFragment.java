/*
 * Base class for the app's screens that ties each fragment to MainActivity's shared header, screen
 * switching, alert dialogs and the settings held by MMApplication. Requests made through
 * createApiResponseHandler are tracked in a per-instance list created in onCreate. In onPause
 * every tracked handler is cancelled and the list is emptied, so handlers can only be created
 * between onCreate and onDestroy. The top and news bitmaps and the near-shop list are static, so
 * all subclass instances share them and they outlive any one fragment. Most helpers cast
 * getActivity() to MainActivity and so assume the fragment is attached to it.
 */
package com.ralvotro.creatore.fragments.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.MMApplication;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Setting;
import com.ralvotro.creatore.common.ShopLocation;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
    private final static String TAG = BaseFragment.class.getSimpleName();

    /**
     * Argument key under which getBundle expects a serialized Object array.
     */
    protected static final String key = "Bundle";
    /**
     * Shared by every subclass instance; loadTopImages recycles the old bitmap before replacing
     * it, so a view still holding the previous reference must not draw it afterwards.
     */
    protected static Bitmap mTopImageBitmap = null;
    protected static Bitmap mNewsIconBitmap = null;
    /**
     * Replaced on every getNearShopList call and handed to its callback.
     */
    private static ArrayList<ShopLocation> mNearShopList = null;

    /**
     * Handlers created through createApiResponseHandler since onCreate or the last pause; null
     * after onDestroy.
     */
    private ArrayList<ApiResponseHandler> mApiRequestHandlers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that createApiResponseHandler and onPause have a list to work on.
        mApiRequestHandlers = new ArrayList<ApiResponseHandler>();
    }

    @Override
    public void onDestroy() {
        // The lifecycle runs onPause before onDestroy, so the loop there has already emptied the
        // list when it is dropped here.
        mApiRequestHandlers = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Calls cancel on every handler registered since onCreate or the previous pause, then
        // empties the list so the next pause only sees handlers created after this one.
        for ( ApiResponseHandler handler : mApiRequestHandlers ) {
            handler.cancel();
        }
        mApiRequestHandlers.clear();
    }

    /**
     * Each subclass decides this flag; BranchListView, for instance, derives it from how many
     * branches its request returned.
     */
    public abstract boolean isPushBackStack();
    public void onLocationUpdate() {
        // 位置更新通知があった場合の処理をここに書く
    }

    /**
     * Shorthand for a header with no right button.
     */
    protected void setTitle(int flag, Object title, Object leftBtnTitle) {
        setTitle(flag, title, leftBtnTitle, null);
    }

    /**
     * setTitle hides the web navigation bar first, so it is made visible only after that call;
     * swapping the two lines would leave it hidden.
     */
    protected void setMainWebTitle(int flag, Object title, Object leftBtnTitle) {
        setTitle(flag, title, leftBtnTitle, null);

        ((MainActivity)getActivity()).getMainWebNavi().setVisibility(View.VISIBLE);
    }

    /**
     * フラグによってタイトルウィジット等の見え方を制御する。
     *
     * ロゴ欄へのロゴ表示の可否：1:ON, 0:OFF
     * 戻るボタンの表示可否：4:ON, 0：OFF
     *
     * @param flag
     * @param title:        タイトルに表示するテキスト。strings.xml登録済みの場合はintで、純粋なstringsの場合はstringとする
     * @param leftBtnTitle: 戻るボタンに表示するテキスト
     */
    protected void setTitle(int flag, Object title, Object leftBtnTitle, Object rightBtnTitle) {
        ((MainActivity)getActivity()).getMainWebNavi().setVisibility(View.GONE);

        // The whole header update is skipped when the activity has no title frame.
        View mainTitleFrameLayout = ((MainActivity)this.getActivity()).getMainTitleFrameLayout();
        if (mainTitleFrameLayout != null) {
            // Every widget is hidden first so that visibility set by the previous screen does not
            // carry over; only what the arguments ask for is shown again.
            Button leftBtn = mainTitleFrameLayout.findViewById(R.id.main_title_leftBtn);
            leftBtn.setVisibility(View.GONE);

            Button rightBtn = mainTitleFrameLayout.findViewById(R.id.main_title_rightBtn);
            rightBtn.setVisibility(android.view.View.GONE);

            View rightFrame = mainTitleFrameLayout.findViewById(R.id.main_title_rightFrame);
            rightFrame.setVisibility(android.view.View.GONE);

            // Header colors come from the app's Setting; the right frame uses the header text
            // color as its background.
            MMApplication application = getMMApplication();
            int headerTextColor = application.setting.headerTextColor;
            int headerColor = application.setting.headerColor;

            // Any non-null right title turns the button on; it is cast, not converted, so it must
            // be a CharSequence, and no click listener is set here, though the button can be
            // reached through getTitleViewById.
            if ( rightBtnTitle != null ) {
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setTextColor(headerTextColor);
                rightBtn.setBackgroundColor(headerColor);
                rightBtn.setEnabled(true);
                rightBtn.setText((CharSequence)rightBtnTitle);

                rightFrame.setVisibility(View.VISIBLE);
                rightFrame.setBackgroundColor(headerTextColor);
            }

            // The flag is a bit set: the left button shows only when the HEADER_LEFT_BTN bit is
            // present, and otherwise stays hidden with whatever listener it had before.
            if ((flag & Constants.HEADER_LEFT_BTN) != 0) {
                leftBtn.setVisibility(View.VISIBLE);
                leftBtn.setTextColor(headerTextColor);

                if (leftBtnTitle != null) {
                    // The label always gets the "＜ " prefix; null falls back to the default back
                    // label, so leftBtnTitle "戻る" and null produce the same text.
                    leftBtn.setText("＜ " + leftBtnTitle);
                } else {
                    leftBtn.setText("＜ 戻る");
                }

                leftBtn.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d(TAG, "Left Button Clicked");
                        ((MainActivity)getActivity()).doBackScreen();
                    }
                });
            }

            // Exactly one of the title text and the logo image ends up visible.
            TextView tvTitle = mainTitleFrameLayout.findViewById(R.id.main_title_TextView);
            tvTitle.setVisibility(View.GONE);

            ImageView ivTitle = mainTitleFrameLayout.findViewById(R.id.main_title_ImageView);
            ivTitle.setVisibility(View.GONE);

            // With the image bit set, Picasso loads the logo from setting.logoUrl asynchronously
            // and shows a spinner until it arrives; the title argument is ignored.
            if ((flag & Constants.HEADER_TITLE_IMAGE) != 0) {
            	Picasso.with(this.getActivity())
                .load(getMMApplication().setting.logoUrl)
                .placeholder(R.drawable.loading_spinner)
                .into(ivTitle);
                ivTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.VISIBLE);
                // An Integer title is taken as a string resource id; any other value must be a
                // CharSequence.
                if (title instanceof Integer) {
                    tvTitle.setText((Integer) title);
                } else {
                    tvTitle.setText((CharSequence) title);
                }
            }
        }
    }

    /**
     * APIリクエスト成功時のハンドラ作成ヘルパーメソッド
     * JSONObjectの場合
     */
    protected ApiResponseHandler createApiResponseHandler(
            ApiResponseHandler.OnJsonObjectListener listener,
            ApiResponseHandler.OnFailureListener onFailureListener) {
        // The handler also receives the tracking list, and adding it here is what lets onPause
        // cancel it.
        ApiResponseHandler handler = new ApiResponseHandler(listener, onFailureListener, mApiRequestHandlers);
        mApiRequestHandlers.add(handler);
        return handler;
    }

    /**
     * JSONArrayの場合
     */
    protected ApiResponseHandler createApiResponseHandler(
            ApiResponseHandler.OnJsonArrayListener listener,
            ApiResponseHandler.OnFailureListener onFailureListener) {
        // Same registration as the JSONObject variant, for responses that are arrays.
        ApiResponseHandler handler = new ApiResponseHandler(listener, onFailureListener, mApiRequestHandlers);
        mApiRequestHandlers.add(handler);
        return handler;
    }

    protected void hideOpenWith() {
        View mainTitleFrameLayout = ((MainActivity)this.getActivity()).getMainTitleFrameLayout();
    	// Does nothing when the activity has no title frame.
    	if (mainTitleFrameLayout != null) {
            ImageView ivShare = mainTitleFrameLayout.findViewById(R.id.main_title_OpenWithBtn);
            ivShare.setVisibility(View.GONE);
        }
    }

    protected void changeScreen(int screenId) {
        MainActivity mainActivity = ((MainActivity)this.getActivity());
        // Returns silently when the fragment is detached, so a late callback does not hit a null
        // activity.
        if (mainActivity != null) {
            mainActivity.changeScreen(screenId);
        }
    }

    protected void changeScreen(int screenId, Bundle args ) {
        ((MainActivity)this.getActivity()).changeScreen(screenId, args);
    }

    protected Object[] getBundle() {
        Object[] args = null;
        // Returns null when there are no arguments or the key is absent.
        if (getArguments() != null && getArguments().containsKey(key)) {
            args = (Object[])getArguments().getSerializable( key );
        }
        return args;
    }

    protected View getTitleViewById(int id) {
        View mainTitleFrameLayout = ((MainActivity)this.getActivity()).getMainTitleFrameLayout();
        return mainTitleFrameLayout.findViewById(id);
    }

    protected void showAlert(String title, String msg, String ok_btn_txt) {
        // Any exception while building or showing the dialog is printed and swallowed.
        try {
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(ok_btn_txt , null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showAlert(String title, String msg, String ok_btn_txt, DialogInterface.OnClickListener listener) {
        try {
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(ok_btn_txt, listener)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected MMApplication getMMApplication() {
        // Requires the fragment to be attached, since getActivity() is dereferenced directly.
        return (MMApplication)getActivity().getApplication();
    }

    /**
     * TOP画像＆トップニュースボタン画像のロード
     */
    protected void loadTopImages() {
        // TOP画像＆トップニュースボタン画像設定
        {
            // The setting string only decides whether to load, by being non-null and non-empty;
            // the bitmap itself always comes from the fixed private file bg.png.
            String topImage = getMMApplication().designSetting.getTopImage();
            // The old bitmap is recycled and cleared first, so an empty setting or an unreadable
            // file leaves the static null.
            if (mTopImageBitmap != null) {
                mTopImageBitmap.recycle();
                mTopImageBitmap = null;
            }
            if (topImage != null) {
                if (topImage.length() > 0) {
                    String filename = "bg.png";
                    try {
                        // Reads from the app's private file storage; an IOException leaves the
                        // bitmap null, and BitmapFactory returns null for data it cannot decode.
                        FileInputStream is = this.getActivity().getApplicationContext().openFileInput(filename);
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        is.close();
                        mTopImageBitmap = bm;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // トップニュースボタン画像設定
                String newsIcon = getMMApplication().designSetting.getNewsIcon();
                // This block sits inside the topImage null check, so when getTopImage returns null
                // the existing news icon bitmap is left untouched.
                if (mNewsIconBitmap != null) {
                    mNewsIconBitmap.recycle();
                    mNewsIconBitmap = null;
                }
                if (newsIcon != null) {
                    if (newsIcon.length() > 0) {
                        // Same pattern as bg.png: a non-empty setting string selects the fixed
                        // file news_icon.png.
                        String filename = "news_icon.png";
                        try {
                            FileInputStream is = this.getActivity().getApplicationContext().openFileInput(filename);
                            Bitmap bm = BitmapFactory.decodeStream(is);
                            is.close();
                            mNewsIconBitmap = bm;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Applies the setting's button colors to each listed id under view; ids that are not found are
     * skipped, and only Button views also get the text color.
     */
    protected void customizeViewColor(View view, int[] controls) {
        Setting setting = getMMApplication().setting;
       	int backColor = setting.buttonColor;
        int textColor = setting.buttonTextColor;

        for(int id : controls) {
            View targetView = view.findViewById(id);
            if (targetView != null) {
                targetView.setBackgroundColor(backColor);
                if (targetView instanceof Button) {
                    ((Button)targetView).setTextColor(textColor);
                }
            }
        }
    }

    /**
     * The callback is reached only when the network is up and the request succeeds; offline or on
     * failure it is never called.
     */
    public void getNearShopList(final OnNearShopListCallback onNearShopList) {
    	Log.d("DEBUG","getNearShopList");
        // A fresh static list is created before the request, and the response appends to whatever
        // list the field holds when it arrives.
        mNearShopList = new ArrayList<ShopLocation>();
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        // The request identifies the shop, the OS and this device's UUID.
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        Log.d(TAG,"udid="+new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (api._networkStatus) {
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonArrayListener() {
                        @Override
                        public void onJsonArray(JSONArray json) {
                            // A bad element stops the loop, but the callback below still receives
                            // the shops read before it.
                            try {
                                for ( int i = 0; i < json.length(); i++ ) {
                                    JSONObject jsonObject = json.getJSONObject(i);
                                    ShopLocation shop = new ShopLocation(jsonObject);
                                    mNearShopList.add(shop);
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A null callback is allowed; the list is still filled.
                            if (onNearShopList != null) {
                                onNearShopList.onNearShopList( mNearShopList );
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            // 何もしない
                        }
                    }
            );
            // Sent through the shared NetworkAPI instance; the handler was registered above, so
            // onPause cancels it.
            api.get("A34", params, apiResponseHandler);
        }
	}

    /**
     * TextView内のリンクをタップした際、アプリ内のWeb画面で開くようにする
     * @param textView
     */
    protected void extendedTextViewLink(TextView textView) {
        // Link taps in the text view go through this movement method, which reports the tapped Uri
        // to the listener.
        MutableLinkMovementMethod mutableLinkMovementMethod = new MutableLinkMovementMethod();
        mutableLinkMovementMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {
                // The url and the HomeWeb screen id travel in the bundle, and HomeWeb is also
                // passed as the target screen.
                Bundle bundle = new Bundle();
                bundle.putString("url", uri.toString());
                bundle.putInt("screenId", Screen.HomeWeb);
                ((MainActivity) getActivity()).changeScreen(Screen.HomeWeb, bundle);
            }
        });
        textView.setMovementMethod(mutableLinkMovementMethod);
    }

}
