/*
 * Holds app-wide constant strings and numbers: server URLs, key names such as TABID (which
 * BackStack reads from a Bundle), preference names, screen and SVID codes, and header flags. The
 * three base URLs derive from one root. That root comes from the creatore.server system property,
 * with a built-in default when the property is absent. The APP_*_PAGE screen URLs, except the
 * official page, are built on BASE_URL_APP. Every member is a static final value, so there is no
 * mutable shared state.
 */
package com.ralvotro.creatore.common;

public class Constants {
	// バージョン
	public static final String VERSION = "1.0.0";
	/**
	 * The property is read once, when the class initialises, so changing it later has no effect.
	 * The root must end with a slash because the URLs below append segments directly: a root of X/
	 * gives X/app/ here.
	 */
	public static final String BASE_URL_ROOT = System.getProperty("creatore.server", "https://www.service-host.example/");
	/**
	 * APP_BK_PAGE and the other AppXxx.php URLs below are built on this prefix.
	 */
	public static final String BASE_URL_APP = BASE_URL_ROOT + "app/";
	public static final String BASE_URL_CUSTOMER = BASE_URL_ROOT + "customer/";
	/**
	 * Nests one level under the customer URL: root plus customer/sv/.
	 */
	public static final String BASE_URL_WEB = BASE_URL_ROOT + "customer/sv/";

	// OS種類
	public static final String DEF_OS = "Android";
	// 会員証機能のアクセスユニット
	public static final String APP_ACCESS_UNIT = "1";
	// 会員証機能の呼出「点」ユニット
	public static final String POINT = "1";
	// 会員証機能の呼出「スタンプ」ユニット
	public static final String STAMP = "2";
	// 会員証機能の呼出単位
	public static final String MEMBER_CARD_UNIT = POINT;
	// 店舗ID
	public static final String DEF_SHOPID = "51600";
	// ストアURL(Androidの場合)
	public static final String DEF_STORE_URL = "https://play.google.com/store";
	// 緯度
	public static final String LAT_INIT = "0.0";
	// 経度
	public static final String LONG_INIT = "0.0";

	/**
	 * Defaults to the LAT_INIT and LONG_INIT strings, both "0.0".
	 */
	public static final String Latitude = LAT_INIT;

	public static final String Longitude = LONG_INIT;

	public static final boolean AutoBrightness = false;

	public static final String MENUINFO = "menuInfo";

	/**
	 * SCRATCHINFO and SCRATCH hold the same text, so both refer to the same entry wherever they
	 * are used as keys.
	 */
	public static final String SCRATCHINFO = "scratch";

	public static final String SCRATCH = "scratch";

	public static final String SHOPINFO = "shopInfo";

	/**
	 * Each PREF_* value is a plain string literal. The *_KEY constants sit beside the name they
	 * are grouped with.
	 */
	public static final String PREF_INSTALLED_NAME = "InstalledName";

	public static final String PREF_INSTALLED_KEY = "InstalledKey";

	public static final String PREF_SCRATCH_LIST = "ScratchList";

	public static final String PREF_SCRATCH_LIST_KEY = "ScratchListKey";

	public static final String PREF_MEMBER_CARD = "MemberCard";

	public static final String PREF_MEMBER_CARD_KEY = "MemberCardKey";

	public static final String PREF_WEBLIST = "WebList";

	public static final String PREF_WEBLIST_KEY = "WebListKey";

	public static final String PREF_CUSTOM_COLOR = "CustomColor";

	public static final String PREF_BUTTON_COLOR_KEY = "ButtonColorKey";

	public static final String PREF_TEXT_COLOR_KEY = "TextColorKey";

	public static final String PREF_HEADER_COLOR_KEY = "HeaderColorKey";

	public static final String PREF_HOME_IMAGE_KEY = "HomeImageKey";

	public static final String PREF_HOME_IMAGE_NAME = "HomeImageName";

	public static final int SCRATCH_TEXT_SIZE = 64;



	// PUSH通知対象画面
	public static final String PUSH = "Push";
	// 店舗画面
	public static final String SINGLESHOP = "SingleShop";
	// 予約画面
	public static final String SV_VIEW = "SV_VIEW";
	// SVID 店舗情報
	public static final String SVID_SHOP = "2";
	// SVID 予約
	public static final String SVID_YOYAKU = "4";
	// SVID VarientCoupon
	public static final String SVID_VARIENTCOUPON = "8";
	// SVID Scratch
	public static final String SVID_SCRATCH = "7";
	// SVID Osirase
	public static final String SVID_OSHIRASE = "5";
	// SVID Photo
	public static final String SVID_PHOTO = "6";
	// SVID Talk
	public static final String SVID_TALK = "11";
	// SVID Enquete
	public static final String SVID_ENQUETE = "3";
	// SVID Point
	public static final String SVID_POINT = "9";
	// SVID Voice
	public static final String SVID_VOICE = "10";
	// SVID Menu
	public static final String SVID_MENU = "12";
	// SVID Event
	public static final String SVID_EVENT = "13";
	// 公式ページのURL
	public static final String APP_OFFICIAL_PAGE = "http://www.official-site.example/";
	// 公式ページのタイトル
	public static final String APP_OFFICIAL_PAGE_TITLE = "";
	// 予約メニュー画面のURL
	public static final String APP_BK_PAGE = BASE_URL_APP + "AppReservationMenu.php";
	// ランキング画面のURL
	public static final String APP_RANKING_PAGE = BASE_URL_APP + "AppRanking.php";
	// 掲示板画面のURL
	public static final String APP_TALK_PAGE = BASE_URL_APP + "AppTalk.php";
	// ボイス一覧画面のURL
	public static final String APP_VOICE_PAGE = BASE_URL_APP + "AppVoiceList.php";
	// イベント画面のURL
	public static final String APP_EVENT_PAGE = BASE_URL_APP + "AppEvent.php";
	// 残高・利用履歴画面のURL
	public static final String APP_MONEY_PAGE = BASE_URL_APP + "AppOriginalMoney.php";
	// メッセージ
	public static final String MESSAGE = "message";
	// タイトル
	public static final String TITLE = "mTitle";
	// URL
	public static final String URL = "url";

	// ヘッダー要素: タイトル画像, タイトルテキスト, 左ボタン画像
	public static final int HEADER_TITLE_IMAGE = 1;
	/**
	 * Header flags are distinct powers of two, so each occupies its own bit of an int:
	 * HEADER_TITLE_IMAGE | HEADER_LEFT_BTN = 1 | 4 = 5.
	 */
	public static final int HEADER_TITLE = 2;
	public static final int HEADER_LEFT_BTN = 4;
	// ボタンの枠線カラー
	public static final int ButtonBorderColor = 0xFFC0C0C0;
	// 画像保存用フォルダ名
	public static final String IMAGE_SAVE_DIR = "/MyPhoto/";
	// カテゴリメニュー画面で選択されたカテゴリID
	public static final String CATEGORYID = "CategoryID";
	
	public static final String SHOPNAME = "shopName";
	
	public static final String SHOPADDRESS = "shopAddress";
	
	public static final String PUBID = "pubid";
	
	public static final String SHOP_LATITUDE = "shopLatitude";

	public static final String SHOP_LONGITUDE = "shopLongitude";

    public static final String BEACONID = "beaconID";

    public static final String BRANCHID = "branchId";

    /**
     * The SVID_* values above are distinct numeric strings. MMApplication compares a push
     * notification's Page extra with SVID_TALK, "11", to decide whether to reload the talk screen.
     */
    public static final String SVID = "SVID";
    
	/** タブ位置を送る **/
	public static final String TABID = "tabId";

	/** 画面IDを送る **/
	public static final String SCREENID = "screenId";
	public static final String ISBACK = "isback";

	public static final String TP = "tp";
	// 写真カテゴリ
    public static final String PHOTOSTART = "photoStart";
	public static final String PHOTOCATEGORY = "photoCategory";
    
	/** ビーコン **/
	public static final String BG_SCAN_SERVICE = "com.ralvotro.mailmembers.BgScanService";

	public static final String SCHEME = "jp.ajg.creatore://";

}
