/*
 * Serializable menu entry built from one JSON object plus the category name and ID passed in. The
 * constructor throws JSONException when a required key is missing.
 */
package com.ralvotro.creatore.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuInfo implements Serializable {
	private static final long serialVersionUID = 0L;
	// カテゴリ
	public String category;
	// カテゴリID
	public String categoryId;
	// メニューID
	public String menuId;
	// メニュー名
	public String menuName;
	// 説明
	public String guide;
	// 価格
	public String price;
	// サムネイル画像URL
	public String thumbUrl;
	// サムネイル幅
	public int thumbWidth;
	// サムネイル高さ
	public int thumbHeight;
	
	public String menuPage;
	// 画像URL
	public String image;
	// 画像幅
	public int imageWidth;
	// 画像高さ
	public int imageHeight;
	
	/**
	 * Price gets grouping separators and a yen suffix, e.g. "1500" becomes "1,500円" in a comma
	 * locale. A missing or non-numeric Price gives an empty string instead of an exception.
	 */
	public MenuInfo(String category, String categoryId, JSONObject json) throws JSONException
	{
		this.category = category;
		this.categoryId = categoryId;
		menuId = json.getString("MenuId");
		menuName = json.getString("MenuName");
		guide = json.getString("Guide");
		try {
			int priceValue = Integer.parseInt(json.getString("Price"));
			price = String.format("%1$,3d", priceValue) + "円";
		} catch (Exception e) {
			price = "";
		}
		thumbUrl = json.getString("ThumbImage");
		
		thumbWidth = json.getInt("ThumbImageWidth");
		thumbHeight =json.getInt("ThumbImageHeight");
		
		menuPage = json.getString("MenuPage");
		
		
	}
		

}
