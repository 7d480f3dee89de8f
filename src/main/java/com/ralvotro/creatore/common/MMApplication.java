/*
 * Application subclass that, on start, initialises ActiveAndroid, derives a device UUID and
 * installs a GrowthPush receive handler. It also holds app-wide state in public fields. When a
 * push notification with an ID extra is opened, the handler copies its ID, BranchID and Page
 * extras into pushId, pushBranchID and pushPage and sets calledByPush. When a push arrives while
 * the app is in the foreground, default handling is skipped; only a Page equal to SVID_TALK
 * triggers the registered TalkReceive listener.
 */
package com.ralvotro.creatore.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MMApplication extends MultiDexApplication {
	private static final String TAG = MMApplication.class.getSimpleName();
	public boolean memberRegistration = false;

	/**
	 * Set in onCreate; null before it runs.
	 */
	public String uuid;

	/** 店舗一覧画面のデータ **/
	public JSONObject shopHPList = null;
	public int shopHPListSelectedIndex = -1;

	//プッシュから起動されたかのフラグ
	public boolean calledByPush = false;

	public boolean returnFromPush = false;

	//pushIdの値。なければ空文字
	public String pushId = "";

	public String pushBranchID = "";

	//pushPageの値。なければ-1。
	public int pushPage = -1;

	public Setting setting = new Setting();

	public DesignSetting designSetting = new DesignSetting();

	@Override
	public void onCreate() {
		super.onCreate();

		// ActiveAndroidのロード
		ActiveAndroid.initialize(this);

		// 重複しないuuid取得
		uuid = new DeviceUuidFactory(this).getDeviceUuid().toString();
		mTalkReceive = null;
		memberRegistration = false;

		// The callback handles taps on notifications, and the overriding subclass handles
		// arrivals. Both expect the intent to carry extras.
		GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
			// 通知がタッチされたときに呼ばれる
			@Override
			public void onOpen(Context context, Intent intent) {
				Log.d(TAG, "onOpen by Growth push");

				GrowthPush.getInstance().trackEvent("Launch via push notification");

				String id = intent.getExtras().getString("ID");
				// Without an ID extra, only the default open handling runs and the push fields
				// keep their earlier values.
				if (id == null) {
					super.onOpen(context, intent);
				}
				else {
					Log.d(TAG, "open from push, id=" + id);
					pushId = id;

					pushBranchID = intent.getExtras().getString("BranchID");
					if (pushBranchID != null) {
						Log.d(TAG, "open from push, pushBranchID=" + pushBranchID);
					} else {
						pushBranchID = "";
					}

					// Page becomes an int, e.g. "11" gives 11. An absent or non-numeric value such
					// as "abc" gives -1.
					String page = intent.getExtras().getString("Page");
					if (page != null) {
						Log.d(TAG, "open from push, pushPage=" + page);
						try {
							pushPage = Integer.parseInt(page);
						}
						catch (NumberFormatException e) {
							pushPage = -1;
						}
					}
					else {
						pushPage = -1;
					}

					calledByPush = true;
					super.onOpen(context, intent);
				}
			}
		}) {

			//通知が届いたときに呼ばれる。起動中なら掲示板の再読み込みのみ行う。
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive Growth push for checking");
				// Outside the foreground, the notification gets default handling. In the
				// foreground, that handling is skipped and only a talk reload can occur, when a
				// listener is set and Page equals SVID_TALK.
				if (isRunning(context) == false) {
					Log.d(TAG, "onReceive Growth push checked");
					super.onReceive(context, intent);
				}
				else {
					String page = intent.getExtras().getString("Page");
					Log.d(TAG, "onReceive Growth push Page:" + page);

					if (mTalkReceive != null && page != null && page.equals(Constants.SVID_TALK)) {
						Log.d(TAG, "onReceive Growth push talk reload");
						mTalkReceive.onTalkReceive();
					}
				}
			}
		});
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		ActiveAndroid.dispose();
	}

	public boolean beaconReceived;
	public boolean isBeaconViewing; //ビーコンの画面を見ているかどうかのフラグ
	public boolean mLocationGranted;

	/**
	 * On API 20 and above, collects the packages of all foreground processes; below that, takes
	 * the top activity's package from the most recent task. Returns true when this app's package
	 * is among them.
	 */
	private boolean isRunning(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		String[] packageNames = {""};

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
			//API 20以上の場合
			Set<String> runningPackageNames = new HashSet<String>();
			List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					runningPackageNames.addAll(Arrays.asList(processInfo.pkgList));
				}
			}
			packageNames = runningPackageNames.toArray(new String[runningPackageNames.size()]);
		}else {
			//API 20未満の場合
			ActivityManager.RunningTaskInfo taskInfo = activityManager.getRunningTasks(1).get(0); // アクティビティ
			packageNames[0] = taskInfo.topActivity.getPackageName();
		}

		// 自アプリがフォアグラウンドで稼働しているか確認
		if(packageNames != null && 0 < packageNames.length){
			for(String packageName : packageNames){
				Log.d(TAG, "context.getPackageName()=" + context.getPackageName() + " ||||| packageName=" + packageName);
				if(context.getPackageName().equals(packageName)){
					return true;
				}
			}
		}
		return false;
	}

	private TalkReceive mTalkReceive;
	/**
	 * Holds a single listener: a new call replaces it, and null stops talk reloads because
	 * onReceive checks for null.
	 */
	public void setTalkReceive(TalkReceive talkReceive) {
		mTalkReceive = talkReceive;
	}
}
