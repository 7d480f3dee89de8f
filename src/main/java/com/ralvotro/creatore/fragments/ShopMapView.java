/*
 * Shows one shop on an embedded Google map and lets the user start turn-by-turn navigation to it
 * from the title bar's right button. onCreate reads the shop's name, address and coordinates from
 * the fragment arguments. onCreateView inflates the layout, requests the map asynchronously and
 * wires the button. When the map arrives, onMapReady sets latLng, places a marker and moves the
 * camera. The button needs latLng, which only onMapReady sets, and when the Maps app is missing a
 * dialog offers its store page instead.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.ShopLocation;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.fragments.common.OnNearShopListCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ShopMapView extends BaseFragment implements OnMapReadyCallback, OnNearShopListCallback{
	private String TAG="ShopMapView";
	private GoogleMap mGoogleMap;
    /**
     * Coordinates are kept as the strings received in the arguments; onMapReady parses them into
     * latLng, and the navigation URI reuses them unchanged.
     */
    private String     latitude;
    private String     longitude;
    private String shop_address;
    private String shop_name;
    /**
     * Null until onMapReady resolves a position; the navigation button refuses to navigate while
     * it is null.
     */
    private LatLng latLng;
    private Button rightBtn;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        
        // With these defaults the coordinates stay non-empty when the arguments omit them, so
        // onMapReady marks 0.0,0.0 instead of falling back to the activity's location.
        latitude="0.0";
        longitude="0.0";
        Bundle b = getArguments();
        // Name, address and coordinates are read only when "shopAddress" is present; otherwise the
        // name and address stay null.
        if (b != null && b.containsKey("shopAddress")) {
        	Log.d(TAG,"get SHOPADDRESS");
        	shop_address =b.getString("shopAddress");
        	shop_name =b.getString("shopName");
        	Log.d(TAG,"get SHOPADDRESS="+shop_address);
        	String lat=b.getString("shopLatitude");
        	if(lat!=null) latitude=lat;
        	String lon=b.getString("shopLongitude");
        	if(lon!=null) longitude=lon;
        }
    }

    	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
    	Log.d(TAG,"onCreateView");
    	super.setTitle(6, "", null, "ナビ");
        View view =inflater.inflate(R.layout.shopmap, container, false);
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapFragment);
    	// Map setup continues in onMapReady, which receives the map through this callback.
    	mapFragment.getMapAsync(this);
    	rightBtn=(Button) getTitleViewById(R.id.main_title_rightBtn);
    	rightBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d(TAG, "Click navi button");
    			if(checkGoogleMapInstalled()){
    				if ( latLng == null ) {
    					showAlert("", "住所は確定できません。", "確認");
    					return;
    				}
    				Intent i = new Intent();
    				i.setAction(Intent.ACTION_VIEW);
    				i.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
    				// Builds a google.navigation URI from the raw coordinate strings and the
    				// URL-encoded shop name, e.g. ll=35.68,139.76&q=Cafe%20X.
    				Uri uri = Uri.parse("google.navigation:///?ll="+latitude+","+longitude+"&q="+Uri.encode(shop_name));
    				i.setData( uri );
    				startActivity(i);
    			}
    		}
    	});

    	((MainActivity)getActivity()).selectBottomTab(R.id.buttonShop);
        return view;
    }
 
    @Override
    public void onMapReady(GoogleMap map) {
    	mGoogleMap = map;
    	mGoogleMap.clear();
		// Only an empty string from the arguments reaches the else branch, which uses the
		// activity's location unless it still holds its initial value.
		if(latitude!=null&&latitude.length()>0&&longitude!=null&&longitude.length()>0){
			latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		}else if(!((MainActivity)getActivity()).isInitialLatLong()){
			String lat=((MainActivity)getActivity()).getLatitude();
	        String lon =((MainActivity)getActivity()).getLongitude();
			latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
		}
		// With no coordinates and no known location there is no point to mark.
		if (latLng != null) {
	    	map.addMarker(new MarkerOptions().position(latLng).title(shop_name).snippet(shop_address));
	        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}
        rightBtn.setEnabled(true);
        
        // Nearby shops are requested only after the map and any marker exist.
        getNearShopList(this);
    }
    
	/**
	 * Asks the package manager for the Maps app's info; NameNotFoundException means it is not
	 * installed.
	 */
	private boolean isGoogleMapsInstalled()
	{
	    try
	    {
	        getActivity().getPackageManager().
	                getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}

	private DialogInterface.OnClickListener getGoogleMapsListener(){
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent=new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.apps.maps"));

				startActivity(intent);
			}        
		};
	}
	
	/**
	 * Returns true at once when Maps is present; otherwise it shows a non-cancelable dialog whose
	 * only button leads to the store and returns false, so the caller skips navigation.
	 */
	public boolean checkGoogleMapInstalled(){
		boolean result=true;
		if(!isGoogleMapsInstalled()){
			result=false;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

			// ダイアログメッセージ
			alertDialogBuilder.setMessage("Google Mapインストールされていません。\nインストールしますか。");
			alertDialogBuilder.setCancelable(false);

			alertDialogBuilder.setPositiveButton("インストール",
					getGoogleMapsListener()
					);

			AlertDialog alertDialog = alertDialogBuilder.create();

			// ダイアログ表示
			alertDialog.show();
		}
		return result;
	}
	
	@Override
	public boolean isPushBackStack(){
	    return true;
	} 

	/**
	 * The body is empty, so results from the request made in onMapReady change nothing here.
	 */
	@Override
	public void onNearShopList(ArrayList<ShopLocation> list) {
	}    
}
