/*
 * Serializable shop list entry built from a JSON object plus a category name and ID supplied by
 * the caller. The no-arg constructor leaves every field null or 0 for callers to fill in.
 */
package com.ralvotro.creatore.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfo implements Serializable {

    /**
     * Fixed serialization ID; changing field types breaks reading instances serialized with this
     * layout.
     */
    private static final long serialVersionUID = 0L;

    public String category;
    public String categoryId;
    public String shopId;
    public String shop;
    public String address;
    public String latitude;
    public String longitude;
    public String thumbUrl;
    public int favorite;
    public int favoriteButtonFlag;
    public int mapButtonFlag;
    public String shopPage;

    public ShopInfo() {
    }

    /**
     * Every JSON key is required: getString or getInt throws JSONException on a missing key, so no
     * partly built ShopInfo is returned. Latitude and longitude stay strings.
     */
    public ShopInfo(String category, String categoryId, JSONObject json) throws JSONException {
        this.category = category;
        this.categoryId = categoryId;
        this.shopId = json.getString("ShopId");
        this.shop = json.getString("Shop");
        this.address = json.getString("Address");
        this.latitude = json.getString("Latitude");
        this.longitude = json.getString("Longitude");
        this.thumbUrl = json.getString("ThumbImage");
        this.favorite = json.getInt("FavoriteFlag");
        this.favoriteButtonFlag = json.getInt("FavoriteButtonFlag");
        this.mapButtonFlag = json.getInt("MapButtonFlag");
        this.shopPage = json.getString("ShopPage");
    }
}
