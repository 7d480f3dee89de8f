package com.ralvotro.creatore.fragments.common;

import android.os.Build;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class MMWebChromeClient extends WebChromeClient {
    private final static String TAG = MMWebChromeClient.class.getSimpleName();

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "onPermissionRequest");
            request.grant(request.getResources());
        }
    }
}
