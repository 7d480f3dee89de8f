/*
 * Immutable title and URL pair read from a JSON object's ListTitle and ListUrl keys; a missing key
 * makes the constructor throw JSONException.
 */
package com.ralvotro.creatore.common;

import org.json.JSONException;
import org.json.JSONObject;

public class WebInfo {

    private static final String TAG = WebInfo.class.getSimpleName();

    private String mTitle;
    private String mUrl;

    public WebInfo(JSONObject obj) throws JSONException {
        mTitle = obj.getString("ListTitle");
        mUrl = obj.getString("ListUrl");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
