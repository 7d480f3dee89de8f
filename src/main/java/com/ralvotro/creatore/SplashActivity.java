/*
 * Runs at launch: shows a stored start image, then loads the setting asynchronously. When the
 * setting arrives, it and the design go onto the shared application, member registration is
 * decided from registFlag, and any launch link is saved for MainActivity. A non-zero updateFlag
 * first asks whether to update; otherwise, or when the user declines, MainActivity starts and the
 * splash finishes.
 */
package com.ralvotro.creatore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.MMApplication;
import com.ralvotro.creatore.common.SchemeParams;
import com.ralvotro.creatore.common.SchemeParse;
import com.ralvotro.creatore.common.Setting;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 起動画面: 設定(A19)を読み込み、起動リンクを保存してからMainActivityへ
 */
public class SplashActivity extends Activity {
	private static final String TAG = SplashActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// 保存済みの起動画像
		try {
			// A missing file throws an IOException, which is caught, and the layout's own image
			// stays.
			FileInputStream is = openFileInput(DesignSetting.StartImageFileName);
			((ImageView) findViewById(R.id.splash_image)).setImageBitmap(BitmapFactory.decodeStream(is));
			is.close();
		} catch (IOException e) {
			Log.d(TAG, "no start image");
		}

		Setting.loadSetting(this, new Setting.SettingLoadedListener() {
			@Override
			public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
				MMApplication app = (MMApplication) getApplication();
				app.setting = setting;
				app.designSetting = designSetting;
				// MainActivity reads this flag to open member registration before any other
				// screen.
				app.memberRegistration = setting.registFlag != 0;
				// Saved before MainActivity starts, because MainActivity reads the saved link
				// while it builds its first screen.
				saveSchemeParams(setting);

				if (setting.updateFlag != 0) {
					showUpdateDialog(setting.storeUrl);
				} else {
					startMain();
				}
			}
		});
	}

	/**
	 * 起動インテントのリンク(jp.ajg.creatore://...)をMainActivityのために保存する
	 */
	private void saveSchemeParams(Setting setting) {
		Uri uri = getIntent().getData();
		if (uri == null) {
			return;
		}
		HashMap<String, String> map = SchemeParse.parse(uri, setting, getApplicationContext());
		// A link that the parser gives no screenId is not saved.
		if (!map.containsKey("screenId")) {
			return;
		}
		SchemeParams schemeParams = new SchemeParams(this);
		// screenId and id go into their own fields and every other key goes in as a parameter;
		// apply() runs once, after all values are set.
		schemeParams.setScreenId(Integer.parseInt(map.get("screenId")));
		schemeParams.setId(map.get("id"));
		for (String key : map.keySet()) {
			if (!key.equals("screenId") && !key.equals("id")) {
				schemeParams.setParam(key, map.get(key));
			}
		}
		schemeParams.apply();
	}

	/**
	 * Not cancelable, so one of the two buttons must be chosen. Updating opens the store URL and
	 * finishes without starting MainActivity.
	 */
	private void showUpdateDialog(final String storeUrl) {
		new AlertDialog.Builder(this)
				.setMessage("新しいバージョンがあります。アップデートしますか？")
				.setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
						finish();
					}
				})
				.setNegativeButton("あとで", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startMain();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing keeps the splash off the back stack, so back from MainActivity does not return
		// here.
		finish();
	}
}
