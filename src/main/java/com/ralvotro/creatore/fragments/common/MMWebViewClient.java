/*
 * Intercepts link navigations in the app's WebViews and returns true in every case, so each URL is
 * handled by this code. Play Store web links become market: links. market: links and unrecognised
 * schemes go to external apps, with a toast when none can handle them, and intent: URIs start only
 * if some activity resolves them. http and https load in the same WebView with a Referer header,
 * and the app's own scheme becomes a screen switch on MainActivity. The progress dialog passed in
 * is dismissed when the first page finishes.
 */
package com.ralvotro.creatore.fragments.common;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.SchemeParse;
import com.ralvotro.creatore.common.Screen;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class MMWebViewClient extends WebViewClient {

    private ProgressDialog mProgressDialog;

    /**
     * Last http or https URL this client loaded, sent as the Referer of the next one; null until
     * then, so the first navigation carries no Referer.
     */
    private String prevUrl;
    private MainActivity mMainActivity;

    public MMWebViewClient(ProgressDialog progressDialog, MainActivity mainActivity) {
        mProgressDialog = progressDialog;
        mMainActivity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
        final String googlePlayUrl = "https://play.google.com/store/apps/details?id=";
        if (url.startsWith(googlePlayUrl)) {
            final String id = url.substring(googlePlayUrl.length());
            if (id.length() > 0) {
                final Uri marketUri = Uri.parse("market://details?id="+id);
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                startExternal(marketIntent);
            }
            return true;
        } else if (url.startsWith("market:")) {
            final Uri marketUri = Uri.parse(url);
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startExternal(marketIntent);
            return true;
        } else if (url.startsWith("intent:")) {
            final Intent i;
            try {
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // 解析できないときは何もしない
                return true;
            }
            // Adding BROWSABLE and clearing component and selector limit the intent to activities
            // that accept browsable implicit intents, rather than a component named inside the
            // URI.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);

            // 対応するアプリが無いときはインストールを促す
            final PackageManager packageManager = mMainActivity.getPackageManager();
            // Resolved first, so a missing app shows the install toast instead of throwing
            // ActivityNotFoundException.
            ResolveInfo info = packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
            	Toast.makeText(mMainActivity,"アプリをインストールしてください",Toast.LENGTH_SHORT).show();
                return true;
            }
            mMainActivity.startActivity(i);
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            if ( prevUrl != null ) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", prevUrl);
                // Loaded here instead of returning false so that the Referer header can be
                // attached.
                v.loadUrl(url, extraHeaders);
            } else {
                v.loadUrl(url);
            }
            prevUrl = url;
            return true;
        }
        else if (url.startsWith(Constants.SCHEME)) {
            int screenID = Screen.None;
            final Bundle bundle = new Bundle();
            final Uri urlUri = Uri.parse(url);
            // SchemeParse turns the URI into key/value pairs: "screenId" is parsed as an int and
            // becomes the target, and every other pair goes into the bundle as a string, so
            // screenId "12" with branchId "3" gives changeScreen(12, bundle holding branchId "3").
            final HashMap<String,String> resultMap = SchemeParse.parse(urlUri, mMainActivity.getMMApplication().setting, mMainActivity.getApplicationContext());
            for (String key:resultMap.keySet()) {
                String value = resultMap.get(key);
                switch (key) {
                    case "screenId":
                        screenID = Integer.parseInt(value);
                        break;
                    default:
                        bundle.putString(key, value);
                        break;
                }
            }
            // Without a screenId the URL falls through to the external-app attempt below.
            if (screenID != Screen.None) {
                mMainActivity.changeScreen(screenID, bundle);
                return true;
            }
        }

        // その他のスキームの場合、外部アプリで開こうとする
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startExternal(intent);
        return true;
    }

    // 対応するアプリが無いときはインストールを促す
    private void startExternal(Intent intent) {
        try {
            mMainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mMainActivity,"アプリをインストールしてください",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Cleared so that later pages in the same WebView do not touch the dialog again.
            mProgressDialog = null;
        }
    }
}
