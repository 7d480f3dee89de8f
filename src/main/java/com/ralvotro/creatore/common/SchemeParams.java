/*
 * Keeps the launch parameters taken from a scheme URI across restarts by storing them in the
 * "SchemeParams" SharedPreferences file as a boolean flag plus a Gson JSON copy of Data. The
 * constructor loads both. The setters and setParam change only the in-memory Data, and nothing
 * reaches storage until apply() runs, which also sets the flag. clear() resets the flag and blanks
 * the stored JSON, and all getters read the in-memory copy.
 */
package com.ralvotro.creatore.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

// 起動パラメータ
public class SchemeParams {
    /**
     * Preference file and key names; the constructor, apply and clear must use the same three for
     * the stored state to round-trip.
     */
    private final String PrefName = "SchemeParams";
    private final String KeyFromScheme = "FromScheme";
    private final String KeyParams = "Params";

    private Context mContext;

    private boolean mFromScheme;

    /**
     * Gson writes and reads these fields by their names, so renaming one means previously stored
     * JSON no longer fills it.
     */
    public static class Data {
        private int mScreenId;
        private String mId;
        private String mUrl;
        /**
         * Starts empty so a freshly created Data never hands a null map to the param methods.
         */
        private HashMap<String, String> mParams = new HashMap<>();

        public int getScreenId() {
            return mScreenId;
        }

        public void setScreenId(final int screenId) {
            this.mScreenId = screenId;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public HashMap<String, String> getParams() {
            return mParams;
        }

        public void setParams(HashMap<String, String> params) {
            mParams = params;
        }
    }
    private Data mData;

    public SchemeParams(Context context) {
        mContext = context;
        Gson gson = new Gson();
        SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        mFromScheme = pref.getBoolean(KeyFromScheme, false);
        String params = pref.getString(KeyParams, null);
        // With no stored value, as on first launch, the result is an empty Data: screen ID 0, and
        // null ID and URL.
        if (params == null) {
            mData = new Data();
        } else {
            mData = gson.fromJson(params, Data.class);
            // Gson returns null for the empty string that clear() stores, so this fallback keeps
            // mData non-null.
            if (mData == null) {
                mData = new Data();
            }
        }
    }

    public void setScreenId(final int screenId) {
        mData.setScreenId(screenId);
    }

    public void setId(String id) {
        mData.setId(id);
    }

    public void apply() {
        // The flag is set before writing so the stored and in-memory flags agree; edit.apply()
        // writes asynchronously.
        mFromScheme = true;

        Gson gson = new Gson();
        SharedPreferences pref = mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KeyFromScheme, mFromScheme);
        edit.putString(KeyParams, gson.toJson(mData));
        edit.apply();
    }

    public void clear() {
        // Only the stored JSON and the flag are reset; this instance keeps its mData values until
        // a new SchemeParams loads the blanked store.
        mFromScheme = false;
        SharedPreferences pref = mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KeyFromScheme, mFromScheme);
        edit.putString(KeyParams, "");
        edit.apply();
    }

    public boolean isFromScheme() {
        return mFromScheme;
    }

    public int getScreenId() {
        return mData.getScreenId();
    }

    public String getId() {
        return mData.getId();
    }

    public boolean containsParam(String key) {
        return mData.getParams().containsKey(key);
    }

    public void setParam(String key, String value) {
        mData.getParams().put(key, value);
    }

    /**
     * Returns null both for an absent key and for a key mapped to null; containsParam tells the
     * two apart.
     */
    public String getParam(String key) {
        String value = null;
        HashMap<String, String> params = mData.getParams();
        if (params.containsKey(key)) {
            value = params.get(key);
        }
        return value;
    }

    /**
     * The live map is returned, so edits through it change mData and are saved by the next
     * apply().
     */
    public HashMap<String, String> getParams() {
        return mData.getParams();
    }
}
