/*
 * Lists shops fetched from the network, either as a sticky-header list or as a grid, filtered by a
 * category chosen from a dialog on the title-bar button, and can also show a map of the current
 * position with nearby shops. onResume drives loading. With more than one shop configured, it
 * fetches categories (A38), then the shops for the chosen category (A39), and rebuilds the
 * adapter. Otherwise it fetches the single shop and opens its detail screen directly. mCheckedItem
 * is shared by the dialog, the request and the adapter. Map markers are keyed by id to a
 * ShopLocation, so an info-window tap can find the matching ShopInfo in mShopInfos.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.ShopInfo;
import com.ralvotro.creatore.common.ShopLocation;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.fragments.common.OnNearShopListCallback;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.ShopGridAdapter;
import com.ralvotro.creatore.view.common.ShopListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/**
 * Acts as its own map-ready, nearby-shop and info-window listener, so getMapAsync(this),
 * getNearShopList(this) and setOnInfoWindowClickListener(this) all call back into this instance.
 */
public class ShopListView extends BaseFragment implements OnMapReadyCallback, OnNearShopListCallback, GoogleMap.OnInfoWindowClickListener {
    private static final String TAG = ShopListView.class.getSimpleName();
    /**
     * Categories from the last A38 reply, in reply order; the category at index n is dialog choice
     * n + 1 and mCategoryNames index n + 1.
     */
    private List<Category> mCategories = new ArrayList<>();
    /**
     * Shops from the last A39 reply. The click handlers index it by position and the info-window
     * handler searches it by shopId, so it has to match what the adapter shows.
     */
    private List<ShopInfo> mShopInfos = new ArrayList<>();

    private String mShopID;

    /**
     * Set once a map centred on the current position has been drawn; onResume uses it to refresh
     * nearby shops, and onLocationUpdate uses it to draw that map only once.
     */
    private boolean mMapShow;
    /**
     * Coordinates are kept as strings from MainActivity and parsed with Double.parseDouble each
     * time a LatLng is built.
     */
    private String mLatitude;
    private String mLongitude;
    private LatLng latLng;
    private GoogleMap mGoogleMap;

    private View mMapView;
    private ExpandableStickyListHeadersListView mListView;
    private ShopListAdapter mShopListAdapter;
    /**
     * 0 shows the sticky-header list and any other value shows the grid; it is read from the
     * settings each time the view is created.
     */
    private int mShopListDisplayMethod;

    private GridView mGridView;
    private ShopGridAdapter mShopGridAdapter;

    private Button mRightBtn;
    private String[] mCategoryNames;
    /**
     * Selected dialog index: 0 means all categories, and any other value is one more than the
     * index in mCategories.
     */
    private int mCheckedItem = 0;
    /**
     * Returned by isPushBackStack; onResume sets it to true only when the multi-shop category list
     * is used.
     */
    private boolean mIsPushBackStack;

    /**
     * Creates the marker map and takes the activity's current position before any view or map
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mMapShow = false;
        mShopLocationMap = new HashMap<>();
        mLatitude = ((MainActivity) getActivity()).getLatitude();
        mLongitude = ((MainActivity) getActivity()).getLongitude();
    }

    /**
     * Builds the view, restores the category choice, decides which of map, list and grid are
     * shown, and wires the click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mIsPushBackStack = false;
        View view = inflater.inflate(R.layout.shoplist, container, false);

        Bundle bundle = getArguments();
        // updateShopList writes each new choice back into this arguments Bundle, so a recreated
        // view starts from the last choice; getArguments() must not be null here.
        if (bundle.containsKey("CategoryID")) {
            mCheckedItem = bundle.getInt("CategoryID");
        } else {
            mCheckedItem = 0;
        }

        mMapView = view.findViewById(R.id.mapView);
        // A nearShopMap of 0 removes the map from the layout. Otherwise the map stays invisible,
        // still taking space, until a position is known and onMapReady or onLocationUpdate shows
        // it.
        if (getMMApplication().setting.nearShopMap == 0) {
            mMapView.setVisibility(View.GONE);
        } else {
            mMapView.setVisibility(View.INVISIBLE);
            // Get the map
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            mapFragment.getMapAsync(this);
        }

        mListView = view.findViewById(R.id.shopListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the detail screen for the tapped row, passing the ShopInfo serialized with an
            // empty title.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.d(TAG, "Selected item index=" + position);
                // The row position indexes mShopInfos directly, so this relies on the adapter
                // listing shops in the same order.
                ShopInfo shopData = mShopInfos.get(position);

                // 店舗画面へ
                Bundle bundle = new Bundle();
                bundle.putInt("screenId", Screen.ShopInfo);
                bundle.putSerializable("shopInfo", shopData);
                bundle.putString("mTitle", "");
                ((MainActivity)getActivity()).changeScreen(Screen.ShopInfo, bundle);
            }
        });

        mGridView = view.findViewById(R.id.shopGridView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Same navigation as the list click.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // When a category is chosen in grid mode, setupShopListAdapter has already
                // replaced mShopInfos with that category's shops, which keeps grid positions
                // aligned with this lookup.
                ShopInfo shopData = mShopInfos.get(position);

                // 店舗画面へ
                Bundle bundle = new Bundle();
                bundle.putInt("screenId", Screen.ShopInfo);
                bundle.putSerializable("shopInfo", shopData);
                bundle.putString("mTitle", "");
                ((MainActivity)getActivity()).changeScreen(Screen.ShopInfo, bundle);
            }
        });

        mShopListDisplayMethod = getMMApplication().setting.shopListDisplayMethod;
        if (mShopListDisplayMethod == 0) {
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }

        mRightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click Filter button");
                // Opens the category dialog, which needs mCategoryNames to have been filled by a
                // successful A38 reply.
                updateShopList();
            }
        });
        mRightBtn.setTextColor(getMMApplication().setting.headerTextColor);

        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonShop);

        return view;
    }

    /**
     * Reloads data on every resume, so returning from a shop screen refetches categories and
     * shops.
     */
    @Override
    public void onResume() {
        super.onResume();

        // With more than one shop, the category list is shown; with one shop or fewer, the list is
        // skipped and the single shop's screen opens instead.
        if (getMMApplication().setting.shopListCount > 1) {
            mIsPushBackStack = true;
            super.setTitle(2, "", null, "");
            getCategory();
        } else {
            mIsPushBackStack = false;
            getSingleShop();
        }

        // When a map is already drawn, nearby shops are refreshed on return.
        if (mMapShow)
            getNearShopList(this);
    }

    /**
     * Requests A39 with CaId 0 and opens the first shop of the first category in the reply. The
     * SingleShop flag goes to the shop screen. If that element has no ShopList, shopInfo stays
     * null and null is passed.
     */
    private void getSingleShop() {
        //------------------------
        // A39
        //------------------------
        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", Constants.VERSION);
        params.put("CaId", "0");

        NetworkAPI apiClient = NetworkAPI.sharedInstance(getActivity());
        // When the network status flag is false, no request is made and no error is shown; the two
        // other request methods behave the same way.
        if (apiClient._networkStatus == true) {
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray json) {
                    try {
                        Log.d(TAG, "A39 onApiRequestSuccess json=" + json.toString());

                        ShopInfo shopInfo = null;

                        // Only element 0 and its first shop are read; the rest of the reply is
                        // ignored.
                        JSONObject element = json.getJSONObject(0);
                        String category = element.getString("Category");
                        String categoryId = element.getString("CategoryId");
                        if (element.has("ShopList")) {
                            JSONArray shopArray = element.getJSONArray("ShopList");
                            JSONObject shopElement = shopArray.getJSONObject(0);
                            shopInfo = new ShopInfo(category, categoryId, shopElement);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putInt("screenId", Screen.ShopInfo);
                        bundle.putSerializable("shopInfo", shopInfo);
                        bundle.putString("mTitle", "");
                        bundle.putBoolean("SingleShop", true);
                        ((MainActivity)getActivity()).changeScreen(Screen.ShopInfo, bundle);
                    } catch (JSONException e) {
                        // A JSONException, such as one raised by an empty reply array, shows the
                        // error alert; any other exception is only printed.
                        showGetShopListErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showGetShopListErrors();
                }
            });

            apiClient.get("A39", params, apiResponseHandler);
        }
    }

    /**
     * Requests A38 and rebuilds mCategories and the dialog names, with the all entry in front. It
     * labels the title button with the current choice and then loads the shops. mCategories is
     * cleared first, so repeated resumes do not duplicate entries.
     */
    private void getCategory() {
        Log.d(TAG, "getCategory");
        //------------------------
        // A38
        //------------------------
        RequestParams params = new RequestParams();    // パラメータを設定
        params.put("c", getMMApplication().setting.code);
        params.put("ver", Constants.VERSION);

        NetworkAPI apiClient = NetworkAPI.sharedInstance(getActivity());
        if (apiClient._networkStatus == true) {
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray json) {
                    try {
                        Log.d(TAG, "A38 onApiRequestSuccess json=" + json.toString());
                        List<String> categoryNamesList = new ArrayList<>();
                        categoryNamesList.add("すべて");

                        // make data structure
                        mCategories.clear();
                        for (int i = 0; i < json.length(); i++) {
                            Category category = new Category();
                            category.categoryId = json.getJSONObject(i).getString("CategoryId");
                            category.category = json.getJSONObject(i).getString("Category");
                            mCategories.add(category);
                            categoryNamesList.add(category.category);
                        }
                        // For a reply with categories A and B, the array is all, A, B, so choice 2
                        // selects B, which is mCategories.get(1).
                        mCategoryNames = categoryNamesList.toArray(new String[0]);
                        // Index 0 of mCategoryNames is the prepended "all" entry, so a category at
                        // mCategories index n sits at n + 1 here. If the stored choice is past the
                        // end of the list, the generic catch below shows the error and no shop
                        // list is loaded.
                        mRightBtn.setText(mCategoryNames[mCheckedItem] + "▼");

                        completeLoadCategory();
                    } catch (JSONException e) {
                        showGetShopListErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGetShopListErrors();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showGetShopListErrors();
                }
            });

            apiClient.get("A38", params, apiResponseHandler);
        }
    }
    /**
     * Shops are loaded only after categories, because getShopList resolves mCheckedItem through
     * mCategories.
     */
    private void completeLoadCategory() {
        getShopList();
    }

    /**
     * Turns mCheckedItem into a CaId: "0" for choice 0, otherwise the categoryId at mCategories
     * index mCheckedItem - 1. The reply is an array of categories, each with an optional ShopList,
     * flattened into mShopInfos in reply order.
     */
    private void getShopList() {
        Log.d(TAG, "getShopList");

        String caid;
        if (mCheckedItem == 0) {
            caid = "0";
        } else {
            caid = mCategories.get(mCheckedItem - 1).categoryId;
        }
        //------------------------
        // A39
        //------------------------
        RequestParams params = new RequestParams();    // パラメータを設定
        params.put("c", getMMApplication().setting.code);
        params.put("ver", Constants.VERSION);
        params.put("CaId", caid);

        NetworkAPI apiClient = NetworkAPI.sharedInstance(getActivity());
        if (apiClient._networkStatus == true) {
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray json) {
                    // The list is cleared before parsing. If a JSONException occurs part way, it
                    // keeps the shops read so far and the adapter is rebuilt with them.
                    mShopInfos.clear();
                    try {
                        Log.d(TAG, "A39 onApiRequestSuccess json=" + json.toString());
                        // make data structure
                        for (int categoryIndex = 0; categoryIndex < json.length(); categoryIndex++) {
                            JSONObject element = json.getJSONObject(categoryIndex);
                            String category = element.getString("Category");
                            String categoryId = element.getString("CategoryId");

                            // A category without a ShopList adds no shops.
                            if (element.has("ShopList")) {
                                JSONArray shopArray = element.getJSONArray("ShopList");

                                for (int i = 0; i < shopArray.length(); i++) {
                                    JSONObject shopElement = shopArray.getJSONObject(i);

                                    ShopInfo shopInfo = new ShopInfo(category, categoryId, shopElement);
                                    mShopInfos.add(shopInfo);
                                }
                            }
                        }

                        setupShopListAdapter();
                    } catch (JSONException e) {
                        setupShopListAdapter();
                        showGetShopListErrors();
                    } catch (Exception e) {
                        // Other exceptions are only printed, so the adapter is not rebuilt and no
                        // alert is shown.
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showGetShopListErrors();
                }
            });

            apiClient.get("A39", params, apiRequestHandler);
        }
    }

    /**
     * Shows the alert that the shop list could not be loaded; every failed request and parse error
     * in this class leads here.
     */
    private void showGetShopListErrors() {
        ShopListView.this.showAlert("エラーが発生しました", "店舗リストを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    /**
     * Shows a single-choice dialog of mCategoryNames with the current choice preselected. A tap
     * stores the index, relabels the button, closes the dialog and fetches the shops for that
     * category again.
     */
    private void updateShopList() {
        new AlertDialog.Builder(getActivity()).setTitle("選択")
                .setSingleChoiceItems(mCategoryNames, this.mCheckedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ShopListView.this.mCheckedItem = which;
                        // Saving the choice in the arguments lets onCreateView restore it when the
                        // view is recreated.
                        ShopListView.this.getArguments().putInt("CategoryID", mCheckedItem);
                        mRightBtn.setText(mCategoryNames[which] + "▼");
                        dialog.dismiss();

                        getShopList();
                    }
                }).create().show();
    }

    /**
     * Choice 0 gives the adapter all categories; otherwise it gets a one-element list holding the
     * chosen category. For example, choice 3 uses mCategories.get(2). The grid branch also
     * replaces mShopInfos with only that category's shops.
     */
    private void setupShopListAdapter() {
        if (mShopListDisplayMethod == 0) {
            if (mCheckedItem == 0) {
                mShopListAdapter = new ShopListAdapter(getActivity(), mCategories, mShopInfos);
            } else {
                List<Category> categories = new ArrayList<>();
                Category category = mCategories.get(mCheckedItem - 1);
                categories.add(category);
                mShopListAdapter = new ShopListAdapter(getActivity(), categories, mShopInfos);
            }
            mShopListAdapter.setTextColor(getMMApplication().setting.textColor);
            mListView.setAdapter(mShopListAdapter);
        } else {
            int color = getMMApplication().setting.textColor;
            if (mCheckedItem == 0) {
                mShopGridAdapter = new ShopGridAdapter(getActivity(), mCategories, mShopInfos, color);
            } else {
                List<Category> categories = new ArrayList<>();
                Category category = mCategories.get(mCheckedItem - 1);
                categories.add(category);
                mShopInfos = getShopInfoListByCategoryId(category.categoryId);
                mShopGridAdapter = new ShopGridAdapter(getActivity(), categories, mShopInfos, color);
            }
            mGridView.setAdapter(mShopGridAdapter);
        }
    }

    /**
     * Scans in order and returns the matching shops in their original order, or an empty list if
     * none match. Each shop's categoryId must be non-null for equals to be called on it.
     */
    private List<ShopInfo> getShopInfoListByCategoryId(String categoryId) {
        List<ShopInfo> shopInfos = new ArrayList<>();
        for (int i = 0; i < mShopInfos.size(); i++) {
            if (mShopInfos.get(i).categoryId.equals(categoryId))
                shopInfos.add(mShopInfos.get(i));
        }
        return shopInfos;
    }

    /**
     * Tells the base fragment whether this screen goes on the back stack, using the value set in
     * onResume.
     */
    @Override
    public boolean isPushBackStack() {
        return mIsPushBackStack;
    }

    //--------------------------------------------------
    //    Map Callbacks
    //--------------------------------------------------
    @Override
    public void onMapReady(GoogleMap map) {
        // Draws nothing while the activity still reports its initial position; onLocationUpdate
        // draws the map later. Otherwise it places a current-location marker at hue 210, zooms to
        // level 13, requests nearby shops and marks the map as shown.
        mGoogleMap = map;
        mGoogleMap.clear();

        if (!((MainActivity)(getActivity())).isInitialLatLong()){
            mLatitude = ((MainActivity)(getActivity())).getLatitude();
            mLongitude = ((MainActivity)(getActivity())).getLongitude();
            mMapView.setVisibility(View.VISIBLE);

            latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            Log.d(TAG, "Address=" + mLatitude+","+mLongitude);

            map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(210)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            getNearShopList(this);
            mMapShow = true;
        }
    }

    /**
     * Clears the map, puts back the current-location marker, then adds a titled marker for each
     * shop with both coordinates non-empty. Each marker id is recorded against its ShopLocation.
     * Shops missing a coordinate get no marker.
     */
    @Override
    public void onNearShopList(ArrayList<ShopLocation> shopLocations) {
        mGoogleMap.clear();

        // move the pin to the current location
        latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
        Log.d(TAG, "Address=" + mLatitude+","+mLongitude);
        mGoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(210)));

        for (ShopLocation shopLocation : shopLocations) {
            String lat = shopLocation.latitude;
            String lon = shopLocation.longitude;
            String title = shopLocation.name;
            String snippet = shopLocation.address;

            if (lat != null && lat.length() > 0 && lon != null && lon.length() > 0) {
                Double latitude = Double.parseDouble(lat);
                Double longitude = Double.parseDouble(lon);

                LatLng shopLatLng = new LatLng(latitude, longitude);
                MarkerOptions options = new MarkerOptions();
                options.position(shopLatLng);
                options.title(title);
                options.snippet(snippet);
                Marker marker = mGoogleMap.addMarker(options);
                String markerId = marker.getId();
                mShopLocationMap.put(markerId, shopLocation);
            }
        }
        // The listener is registered here, after the markers exist, and resolves taps through
        // mShopLocationMap.
        mGoogleMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Marker id to the shop that marker shows; filled in onNearShopList and read in
     * onInfoWindowClick.
     */
    private HashMap<String, ShopLocation> mShopLocationMap;

    /**
     * Always refreshes the stored position. It draws the map only when the map is ready and has
     * not been shown yet, zooming to level 10 rather than onMapReady's 13. After that, later
     * updates only change the stored strings, which onNearShopList uses for the current-location
     * marker.
     */
    @Override
    public void onLocationUpdate() {
        mLatitude = ((MainActivity)(getActivity())).getLatitude();
        mLongitude = ((MainActivity)(getActivity())).getLongitude();
        if (mGoogleMap != null && !mMapShow) {
            mLatitude = ((MainActivity) (getActivity())).getLatitude();
            mLongitude = ((MainActivity) (getActivity())).getLongitude();
            mMapView.setVisibility(View.VISIBLE);

            latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);
            mGoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(210)));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
            getNearShopList(this);
            mMapShow = true;
        }
    }

    /**
     * Finds the tapped marker's ShopLocation, then the first ShopInfo in mShopInfos with the same
     * shopId, and opens that shop. If no loaded shop matches, including shops outside the category
     * chosen in grid mode, the tap does nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String markerId = marker.getId();
        if (mShopLocationMap.containsKey(markerId)) {
            ShopLocation shopLocation = mShopLocationMap.get(markerId);
            String shopId = shopLocation.shopId;

            //選択した店舗データを抽出
            ShopInfo shopInfo = null;
            for(ShopInfo sInfo : mShopInfos){
                if(!sInfo.shopId.equals(shopId))
                    continue;
                shopInfo = sInfo;
                break;
            }

            if(shopInfo != null){
                Bundle bundle = new Bundle();
                bundle.putInt("screenId", Screen.ShopInfo);
                bundle.putSerializable("shopInfo", shopInfo);
                bundle.putString("mTitle", "");
                ((MainActivity)getActivity()).changeScreen(Screen.ShopInfo, bundle);
            }
        }
    }
}
