/*
 * Tracks a time and a text for each branch ID in two parallel maps that put and remove keep in
 * step. The pair is persisted as Gson JSON under "ScratchListKey" in the "ScratchList"
 * SharedPreferences file. saveToPreference copies entries into a fresh instance before
 * serializing; loadFromPreference rebuilds an instance, or returns an empty list when nothing is
 * stored.
 */
package com.ralvotro.creatore.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Set;

public class ScratchTimeList {
    /**
     * Both maps share keys; containsKey checks only this one, which is enough while entries go in
     * through put.
     */
    private HashMap<String, Long> mTimeMap;
    private HashMap<String, String> mTextMap;

    public ScratchTimeList() {
        mTimeMap = new HashMap<>();
        mTextMap = new HashMap<>();
    }

    public void put(String branchID, Long time, String text) {
        mTimeMap.put(branchID, time);
        mTextMap.put(branchID, text);
    }

    // キーの時間を取得する
    // キーが存在しない場合は0を返す
    public long getTime(String branchID) {
        // A key stored with a null time makes the unboxing below throw NullPointerException.
        long result = 0;
        if (mTimeMap.containsKey(branchID)) {
            result = mTimeMap.get(branchID);
        }
        return result;
    }

    // キーのテキストを取得する
    // キーが存在しない場合は空文字を返す
    public String getText(String branchID) {
        String result = "";
        if (mTextMap.containsKey(branchID)) {
            result = mTextMap.get(branchID);
        }
        return result;
    }

    // キーが存在するか調べる
    public boolean containsKey(String branchID) {
        return mTimeMap.containsKey(branchID);
    }

    // キーを指定して削除する
    public void remove(String branchId) {
        // Removing an absent key does nothing.
        if (containsKey(branchId)) {
            mTimeMap.remove(branchId);
            mTextMap.remove(branchId);
        }
    }

    // 保存（SharedPreference）
    public static void saveToPreference(final Context context, ScratchTimeList scratchList) {
        // Entries with a null key are skipped; each remaining key's time is unboxed to long, so a
        // missing or null time throws here.
        ScratchTimeList temp = new ScratchTimeList();
        Set<String> set = scratchList.mTextMap.keySet();
        for (String key : set) {
            if (key != null) {
                long time = scratchList.mTimeMap.get(key);
                String text = scratchList.mTextMap.get(key);
                temp.put(key, time, text);
            }
        }
        Gson gson = new Gson();
        // Gson writes the two private map fields by name, and loadFromPreference relies on those
        // same names.
        String scratchListStr = gson.toJson(temp);

        SharedPreferences pref = context.getSharedPreferences("ScratchList", Context.MODE_PRIVATE);
        pref.edit().putString("ScratchListKey", scratchListStr).apply();
    }

    // 読み込み（SharedPreference）
    public static ScratchTimeList loadFromPreference(final Context context) {
        ScratchTimeList scratchList;
        SharedPreferences pref = context.getSharedPreferences("ScratchList", Context.MODE_PRIVATE);
        String scratchListStr = pref.getString("ScratchListKey", null);
        if (scratchListStr != null) {
            Gson gson = new Gson();
            scratchList = gson.fromJson(scratchListStr, ScratchTimeList.class);
        } else {
            scratchList = new ScratchTimeList();
        }
        return scratchList;
    }
}
