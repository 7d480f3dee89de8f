/*
 * Hosts every app screen as a fragment in one container, between a title bar with a web navigation
 * bar and a bottom tab bar, with a side drawer menu. All navigation goes through changeScreen. It
 * fills in the screen, branch and tab ids, builds the fragment with createScreen, pushes the
 * outgoing screen's arguments onto mBackStack and replaces the container; doBackScreen pops those
 * arguments to rebuild earlier screens. Settings live on the shared MMApplication and are
 * refreshed by checkSetting. Location fixes and QR results go to the current fragment, and beacon
 * broadcasts received while visible switch to the beacon list.
 */
package com.ralvotro.creatore;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvotro.creatore.beacon.BeaconData;
import com.ralvotro.creatore.beacon.BeaconHistory;
import com.ralvotro.creatore.beacon.BeaconHistoryDAO;
import com.ralvotro.creatore.beacon.BgScanService;
import com.ralvotro.creatore.common.BackStack;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.MMApplication;
import com.ralvotro.creatore.common.MenuInfo;
import com.ralvotro.creatore.common.SchemeParams;
import com.ralvotro.creatore.common.SchemeParse;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Setting;
import com.ralvotro.creatore.common.Utils;
import com.ralvotro.creatore.fragments.AccountView;
import com.ralvotro.creatore.fragments.BeaconListView;
import com.ralvotro.creatore.fragments.ContactView;
import com.ralvotro.creatore.fragments.CouponView;
import com.ralvotro.creatore.fragments.EnqueteListView;
import com.ralvotro.creatore.fragments.ExchangeListView;
import com.ralvotro.creatore.fragments.ExchangeShopListView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.InfoView;
import com.ralvotro.creatore.fragments.MMWebView;
import com.ralvotro.creatore.fragments.MemberEditWebView;
import com.ralvotro.creatore.fragments.MemberRegistWebView;
import com.ralvotro.creatore.fragments.MenuListView;
import com.ralvotro.creatore.fragments.NewsView;
import com.ralvotro.creatore.fragments.PhotoListView;
import com.ralvotro.creatore.fragments.PointView;
import com.ralvotro.creatore.fragments.PrivacyPolicyView;
import com.ralvotro.creatore.fragments.PushListView;
import com.ralvotro.creatore.fragments.RegulationView;
import com.ralvotro.creatore.fragments.ScratchHistoryListView;
import com.ralvotro.creatore.fragments.ScratchHistoryUseView;
import com.ralvotro.creatore.fragments.ScratchView;
import com.ralvotro.creatore.fragments.ShopHPListView;
import com.ralvotro.creatore.fragments.ShopInfoView;
import com.ralvotro.creatore.fragments.ShopListView;
import com.ralvotro.creatore.fragments.ShopMapView;
import com.ralvotro.creatore.fragments.StampView;
import com.ralvotro.creatore.fragments.TalkView;
import com.ralvotro.creatore.fragments.TransferCodeGetView;
import com.ralvotro.creatore.fragments.TransferCodeInputView;
import com.ralvotro.creatore.fragments.TransferCodeView;
import com.ralvotro.creatore.fragments.UpdateHomeImages;
import com.ralvotro.creatore.fragments.WebHomeView;
import com.ralvotro.creatore.fragments.WebListView;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.fragments.common.BranchListView;
import com.ralvotro.creatore.fragments.common.TabFragment;
import com.ralvotro.creatore.network.NetworkAPI;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.abidarma.android.ble.beacon.BeaconRegion;

/**
 * The app's one screen host: title bar, web navigation bar, screen container, bottom tabs and side
 * menu. Screens are fragments chosen by screen id; each tab keeps its own back stack.
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request codes that route the activity and permission results handled below.
	 */
	private static final int REQUEST_QR_SCAN = 10010;
	public static final int REQUEST_SAVE_IMAGE = 10020;
	private static final int REQUEST_LOCATION = 10030;

	/**
	 * Set in onCreate from the device's Bluetooth LE feature, and static so isBeaconSupport needs
	 * no instance. It gates beacon monitoring, the service binding and the receiver.
	 */
	private static boolean sBeaconSupport = false;

	/**
	 * Saved arguments of earlier screens. changeScreen pushes, doBackScreen pops by the current
	 * tab id, and getTabId clears and seeds a tab when a link names its back target.
	 */
	private final BackStack mBackStack = new BackStack();
	/**
	 * Tab of the shown screen, copied from the TABID argument in changeScreen. It stays None until
	 * the first screen and for the registration and image download screens.
	 */
	private int mCurrentTabId = TabFragment.None;
	/**
	 * The fragment last handed to the fragment manager; callbacks check its type or isAdded before
	 * calling into it.
	 */
	private BaseFragment mCurrentFragment;
	private TabFragment mTabFragment;

	private View mMainTitleFrameLayout;
	private View mMainWebNavi;
	private ImageView mWebBack;
	private ImageView mWebNext;
	private View mProgress;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	/**
	 * Kept as strings and left at the initial constants until the first location fix;
	 * isInitialLatLong tells the two states apart.
	 */
	private String mLatitude = Constants.LAT_INIT;
	private String mLongitude = Constants.LONG_INIT;
	private LocationManager mLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state keeps the framework from restoring old
		// fragments, so the tab bar and first screen below are always built anew.
		super.onCreate(null);
		sBeaconSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		setContentView(R.layout.activity_main);

		mMainTitleFrameLayout = findViewById(R.id.main_title_frame);
		mMainWebNavi = findViewById(R.id.main_web_navi);
		mWebBack = findViewById(R.id.web_back);
		mWebNext = findViewById(R.id.web_next);
		mProgress = findViewById(R.id.main_progress);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.drawer_list);

		// Webナビゲーションバー: 表示中のWebHomeViewへ渡す
		View.OnClickListener webNaviListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a web home screen has a page history, so clicks made while any other screen
				// is shown are dropped. Any view other than back and next, which is the browser
				// button, goes to onOpenBrowser.
				if (!(mCurrentFragment instanceof WebHomeView)) {
					return;
				}
				WebHomeView webHome = (WebHomeView) mCurrentFragment;
				if (v.getId() == R.id.web_back) {
					webHome.onWebBack();
				} else if (v.getId() == R.id.web_next) {
					webHome.onWebNext();
				} else {
					webHome.onOpenBrowser();
				}
			}
		};
		mWebBack.setOnClickListener(webNaviListener);
		mWebNext.setOnClickListener(webNaviListener);
		findViewById(R.id.web_browser).setOnClickListener(webNaviListener);

		// The views must be found first because these helpers write to them; the drawer starts
		// locked closed until a screen enables it.
		setHeaderColor(getMMApplication().setting.headerColor);
		showWebBrowserButton();
		setDrawerMenuEnabled(false);

		mTabFragment = new TabFragment();
		// commitNow attaches the tab bar at once instead of queueing it, before showFirstScreen
		// fills the main container.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_tab, mTabFragment).commitNow();

		startLocationUpdates();
		startBeaconMonitoring();
		showFirstScreen();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding and receiver registration are paired with onStop under the same condition, so
		// each bind and register has its matching release.
		if (isBeaconSupport()) {
			bindService(new Intent(this, BgScanService.class), mBgScanConnection, Context.BIND_AUTO_CREATE);
			registerReceiver(mBeaconReceiver, new IntentFilter(Constants.BG_SCAN_SERVICE));
		}
	}

	@Override
	protected void onStop() {
		if (isBeaconSupport()) {
			unregisterReceiver(mBeaconReceiver);
			unbindService(mBgScanConnection);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Null when location permission was never held, because startLocationUpdates returns
		// before creating the manager.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		super.onDestroy();
	}

	/**
	 * 起動時の最初の画面: 会員登録、ホーム画像の初回取得、リンクまたはプッシュからの画面
	 */
	private void showFirstScreen() {
		// Member registration comes before everything else, including a link or a push.
		MMApplication app = getMMApplication();
		if (app.memberRegistration) {
			changeScreen(Screen.MemberRegistration);
			return;
		}
		SchemeParams schemeParams = new SchemeParams(this);
		boolean homeImageLoaded = getSharedPreferences(Constants.PREF_HOME_IMAGE_NAME, MODE_PRIVATE)
				.getBoolean(Constants.PREF_HOME_IMAGE_KEY, false);
		// The image download screen is shown only on a plain launch, when home images were never
		// stored or the setting's imageReadFlag is 0; a link or a push skips it.
		if (!schemeParams.isFromScheme() && !app.calledByPush
				&& (!homeImageLoaded || app.setting.imageReadFlag == 0)) {
			changeScreen(Screen.UpdateHomeImages);
			return;
		}
		// Home goes in first so the link or push screen opened next sits above it, and back can
		// return to home when home asks to be pushed.
		changeScreen(Screen.BottomHome);

		if (schemeParams.isFromScheme()) {
			Bundle args = new Bundle();
			// Link parameters become string arguments, plus the link's id under "id", which
			// screens such as the beacon page read.
			for (String key : schemeParams.getParams().keySet()) {
				args.putString(key, schemeParams.getParam(key));
			}
			args.putString("id", schemeParams.getId());
			schemeParams.clear();
			changeScreen(schemeParams.getScreenId(), args);
		} else if (app.calledByPush) {
			// Cleared before use so a push is handled only once.
			app.calledByPush = false;
			showPushPage(app);
		}
	}

	/**
	 * プッシュ通知から起動: Pageのサービス画面、Pageが無ければプッシュ一覧の上に詳細ページ
	 */
	private void showPushPage(MMApplication app) {
		// A push Page that maps to a service screen opens that screen for the push's branch,
		// marked with the PUSH flag.
		int screenId = getServiceScreenId(app.pushPage);
		if (screenId != Screen.None) {
			Bundle args = new Bundle();
			args.putString(Constants.BRANCHID, app.pushBranchID);
			args.putBoolean(Constants.PUSH, true);
			changeScreen(screenId, args);
			return;
		}
		app.returnFromPush = true;
		// Otherwise the push list is shown first, so the detail page opened after it has the list
		// beneath it to go back to.
		Bundle listArgs = new Bundle();
		listArgs.putString(Constants.BRANCHID, app.pushBranchID);
		changeScreen(Screen.InfoPushList, listArgs);

		Bundle args = new Bundle();
		// The detail URL carries shop id, OS, device uuid, branch id and push id as query
		// parameters, and the title is left empty.
		args.putString(Constants.URL, NetworkAPI.getAppWebUrl("pushInfo") + "?s=" + Constants.DEF_SHOPID
				+ "&os=" + Constants.DEF_OS + "&id=" + app.uuid + "&bid=" + app.pushBranchID
				+ "&PushId=" + app.pushId);
		args.putString(Constants.TITLE, "");
		changeScreen(Screen.Web, args);
	}

	/**
	 * These overloads all forward with isBack false, so the outgoing screen may be pushed.
	 */
	public void changeScreen(int id) {
		changeScreen(id, new Bundle(), false);
	}

	public void changeScreen(int id, Bundle args) {
		changeScreen(id, args, false);
	}

	/**
	 * Takes the screen id from the bundle's own SCREENID, as stored by an earlier changeScreen.
	 */
	public void changeScreen(Bundle args) {
		changeScreen(args.getInt(Constants.SCREENID), args, false);
	}

	/**
	 * Shows screen id with args as its arguments. Unless isBack, the outgoing screen's arguments
	 * go onto its tab's back stack when it asks for that (isPushBackStack).
	 */
	public void changeScreen(int id, Bundle args, boolean isBack) {
		// Each key is filled in only when absent, so values a caller or a popped back-stack entry
		// already carries, including its tab, are kept.
		if (args == null) {
			args = new Bundle();
		}
		if (!args.containsKey(Constants.SCREENID)) {
			args.putInt(Constants.SCREENID, id);
		}
		// リンクの"branch"は各画面が読む"branchId"として渡す
		if (args.containsKey("branch") && !args.containsKey(Constants.BRANCHID)) {
			args.putString(Constants.BRANCHID, args.getString("branch"));
		}
		if (!args.containsKey(Constants.TABID)) {
			// getTabId can clear and seed the back stack, and it runs while mCurrentFragment is
			// still the outgoing screen, which its root check relies on.
			args.putInt(Constants.TABID, getTabId(id, args));
		}

		// createScreen may add URL and TITLE to args, so it must run before setArguments.
		BaseFragment fragment = createScreen(id, args);
		// An unknown id or a missing beacon record leaves the current screen and the back stack
		// untouched.
		if (fragment == null) {
			Log.d(TAG, "changeScreen: no screen for " + id);
			return;
		}
		// When going back, the screen being left is dropped instead of pushed; pushing it would
		// make back bounce between two screens.
		if (!isBack && mCurrentFragment != null && mCurrentFragment.isPushBackStack()) {
			mBackStack.push(mCurrentFragment.getArguments());
		}
		fragment.setArguments(args);
		mCurrentFragment = fragment;
		mCurrentTabId = args.getInt(Constants.TABID);
		// commitAllowingStateLoss lets location, broadcast and setting callbacks change the screen
		// even after the activity state has been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment)
				.commitAllowingStateLoss();
	}

	/**
	 * Tab of a new screen: the roots 100..103 their own tab, a link's backTab (with that tab's
	 * root put under it), none for registration and image download, else the current tab.
	 */
	private int getTabId(int id, Bundle args) {
		// Root screens map by offset: BottomHome gives tab 0, the next id gives tab 1, and so on.
		// doBackScreen inverts this with BottomHome plus the tab.
		if (id >= Screen.BottomHome && id <= Screen.BottomInfo) {
			return id - Screen.BottomHome;
		}
		if (id == Screen.MemberRegistration || id == Screen.UpdateHomeImages) {
			return TabFragment.None;
		}
		// Example: a link with backTab "1" and backScreen "101" clears tab 1's stack, pushes
		// {SCREENID 101, TABID 1} and returns 1, so back leads to screen 101. Both values are
		// parsed as integers, and a non-numeric value throws NumberFormatException.
		if (args.containsKey("backTab") && args.containsKey("backScreen")) {
			int tabId = Integer.parseInt(args.getString("backTab"));
			Bundle root = new Bundle();
			root.putInt(Constants.SCREENID, Integer.parseInt(args.getString("backScreen")));
			root.putInt(Constants.TABID, tabId);
			mBackStack.clear(tabId);
			// 表示中の画面がそのルートなら、それ自身が戻り先として積まれる
			if (mCurrentFragment == null || mCurrentFragment.getArguments().getInt(Constants.SCREENID) != root.getInt(Constants.SCREENID)) {
				mBackStack.push(root);
			}
			return tabId;
		}
		// Any other screen stays in the tab it was opened from.
		return mCurrentTabId;
	}

	/**
	 * Maps a screen id to a new fragment. Several ids share one fragment class and differ only in
	 * their arguments, and any id not listed gives null.
	 */
	private BaseFragment createScreen(int id, Bundle args) {
		Setting setting = getMMApplication().setting;
		switch (id) {
			case Screen.BottomHome:
				// The home root is a web page or a native view depending on the setting's
				// topWebViewFlag.
				return setting.topWebViewFlag == 1 ? new WebHomeView() : new HomeView();
			case Screen.BottomAccount:
				return new AccountView();
			case Screen.BottomShop:
				return new ShopListView();
			case Screen.BottomInfo:
				return new InfoView();
			case Screen.HomeCoupon:
				return new CouponView();
			case Screen.HomePoint:
				return new PointView();
			case Screen.HomeStamp:
				return new StampView();
			case Screen.HomeShopList:
				return new ShopHPListView();
			case Screen.HomeEquateList:
				return new EnqueteListView();
			case Screen.HomeScratch:
				return new ScratchView();
			case Screen.HomePhoto:
				return new PhotoListView();
			case Screen.HomeMenuList:
				return new MenuListView();
			case Screen.HomeWebList:
				return new WebListView();
			case Screen.HomeNews:
				return new NewsView();
			case Screen.HomeMap:
			case Screen.ShopMap:
				return new ShopMapView();
			case Screen.HomeWeb:
			case Screen.Web:
			case Screen.InfoAboutApp:
			case Screen.InfoFree:
				return new MMWebView();
			case Screen.HomeBooking:
				return appPage(Constants.APP_BK_PAGE, args, new MMWebView());
			case Screen.HomeVoice:
				return appPage(Constants.APP_VOICE_PAGE, args, new MMWebView());
			case Screen.HomeRanking:
				return appPage(Constants.APP_RANKING_PAGE, args, new MMWebView());
			case Screen.HomeMoney:
				return appPage(Constants.APP_MONEY_PAGE, args, new MMWebView());
			case Screen.HomeEvent:
				return appPage(Constants.APP_EVENT_PAGE, args, new MMWebView());
			case Screen.HomeTalk:
				return appPage(Constants.APP_TALK_PAGE, args, new TalkView());
			case Screen.MenuInfo:
				// The menu entry passed as a serializable supplies the page URL and title.
				MenuInfo menuInfo = (MenuInfo) args.getSerializable(Constants.MENUINFO);
				args.putString(Constants.URL, menuInfo.menuPage);
				args.putString(Constants.TITLE, menuInfo.menuName);
				return new MMWebView();
			case Screen.Beacon:
				return beaconPage(args);
			case Screen.InfoPushList:
				return new PushListView();
			case Screen.InfoBeaconList:
				return new BeaconListView();
			case Screen.InfoRegulation:
				return new RegulationView();
			case Screen.InfoContact:
				return new ContactView();
			case Screen.InfoTransferTop:
				return new TransferCodeView();
			case Screen.InfoTransferGet:
				return new TransferCodeGetView();
			case Screen.InfoTransferInput:
				return new TransferCodeInputView();
			case Screen.InfoPrivacyPolicy:
				return new PrivacyPolicyView();
			case Screen.AccountMemberEdit:
				return new MemberEditWebView();
			case Screen.AccountExchangeList:
				return new ExchangeListView();
			case Screen.AccountExchangeShop:
				return new ExchangeShopListView();
			case Screen.ShopInfo:
				return new ShopInfoView();
			case Screen.BranchList:
				return new BranchListView();
			case Screen.ScratchHistoryList:
				return new ScratchHistoryListView();
			case Screen.ScratchHistoryUse:
				return new ScratchHistoryUseView();
			case Screen.MemberRegistration:
				return new MemberRegistWebView();
			case Screen.UpdateHomeImages:
				return new UpdateHomeImages();
		}
		return null;
	}

	/**
	 * アプリ内ページ: 会員コードと店舗IDを付けたURL
	 */
	private BaseFragment appPage(String page, Bundle args, MMWebView fragment) {
		// A URL already in the arguments, for example from a link, is kept. Otherwise the member
		// code and branch are appended, with branch "0" when none was given, giving
		// page?c=<code>&bid=0.
		if (!args.containsKey(Constants.URL)) {
			args.putString(Constants.URL, page + "?c=" + getMMApplication().setting.code
					+ "&bid=" + args.getString(Constants.BRANCHID, "0"));
		}
		return fragment;
	}

	/**
	 * ビーコン受信履歴"id"のメッセージページ。既読にする。
	 */
	private BaseFragment beaconPage(Bundle args) {
		// With no history row for the id this returns null, which changeScreen treats as no
		// screen.
		BeaconHistory info = BeaconHistoryDAO.findById(args.getString("id"));
		if (info == null) {
			return null;
		}
		// The entry is marked read and saved before the page opens, whether or not the page then
		// loads.
		info.readFlag = 1;
		info.save();
		// seq is the receive time formatted as yyyyMMddHHmmss, sent next to the beacon's ser, maj
		// and min values.
		args.putString(Constants.URL, NetworkAPI.getAppWebUrl("BW01") + "?s=" + Constants.DEF_SHOPID
				+ "&os=" + Constants.DEF_OS + "&id=" + getMMApplication().uuid + "&ser=" + info.ser
				+ "&maj=" + info.maj + "&min=" + info.min
				+ "&seq=" + Utils.DateToStr(info.receive_at, "yyyyMMddHHmmss"));
		args.putString(Constants.TITLE, info.title);
		return new MMWebView();
	}

	/**
	 * Title button and back key: the previous screen of the current tab, else the tab's root; at
	 * a root the app closes. Nothing happens during member registration.
	 */
	public void doBackScreen() {
		if (getMMApplication().memberRegistration) {
			return;
		}
		// A pop restores the saved arguments, including their tab, and isBack true keeps the
		// screen being left off the stack.
		if (mBackStack.size(mCurrentTabId) > 0) {
			Bundle args = mBackStack.pop(mCurrentTabId);
			changeScreen(args.getInt(Constants.SCREENID), args, true);
			return;
		}
		int screenId = mCurrentFragment == null ? Screen.None : mCurrentFragment.getArguments().getInt(Constants.SCREENID);
		// With an empty stack, a root screen or a screen with no tab ends the activity, and any
		// other screen falls back to its tab's root.
		if ((screenId >= Screen.BottomHome && screenId <= Screen.BottomInfo) || mCurrentTabId == TabFragment.None) {
			finish();
		} else {
			changeScreen(Screen.BottomHome + mCurrentTabId, new Bundle(), true);
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the back key first and is only closed.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
			return;
		}
		doBackScreen();
	}

	public void selectBottomTab(int viewId) {
		// Ignored while the tab fragment has no view yet.
		if (mTabFragment.getView() != null) {
			mTabFragment.select(viewId);
		}
	}

	public BackStack getBackStack() {
		return mBackStack;
	}

	public int getCurrentTabID() {
		return mCurrentTabId;
	}

	public View getMainTitleFrameLayout() {
		return mMainTitleFrameLayout;
	}

	public View getMainWebNavi() {
		return mMainWebNavi;
	}

	public ImageView getWebBack() {
		return mWebBack;
	}

	public ImageView getWebNext() {
		return mWebNext;
	}

	public void showProgressBar(boolean show) {
		mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setHeaderColor(int color) {
		mMainTitleFrameLayout.setBackgroundColor(color);
		mMainWebNavi.setBackgroundColor(color);
	}

	public MMApplication getMMApplication() {
		return (MMApplication) getApplication();
	}

	public static boolean isBeaconSupport() {
		return sBeaconSupport;
	}

	// ================================================================ メニュー

	/**
	 * ホームのメニューボタン(home.xmlのonClick)。タグはメニューの番号。
	 */
	public void onHomeMenuClick(View v) {
		// The view's tag must be an Integer menu index; an index with no description yields null
		// and the click is ignored.
		DesignSetting.MenuDescription menu = getMMApplication().designSetting.getMainMenuDescription((Integer) v.getTag());
		if (menu != null) {
			openMenu(menu);
		}
	}

	public void setDrawerMenuVisible(int visibility) {
		mDrawerList.setVisibility(visibility);
	}

	public void setDrawerMenuEnabled(boolean enabled) {
		// Disabled means locked closed, so the drawer cannot be swiped open.
		mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * サイドメニューの内容を設定から作り直す
	 */
	public void setupSideMenuContents() {
		// The list is copied once and shared by the adapter and the click listener, so a clicked
		// position names the item its row shows.
		final ArrayList<DesignSetting.MenuDescription> items = new ArrayList<DesignSetting.MenuDescription>();
		Iterator<DesignSetting.MenuDescription> it = getMMApplication().designSetting.getSideMenuIterator();
		while (it.hasNext()) {
			items.add(it.next());
		}
		mDrawerList.setAdapter(new ArrayAdapter<DesignSetting.MenuDescription>(this, R.layout.drawer_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused when possible, and an icon is loaded only for a non-empty image
				// URL.
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
				DesignSetting.MenuDescription item = getItem(position);
				((TextView) view.findViewById(R.id.drawer_title)).setText(item.getTitle());
				ImageView icon = view.findViewById(R.id.drawer_icon);
				if (item.getImage() != null && item.getImage().length() > 0) {
					Picasso.with(MainActivity.this).load(item.getImage()).into(icon);
				}
				return view;
			}
		});
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				openMenu(items.get(position));
			}
		});
	}

	/**
	 * メニュー項目を開く: リンク一覧、URL、またはサービス画面(店舗の枝ありなら店舗選択から)
	 */
	private void openMenu(DesignSetting.MenuDescription menu) {
		// Checked in order: a web link list, then a URL, then a service screen. The list is stored
		// as JSON with commit() so it is written before the web list screen opens.
		if (menu.getWebInfoList() != null) {
			SharedPreferences pref = getSharedPreferences(Constants.PREF_WEBLIST, MODE_PRIVATE);
			pref.edit().putString(Constants.PREF_WEBLIST_KEY, new Gson().toJson(menu.getWebInfoList())).commit();
			changeScreen(Screen.HomeWebList);
			return;
		}
		if (menu.getUrl() != null && menu.getUrl().length() > 0) {
			openUrl(menu.getUrl(), menu.getTitle());
			return;
		}
		int screenId = getServiceScreenId(menu.getType());
		if (screenId == Screen.None) {
			return;
		}
		Bundle args = new Bundle();
		// With branches on, most services open the branch chooser with the target kept in SV_VIEW.
		// Points and stamps skip the chooser and, like every service when branches are off, use
		// branch "0".
		if (getMMApplication().setting.branchFlag != 0 && screenId != Screen.HomePoint && screenId != Screen.HomeStamp) {
			args.putInt(Constants.SV_VIEW, screenId);
			changeScreen(Screen.BranchList, args);
		} else {
			args.putString(Constants.BRANCHID, "0");
			changeScreen(screenId, args);
		}
	}

	private void openUrl(String url, String title) {
		// App links are parsed into a screen id and string arguments, and links without a screen
		// id are ignored.
		if (url.startsWith(Constants.SCHEME)) {
			HashMap<String, String> params = SchemeParse.parse(Uri.parse(url), getMMApplication().setting, getApplicationContext());
			if (!params.containsKey(Constants.SCREENID)) {
				return;
			}
			Bundle args = new Bundle();
			for (String key : params.keySet()) {
				// SCREENID is left out of the string arguments so changeScreen stores it as an
				// int, which the getInt calls later read.
				if (!key.equals(Constants.SCREENID)) {
					args.putString(key, params.get(key));
				}
			}
			changeScreen(Integer.parseInt(params.get(Constants.SCREENID)), args);
		} else if (url.startsWith("http")) {
			Bundle args = new Bundle();
			args.putString(Constants.URL, url);
			args.putString(Constants.TITLE, title);
			changeScreen(Screen.HomeWeb, args);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * サービスID(メニュー種別、プッシュのPage)から画面ID
	 */
	private int getServiceScreenId(int serviceId) {
		// Service ids 2 to 13 map to screens, and 9 chooses points or stamps from the setting's
		// unitFlag. Every other id gives None, which callers treat as no service screen.
		switch (serviceId) {
			case 2: return Screen.HomeShopList;
			case 3: return Screen.HomeEquateList;
			case 4: return Screen.HomeBooking;
			case 5: return Screen.InfoPushList;
			case 6: return Screen.HomePhoto;
			case 7: return Screen.HomeScratch;
			case 8: return Screen.HomeCoupon;
			case 9: return getMMApplication().setting.unitFlag.equals(Constants.POINT) ? Screen.HomePoint : Screen.HomeStamp;
			case 10: return Screen.HomeVoice;
			case 11: return Screen.HomeTalk;
			case 12: return Screen.HomeMenuList;
			case 13: return Screen.HomeEvent;
		}
		return Screen.None;
	}

	// ================================================================ 設定

	/**
	 * A35で設定の更新を確認し、必要ならA19で読み直してから表示中のホームへ知らせる
	 */
	public void checkSetting() {
		Setting.checkSetting(this, new Setting.SettingCheckListener() {
			@Override
			public void onSettingChecked(int topUpdateFlag, int popupCouponId, int informationRead, int talkUnreadCount) {
				// The three counters are always copied into the current setting. A non-zero
				// topUpdateFlag also reloads the whole setting and design and replaces both on the
				// application before notifying.
				final MMApplication app = getMMApplication();
				app.setting.popupCouponId = popupCouponId;
				app.setting.informationRead = informationRead;
				app.setting.talkUnreadCount = talkUnreadCount;
				if (topUpdateFlag == 0) {
					notifySettingLoaded();
					return;
				}
				Setting.loadSetting(MainActivity.this, new Setting.SettingLoadedListener() {
					@Override
					public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
						app.setting = setting;
						app.designSetting = designSetting;
						notifySettingLoaded();
					}
				});
			}
		});
	}

	private void notifySettingLoaded() {
		// The browser button follows the setting even when no screen is shown. Only the two home
		// screens are told, and only while attached.
		showWebBrowserButton();
		if (mCurrentFragment == null || !mCurrentFragment.isAdded()) {
			return;
		}
		if (mCurrentFragment instanceof HomeView) {
			((HomeView) mCurrentFragment).onSettingLoaded();
		} else if (mCurrentFragment instanceof WebHomeView) {
			((WebHomeView) mCurrentFragment).onSettingLoaded();
		}
	}

	/**
	 * Webナビゲーションバーのブラウザボタン: BrowserButtonFlag 1:ON, 0:OFF
	 */
	private void showWebBrowserButton() {
		// Any non-zero flag shows the button.
		findViewById(R.id.web_browser).setVisibility(getMMApplication().setting.browserButtonFlag != 0 ? View.VISIBLE : View.GONE);
	}

	public void updateHomeImages() {
		changeScreen(Screen.UpdateHomeImages);
	}

	// ================================================================ QRコード

	/**
	 * QRコード読み取りアプリを起動する。結果はonActivityResultで表示中の画面へ。
	 */
	public void startQRCodeScanActivity() {
		// Uses an external scanner's intent action; if no app handles it, starting fails and a
		// toast asks the user to install a reader.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, REQUEST_QR_SCAN);
		} catch (Exception e) {
			Toast.makeText(this, "QRコードリーダーをインストールしてください", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful QR scan with data is handled. The code goes to the point or stamp
		// screen if one is shown and is dropped otherwise.
		if (requestCode != REQUEST_QR_SCAN || resultCode != RESULT_OK || data == null) {
			return;
		}
		String code = data.getStringExtra("SCAN_RESULT");
		if (mCurrentFragment instanceof PointView) {
			((PointView) mCurrentFragment).sendCode("code", code, "qr");
		} else if (mCurrentFragment instanceof StampView) {
			((StampView) mCurrentFragment).sendCode("code", code, "qr");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as when the request is cancelled, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// Image saving resumes only if the talk screen is still current. A location grant calls
		// startLocationUpdates again, which now passes the permission check.
		if (requestCode == REQUEST_SAVE_IMAGE && granted && mCurrentFragment instanceof TalkView) {
			((TalkView) mCurrentFragment).saveImage();
		} else if (requestCode == REQUEST_LOCATION && granted) {
			startLocationUpdates();
		}
	}

	// ================================================================ 位置情報

	public String getLatitude() {
		return mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public boolean isInitialLatLong() {
		// True until the first fix replaces the two values.
		return mLatitude.equals(Constants.LAT_INIT) && mLongitude.equals(Constants.LONG_INIT);
	}

	private void startLocationUpdates() {
		// Without permission this only asks for it and returns; onRequestPermissionsResult calls
		// back here after a grant.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
			return;
		}
		// Recorded on the shared application once permission is held.
		getMMApplication().mLocationGranted = true;
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Every enabled provider is registered with the same listener, for updates at most every
		// 60000 ms and 10 m.
		for (String provider : mLocationManager.getProviders(true)) {
			mLocationManager.requestLocationUpdates(provider, 60000, 10, mLocationListener);
		}
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Each fix overwrites both values, and the current fragment is told only while it is
			// attached.
			mLatitude = String.valueOf(location.getLatitude());
			mLongitude = String.valueOf(location.getLongitude());
			if (mCurrentFragment != null && mCurrentFragment.isAdded()) {
				mCurrentFragment.onLocationUpdate();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	// ================================================================ ビーコン

	/**
	 * 登録済みビーコンの領域ごとに、入ったときに知らせる監視をBgScanServiceで始める
	 */
	private void startBeaconMonitoring() {
		if (!isBeaconSupport()) {
			return;
		}
		// Sends one start command per stored region, each asking the service to act when the
		// region is entered.
		for (BeaconRegion region : BeaconData.getRegions()) {
			Intent intent = new Intent(this, BgScanService.class);
			intent.putExtra(BgScanService.KEY_CMD, BgScanService.CMD_START_MONITOR);
			intent.putExtra(BgScanService.KEY_INVOKE_ON, BgScanService.EVENT_ON_ENTER);
			BgScanService.putIntentExtra(intent, region);
			startService(intent);
		}
	}

	/**
	 * The connection only logs; binding in onStart with BIND_AUTO_CREATE keeps the service running
	 * while the activity is visible.
	 */
	private final ServiceConnection mBgScanConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "BgScanService connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * 前面にいる間のビーコン受信: ビーコン一覧を表示
	 */
	private final BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's contents are ignored; any broadcast received between onStart and
			// onStop switches to the beacon list.
			changeScreen(Screen.InfoBeaconList);
		}
	};
}
