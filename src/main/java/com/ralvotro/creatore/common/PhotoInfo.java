/*
 * Holds one photo's title, comment, date, image URL and thumbnail URL as plain strings, each with
 * a getter and setter. Every field stays null until its setter is called, and no setter checks its
 * input.
 */
package com.ralvotro.creatore.common;

import java.io.Serializable;

/**
 * 写真一枚の情報（A24）
 */
public class PhotoInfo implements Serializable {

    /**
     * A fixed id means serialized forms do not depend on an id computed from the class's members,
     * which would change whenever a member is edited.
     */
    private static final long serialVersionUID = 0L;

    private String mTitle;      // タイトル
    private String mComment;    // コメント
    private String mDate;       // 日付
    private String mImageUrl;   // 画像URL
    private String mThumbUrl;   // サムネイルURL

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        mThumbUrl = thumbUrl;
    }
}
