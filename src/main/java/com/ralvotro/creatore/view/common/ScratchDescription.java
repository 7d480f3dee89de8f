/*
 * Carries one scratch entry's display data: a history ID, text, expiry date, back image, button
 * flag and button name. It is built either from a JSON object or from a Parcel. writeToParcel
 * writes the fields back in the order the Parcel constructor reads them, so an instance can be
 * passed between Android components.
 */
package com.ralvotro.creatore.view.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchDescription implements Parcelable {
  // ログ用TAG
  private static final String TAG = ScratchDescription.class.getSimpleName();

  //　データ
  private int mHistoryID;
  private String mText;
  private String mExpiryDate;
  private String mBackImage;
  private int mButtonFlag;
  private String mButtonName;

  /**
   * コンストラクタ
   * @param in
   */
  public ScratchDescription(Parcel in) {
    // Fields are read in exactly the order writeToParcel writes them; changing one side without
    // the other shifts every later value.
    mHistoryID  = in.readInt();
    mText       = in.readString();
    mExpiryDate = in.readString();
    mBackImage  = in.readString();
    mButtonFlag = in.readInt();
    mButtonName = in.readString();
  }

  /**
   * コンストラクタ
   * @param json
   */
  public ScratchDescription(JSONObject json) throws JSONException {
    // getInt and getString throw JSONException when a key is missing, and getInt also throws when
    // the value is not numeric, so all six keys must be present.
    mHistoryID   = json.getInt("HistoryID");
    mText        = json.getString("Text");
    mExpiryDate  = json.getString("ExpiryDate");
    mBackImage   = json.getString("BackImage");
    mButtonFlag  = json.getInt("ButtonFlag");
    mButtonName  = json.getString("ButtonName");
  }

  // getメソッド
  public int getHistoryID()   { return mHistoryID; }
  public String getText()     { return mText; }
  public String getExpiryDate()  { return mExpiryDate; }
  public String getBackImage()   { return mBackImage; }
  public int getButtonFlag()        { return mButtonFlag; }
  public String getButtonName() { return mButtonName; }

  /**
   * コンテンツの種類を示すフラグを返すメソッド
   * @return
   */
  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  /**
   *　Parcelへのコンテンツの書き出しを行うメソッド
   * @param dest
   * @param flags
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mHistoryID);
    dest.writeString(mText);
    dest.writeString(mExpiryDate);
    dest.writeString(mBackImage);
    dest.writeInt(mButtonFlag);
    dest.writeString(mButtonName);
  }

  // Parcelableを実装したクラスには、この変数が必ず必要
  public static final Parcelable.Creator<ScratchDescription> CREATOR
      = new Parcelable.Creator<ScratchDescription>() {
    @Override
    public ScratchDescription createFromParcel(Parcel in) {
      // Android calls this through CREATOR to rebuild an instance from a Parcel written by
      // writeToParcel.
      return new ScratchDescription(in);
    }

    @Override
    public ScratchDescription[] newArray(int size) {
      return new ScratchDescription[size];
    }
  };
}
