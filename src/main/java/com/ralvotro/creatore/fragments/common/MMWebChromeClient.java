/*
 * Decides WebView page requests for device resources, granting everything asked for only to the
 * origin of Constants.BASE_URL_ROOT and denying other origins.
 */
package com.ralvotro.creatore.fragments.common;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.ralvotro.creatore.common.Constants;

public class MMWebChromeClient extends WebChromeClient {
    private final static String TAG = MMWebChromeClient.class.getSimpleName();

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Below API 23 the request is neither granted nor denied here.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "onPermissionRequest");
            // Only pages of the app's own server get what they ask for
            Uri server = Uri.parse(Constants.BASE_URL_ROOT);
            // Scheme and authority must both match, and authority includes any port, so another
            // port or http instead of https is denied.
            if (server.getScheme().equals(request.getOrigin().getScheme()) && server.getAuthority().equals(request.getOrigin().getAuthority())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    }
}
