/*
 * Receives the shop locations BaseFragment.getNearShopList collected from its request.
 */
package com.ralvotro.creatore.fragments.common;

import com.ralvotro.creatore.common.ShopLocation;

import java.util.ArrayList;

public interface OnNearShopListCallback {
    public void onNearShopList(ArrayList<ShopLocation> shopList);
}
