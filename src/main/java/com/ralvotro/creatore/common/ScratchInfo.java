/*
 * Holds one scratch-lottery state read from a JSON object by init(), which must run before the
 * getters mean anything; until then the ints are 0 and the strings null. The three flag getters
 * turn int fields into booleans and treat only the value 1 as true, while mScratchCondition is
 * exposed as a raw int because it has more than two modes.
 */
package com.ralvotro.creatore.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchInfo {
    private int mDoScratch;       // 0:抽選を行わない, 1:抽選を行う
    private int mScratchID;       // スクラッチID
    private int mScratchCondition;// 1:抽選を行う, 2:現在のスクラッチ情報を表示
    private int mHistoryID;       // 獲得賞品ID
    private int mWinNo;           // 当選番号
    private String mText;         // 文字
    private String mBackImage;    // 背景画像
    private String mBackAfterImage; // 背景画像（抽選後）
    private int mButtonFlag;      // 0:ボタン表示なし, 1:ボタン表示あり
    private String mButtonName;     // ボタン名称
    private int mHistoryFlag;       // 0:履歴表示を行わない, 1:履歴表示を行う
    private String mNextScratchDayTime; // 次回抽選可能日時

    /**
     * Keys are read in this order, and org.json's getInt and getString throw JSONException on a
     * missing key. A failure therefore leaves earlier fields updated and later ones unchanged;
     * note that the key BackImageAfter feeds mBackAfterImage.
     */
    public void init(JSONObject data) throws JSONException {
        mDoScratch = data.getInt("DoScratch");
        mScratchID = data.getInt("ScratchID");
        mScratchCondition = data.getInt("ScratchCondition");
        mHistoryID = data.getInt("HistoryID");
        mWinNo = data.getInt("WinNo");
        mText = data.getString("Text");
        mBackImage = data.getString("BackImage");
        mBackAfterImage = data.getString("BackImageAfter");
        mButtonFlag = data.getInt("ButtonFlag");
        mButtonName = data.getString("ButtonName");
        mHistoryFlag = data.getInt("HistoryFlag");
        mNextScratchDayTime = data.getString("NextScratchDayTime");
    }

    public boolean isDoScratch() {
        // Any value other than 1, such as 0 or 2, reads as false.
        return (mDoScratch == 1);
    }

    public int getScratchID() {
        return mScratchID;
    }

    public int getScratchCondition() {
        return mScratchCondition;
    }

    public int getHistoryID() {
        return mHistoryID;
    }

    public int getWinNo() {
        return mWinNo;
    }

    public String getText() {
        return mText;
    }

    public String getBackImage() {
        return mBackImage;
    }

    public String getBackAfterImage() {
        return mBackAfterImage;
    }

    public boolean isButton() {
        return (mButtonFlag == 1);
    }

    public String getButtonName() {
        return mButtonName;
    }

    public boolean isHistory() {
        return (mHistoryFlag == 1);
    }

    public String getNextScratchDayTime() {
        return mNextScratchDayTime;
    }
}
