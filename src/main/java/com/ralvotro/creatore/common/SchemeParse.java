/*
 * Turns a scheme URI into a string map that names the screen to open. The part before "?" is split
 * on "/". The segment after the scheme's empty slot, token[2], picks a section, and token[3] and
 * token[4] refine it. Matching cases set a Screen constant, an optional id, and sometimes
 * backTab/backScreen or a built url. When a screen was found, every query parameter is copied in
 * and then screenId and id are added; an unrecognised path leaves the map empty.
 */
package com.ralvotro.creatore.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvotro.creatore.fragments.common.TabFragment;
import com.ralvotro.creatore.network.NetworkAPI;

import java.util.HashMap;
import java.util.Set;

public class SchemeParse {
    // uriの解析
    public static HashMap<String, String> parse(Uri uri, Setting setting, final Context context) {
        HashMap<String, String> map = new HashMap<>();

        String[] token = uri.toString().split("\\?")[0].split("/");
        for (String t : token) { Log.d("DEBUG", "token:" + t); }

        // Screen.None remains when there are fewer than three tokens or no case matches, and the
        // method then returns an empty map.
        int screenId = Screen.None;
        String id = null;
        // Three tokens open a bottom tab directly; only info also records where back navigation
        // returns to.
        if (token.length == 3) {
            switch (token[2]) {
                case "home":
                    screenId = Screen.BottomHome;
                    break;
                case "shop":
                    screenId = Screen.BottomShop;
                    break;
                case "member":
                    screenId = Screen.BottomAccount;
                    break;
                case "info":
                    screenId = Screen.BottomInfo;
                    map.put("backTab", "" + TabFragment.Info);
                    map.put("backScreen", "" + Screen.BottomInfo);
                    break;
            }

        } else if (token.length > 3) {
            switch (token[2]) {
                case "home":
                    screenId = Screen.BottomHome;
                    // Every home sub-screen returns to the home tab; an unknown fourth segment
                    // leaves the screen at BottomHome.
                    map.put("backTab", "" + TabFragment.Home);
                    map.put("backScreen", "" + Screen.BottomHome);
                    switch (token[3]) {
                        case "coupon":
                            screenId = Screen.HomeCoupon;
                            if (token.length > 4) {
                                // The fifth segment is taken as the coupon ID unless it contains
                                // "branch=", in which case the coupon screen opens with no ID.
                                id = token[4];
                                if (id != null && id.indexOf("branch=") != -1) {
                                    id = null;
                                }
                            }
                            break;
                        case "point":
                            screenId = Screen.HomePoint;
                            break;
                        case "stamp":
                            screenId = Screen.HomeStamp;
                            break;
                        case "scratch":
                            screenId = Screen.HomeScratch;
                            break;
                        case "question":
                            screenId = Screen.HomeEquateList;
                            break;
                        case "reserve":
                            screenId = Screen.HomeBooking;
                            break;
                        case "photo":
                            screenId = Screen.HomePhoto;
                            break;
                        case "voice":
                            screenId = Screen.HomeVoice;
                            break;
                        case "menu":
                            screenId = Screen.HomeMenuList;
                            break;
                        case "talk":
                            screenId = Screen.HomeTalk;
                            break;
                        case "shop":
                            screenId = Screen.Web;
                            // Opens a web page with branch and seq taken from the query plus
                            // setting.code; Uri.getQueryParameter returns null for an absent key,
                            // which is concatenated as the text "null".
                            map.put("url", NetworkAPI.getWebUrl("web01") + "?bid=" + uri.getQueryParameter("branch") + "&seq=" + uri.getQueryParameter("seq") + "&c=" + setting.code);
                            break;
                        case "ranking":
                            screenId = Screen.HomeRanking;
                            break;
                        case "event":
                            screenId = Screen.HomeEvent;
                            break;
                        case "money":
                            screenId = Screen.HomeMoney;
                            break;
                        case "news":
                            screenId = Screen.HomeNews;
                            // With a fifth segment, the news screen is replaced by a web page for
                            // that push ID, built from the shop and OS constants, this device's
                            // UUID and the branch query value.
                            if (token.length > 4) {
                                String pushId = token[4];
                                screenId = Screen.Web;
                                map.put("url", NetworkAPI.getAppWebUrl("pushInfo") + "?s=" + Constants.DEF_SHOPID + "&os=" + Constants.DEF_OS + "&id=" + new DeviceUuidFactory(context).getDeviceUuid() + "&" + "PushId" + "=" + pushId + "&bid=" + uri.getQueryParameter("branch"));
                            }
                            break;
                    }
                    break;
                case "shop":
                    screenId = Screen.BottomShop;
                    // A shop segment followed by another segment opens that shop's info page, with
                    // the segment as its ID.
                    if (token.length > 3) {
                        screenId = Screen.ShopInfo;
                        map.put("backTab", "" + TabFragment.Shop);
                        map.put("backScreen", "" + Screen.BottomShop);
                        id = token[3];
                    }
                    break;
                case "info":
                    screenId = Screen.BottomInfo;
                    map.put("backTab", "" + TabFragment.Info);
                    map.put("backScreen", "" + Screen.BottomInfo);
                    if (token.length > 3) {
                        switch (token[3]) {
                            case "bcatch":
                                screenId = Screen.InfoBeaconList;
                                break;
                            case "regulation":
                                screenId = Screen.InfoRegulation;
                                break;
                            case "contact":
                                screenId = Screen.InfoContact;
                                break;
                            case "transfer":
                                screenId = Screen.InfoTransferTop;
                                // A fifth segment of "create" or "input" selects a transfer
                                // sub-screen; anything else keeps the transfer top screen.
                                if (token.length > 4) {
                                    switch (token[4]) {
                                        case "create":
                                            screenId = Screen.InfoTransferGet;
                                            break;
                                        case "input":
                                            screenId = Screen.InfoTransferInput;
                                            break;
                                    }
                                }
                                break;
                            case "privacy":
                                screenId = Screen.InfoPrivacyPolicy;
                                break;
                        }
                    }
                    break;
                case "beacon":
                    screenId = Screen.Beacon;
                    id = token[3];
                    break;
            }
        }

        if (screenId != Screen.None) {
            // Query values are copied before screenId and id, so a query parameter with either of
            // those names is overwritten.
            Set<String> paramNames = uri.getQueryParameterNames();
            if (paramNames != null) {
                for (String p : paramNames) {
                    String value = uri.getQueryParameter(p);
                    map.put(p, value);
                }
            }

            map.put("screenId", "" + screenId);
            // id may be null here; HashMap accepts it, so readers get null from get("id").
            map.put("id", id);
        }

        return map;
    }
}
