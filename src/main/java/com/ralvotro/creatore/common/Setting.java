/*
 * Fetches app settings from the server and hands them to callers through listeners. checkSetting
 * calls API "A35" for four counters and flags. loadSetting calls "A19", copies the response into a
 * new Setting and a DesignSetting, stores three colors in the "CustomColor" preferences and sets
 * the beacon interval in BeaconHistoryDAO. Requests go out only while NetworkAPI reports the
 * network as up. Parsing errors are caught and logged, and the listener still receives whatever
 * was filled before the error.
 */
package com.ralvotro.creatore.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvotro.creatore.beacon.BeaconHistoryDAO;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

// 環境設定
public class Setting {
    private static String TAG = "Setting";

    // コード
    public String code;
    // バーコードタイプ
    public int barcodeFlag;
    // 店舗リスト件数
    public int shopListCount;
    // 利用規程・プライバシーポリシーのタイトル
    public String informationTitle;
    // 利用規程・プライバシーポリシー
    public int informationRead;
    // チャット未読数
    public int talkUnreadCount;
    // ポップアップクーポンID
    public int popupCouponId;
    // 会員登録区分
    public int registFlag;
    // 店舗（支店）利用フラグ
    public int branchFlag;
    // 口コミを投稿するボタンに関する設定
    public int reviewflag;
    // ビーコンの送信間隔（分単位）
    public int beaconInterval;
    // 画像表示制限フラグ
    public int imageReadFlag;
    // 会員情報編集フラグ
    public boolean memberEdited;
    // お気に入りタイトル
    public String favoriteShopTitle;
    // ホームロゴ画像
    public String logoUrl;

    // ヘッダー背景色
    public int headerColor;
    // ヘッダー文字色
    public int headerTextColor;
    //　ボタン背景色
    public int buttonColor;
    // ボタン文字色
    public int buttonTextColor;
    // 本文の文字色
    public int textColor;
    // アイコン画像の強調表示の色
    public int iconColor;
    // トップ画面のWebViewの有無フラグ
    public int topWebViewFlag;
    // トップ画面のWebViewアドレス
    public String topWebViewURL;

    // 付近のショップに地図を見せるか
    public int nearShopMap;

    // 店舗一覧の表示形式
    public int shopListDisplayMethod;

    // 表示単位フラグ
    public String unitFlag;

    // 表示単位名
    public String unitName;

    // アップデートフラグ
    public int updateFlag;

    // ストアURL
    public String storeUrl;

    // ブラウザボタンの設定
    public int browserButtonFlag;

    // 設定情報の有無チェック
    private boolean isLoaded = false;

    /**
     * Receives the A35 values; any value that could not be read arrives as 0.
     */
    public static interface SettingCheckListener {
        public void onSettingChecked(
                int topUpdateFlag, int popupCouponId, int informationRead, int talkUnreadCount);
    }

    /**
     * Sends the shop ID, OS and device UUID as s, os and id.
     */
    public static void checkSetting(final Context context, final SettingCheckListener listener) {
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(context).getDeviceUuid());
        Log.d(TAG, "checkSetting params=" + params.toString());
        final NetworkAPI api = NetworkAPI.sharedInstance(context);
        // When the status flag is false, nothing is sent and the listener is never called.
        if (api._networkStatus) {
            api.get("A35", params, new ApiResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    int topUpdateFlag = 0;
                    int popupCouponId = 0;
                    int informationRead = 0;
                    int talkUnreadCount = 0;

                    try {
                        Log.d(TAG, "A35 onApiRequestSuccess json=" + json.toString());

                        // Read in this order; if one getInt throws, that value and the later ones
                        // stay 0 while earlier ones keep what was read.
                        topUpdateFlag = json.getInt("TopUpdateFlag");
                        popupCouponId = json.getInt("PopupCouponId");
                        informationRead = json.getInt("InformationRead");
                        talkUnreadCount = json.getInt("TalkUnreadCount");

                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onSettingChecked(topUpdateFlag, popupCouponId, informationRead, talkUnreadCount);
                    }
                }

                // Failures are ignored, so the listener is not told about them.
                @Override
                public void onFailure() {
                }
            });
        }
    }

    /**
     * Receives both objects even when parsing stopped partway, so some fields may be left at their
     * defaults.
     */
    public static interface SettingLoadedListener {
        public void onSettingLoaded(Setting setting, DesignSetting designSetting);
    }

    public static void loadSetting(final Context context, final SettingLoadedListener listener) {
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(context).getDeviceUuid());
        // The same identifying parameters as checkSetting, plus the app version as ver.
        params.put("ver", Constants.VERSION);

        Log.d(TAG, "loadSetting params=" + params.toString());
        final NetworkAPI api = NetworkAPI.sharedInstance(context);
        if (api._networkStatus) {
            api.get("A19", params, new ApiResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    // Created before parsing so the listener receives an object even if the first
                    // read throws.
                    Setting setting = new Setting();
                    DesignSetting designSetting = new DesignSetting();

                    try {
                        Log.d(TAG, "A19 onApiRequestSuccess json=" + json.toString());

                        setting.code = json.getString("Code");
                        setting.barcodeFlag = json.getInt("BarcodeFlag");
                        setting.shopListCount = json.getInt("ShopListCount");
                        setting.informationTitle = json.getString("InformationTitle");
                        setting.informationRead = json.getInt("InformationRead");
                        setting.talkUnreadCount = json.getInt("TalkUnreadCount");
                        // PopupCouponId falls back to 0, BranchFlag keeps the int default 0, and
                        // FavoriteShopTitle gets a fixed Japanese title; every other key is
                        // required, and a missing one throws and skips all later steps.
                        if (json.has("PopupCouponId")) {
                            setting.popupCouponId = json.getInt("PopupCouponId");
                        } else {
                            setting.popupCouponId = 0;
                        }
                        setting.registFlag = json.getInt("RegistFlag");
                        if (json.has("BranchFlag")) {
                            setting.branchFlag = json.getInt("BranchFlag");
                        }
                        setting.reviewflag = json.getInt("ReviewFlag");
                        setting.beaconInterval = json.getInt("BeaconInterval");
                        // Converts minutes to milliseconds in long arithmetic, e.g. 5 gives 5 × 60
                        // × 1000 = 300000.
                        BeaconHistoryDAO.mInterval = setting.beaconInterval * 60L * 1000L;

                        setting.imageReadFlag = json.getInt("ImageReadFlag");
                        // Reset to false on every load.
                        setting.memberEdited = false;

                        if (json.has("FavoriteShopTitle")) {
                            setting.favoriteShopTitle = json.getString("FavoriteShopTitle");
                        } else {
                            setting.favoriteShopTitle = "お気に入り";
                        }

                        setting.logoUrl = json.getString("LogoImage");
                        setting.headerColor = parseHex(json.getString("HeaderColor"));
                        setting.headerTextColor = parseHex(json.getString("HeaderTextColor"));
                        setting.buttonColor = parseHex(json.getString("ButtonColor"));
                        setting.buttonTextColor = parseHex(json.getString("ButtonTextColor"));
                        setting.textColor = parseHex(json.getString("TextColor"));
                        setting.iconColor = parseHex(json.getString("IconColor"));
                        setting.topWebViewFlag = json.getInt("TopWebViewFlag");
                        setting.topWebViewURL = json.getString("TopWebViewURL");

                        setting.nearShopMap = json.getInt("NearShopMap");
                        setting.shopListDisplayMethod = json.getInt("ShopListDisplayMethod");
                        // UnitFlag arrives as an int and is kept as its decimal string, e.g. 2
                        // becomes "2".
                        setting.unitFlag = "" + json.getInt("UnitFlag");
                        setting.unitName = json.getString("UnitName");
                        setting.updateFlag = json.getInt("UpdateFlag");
                        setting.storeUrl = json.getString("StoreURL");
                        setting.browserButtonFlag = json.getInt("BrowserButtonFlag");

                        // Only the header, button and text colors are persisted; this step and
                        // designSetting.setup run only when every earlier read succeeded.
                        SharedPreferences pref = context.getSharedPreferences("CustomColor", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putInt("HeaderColorKey", setting.headerColor);
                        edit.putInt("ButtonColorKey", setting.buttonColor);
                        edit.putInt("TextColorKey", setting.textColor);
                        edit.apply();

                        designSetting.setup(json);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onSettingLoaded(setting, designSetting);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    // 文字列の色を数値化
    private static int parseHex(String colorString) {
        // Starts as opaque black, which is also the result when parsing fails.
        int color = 0xFF000000;

        try {
            // Drops the first character, expected to be "#": "#336699" gives 0x336699, and adding
            // 0xFF000000 yields opaque 0xFF336699. A null or empty string, non-hex text, or a
            // value above an int's range throws and leaves black.
            String colorStr = colorString.substring(1);
            color += Integer.parseInt(colorStr, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }
}
