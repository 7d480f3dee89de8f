/*
 * Immutable shop position record read from the same JSON keys as ShopInfo; coordinates stay as
 * strings, and any missing key makes the constructor throw JSONException.
 */
package com.ralvotro.creatore.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopLocation {
    public final String shopId;
    public final String name;
    public final String address;
    public final String latitude;
    public final String longitude;

    public ShopLocation(JSONObject jsonObject) throws JSONException {
        this.shopId = jsonObject.getString("ShopId");
        this.name = jsonObject.getString("Shop");
        this.address = jsonObject.getString("Address");
        this.latitude = jsonObject.getString("Latitude");
        this.longitude = jsonObject.getString("Longitude");
    }
}
