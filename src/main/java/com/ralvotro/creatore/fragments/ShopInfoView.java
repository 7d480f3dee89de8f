/*
 * Shows one shop's page in a WebView, with optional favorite and map buttons below it. onCreate
 * takes the shop from the arguments, either whole or as an id to look up through an A39 request
 * whose reply runs setupView on the fragment's current view. setupView configures the WebView,
 * loads the shop page, sets each button from its flag, and may report the view through U12. The
 * favorite button sends U06 and restyles itself from the reply, keeping mShopInfo.favorite in
 * step. The id mode needs getView() to be non-null when the A39 reply arrives, so the reply must
 * come after onCreateView.
 */
package com.ralvotro.creatore.fragments;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.ShopInfo;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.fragments.common.MMWebChromeClient;
import com.ralvotro.creatore.fragments.common.MMWebViewClient;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop detail view with favorite and map buttons.
 */
public class ShopInfoView extends BaseFragment {
	
    private static final String TAG = ShopInfoView.class.getSimpleName();
    
    private ProgressDialog mProgressDialog;
    /**
     * Kept as a field so the U06 reply handler can restyle the same button that was clicked.
     */
    private MMButton mFavoriteButton;
    
    private ShopInfo mShopInfo;
    /**
     * Sent as the ShopId parameter of A39; it stays null unless the arguments hold "seq".
     */
    private String mSeq; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate");

        // clear state
        mShopInfo = null;
        mSeq = null;
        
        // Two modes. A serialized ShopInfo is used as given. Otherwise only the id is known and
        // the shop is looked up through A39, and setupView waits for its reply. With no
        // arguments, mShopInfo stays null and onCreateView skips setupView.
        final Bundle arguments = getArguments();
        if (arguments != null) {
        	if (arguments.containsKey("shopInfo")) {
            	Log.d(TAG, "get shopinfo");
        		mShopInfo = (ShopInfo) arguments.getSerializable("shopInfo");
        	} else {
            	mShopInfo = new ShopInfo();
        		if (arguments.containsKey("seq")) {
        			mSeq = arguments.getString("seq");
        		}
        		// This "id" value, not mSeq, is what the A39 reply is matched against.
        		mShopInfo.shopId = arguments.getString("id");
        		
        		getShopInfo(); 
        	}
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        Log.d(TAG, "onCreateView");
		Bundle args = getArguments();
		
		// The presence of "SingleShop" selects the other title variant; a missing argument bundle
		// falls back to the first.
		if (args == null || ! args.containsKey("SingleShop")) {
			super.setTitle(6, "", null);
		}
		else {
			super.setTitle(2, "", null);
		}
		
		View view = inflater.inflate(R.layout.shopinfo, container, false);
		// mShopInfo is only set when arguments exist, so args is non-null inside this branch.
		if (mShopInfo != null) {
			// In the id mode mShopInfo is only a placeholder until the A39 reply.
			if (args.containsKey("shopInfo")) {
				setupView(view);
			}
	    	((MainActivity)getActivity()).selectBottomTab(R.id.buttonShop);			
		}
    	return view;
	}
	
	private void getShopInfo() {
		
        Log.d(TAG, "getShopList");
        
		RequestParams params = new RequestParams();
		params.put("c", getMMApplication().setting.code);
		params.put("ver", Constants.VERSION);
		params.put("CaId", "0");
		params.put("ShopId", mSeq);
		
		final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (! api._networkStatus) {
			return;
		}

		ApiResponseHandler apiResponseHandler = createApiResponseHandler(
			new ApiResponseHandler.OnJsonArrayListener() {
				@Override
				public void onJsonArray(JSONArray json) {
					try {
				        Log.d(TAG, "A39 onApiRequestSuccess json=" + json.toString());
						
						// Categories and their ShopList entries are scanned in order; the first
						// shop whose shopId equals the requested one replaces the placeholder and
						// ends the scan. With no match, the view is never set up.
						for (int item = 0; item< json.length(); item ++) {
							JSONObject obj = json.getJSONObject(item);
							
							String category = obj.getString("Category");
							String categoryId = obj.getString("CategoryId"); 
							
							if (obj.has("ShopList")) {
								JSONArray shopList = obj.getJSONArray("ShopList");
								for (int i=0; i<shopList.length(); i++) {
									JSONObject objShop = shopList.getJSONObject(i);
									ShopInfo shopInfo = new ShopInfo(category, categoryId, objShop);
									if(shopInfo.shopId.equals(mShopInfo.shopId)) {
										mShopInfo = shopInfo;
										setupView(getView());
										return;
									}
								}
							}
						}
					} catch (JSONException je) {
						je.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},
			new ApiResponseHandler.OnFailureListener() {
				// A failed A39 request is ignored, leaving the page and buttons unset with no
				// alert.
				@Override
				public void onFailure() {
				}
			}
		);
		api.get("A39", params, apiResponseHandler);
	}
	
	private void setupView(View view) {
		
		// The dialog is cancelable and is handed to the web view client created just below.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);

		// web view
		final WebView webView = view.findViewById(R.id.web_view);
		webView.setWebViewClient(new MMWebViewClient(mProgressDialog, (MainActivity)getActivity()));
		webView.setWebChromeClient(new MMWebChromeClient());
		
		WebSettings settings = webView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(false);
        // Page loads always go to the network instead of using the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);

		// setMixedContentMode only exists from API 21, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		webView.loadUrl(mShopInfo.shopPage);
		// The bottom bar starts hidden and is shown if either button's flag is 1. Example:
		// favorite flag 0 and map flag 1 show the bar with the favorite button INVISIBLE, so it
		// still takes its space, and the map button visible.
		int buttonsVisibility = View.GONE;
		
		mFavoriteButton = view.findViewById(R.id.favorateBtn);
		if (mShopInfo.favoriteButtonFlag == 1) {
			buttonsVisibility = View.VISIBLE;
			mFavoriteButton.setVisibility(View.VISIBLE);
			String favoriteTitle = getMMApplication().setting.favoriteShopTitle;
			// A favorite value of 0 gets one suffix and the gray background; any other value gets
			// the other suffix and the configured button color. The U06 handler repeats this
			// choice.
			if (mShopInfo.favorite == 0) {
				mFavoriteButton.setText(favoriteTitle + "\u767b\u9332");
				mFavoriteButton.setTextColor(getMMApplication().setting.buttonTextColor);
				mFavoriteButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
			} else {
				mFavoriteButton.setText(favoriteTitle + "\u89e3\u9664");
				mFavoriteButton.setTextColor(getMMApplication().setting.buttonTextColor);
				mFavoriteButton.setBackgroundColor(getMMApplication().setting.buttonColor);
			}
			mFavoriteButton.setOnClickListener(new OnFavoriteClickListener());
		} else {
			mFavoriteButton.setVisibility(View.INVISIBLE);
		}
		
		MMButton mapButton = view.findViewById(R.id.mapBtn);
		if (mShopInfo.mapButtonFlag == 1) {
			buttonsVisibility = View.VISIBLE;
			mapButton.setVisibility(View.VISIBLE);
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Click Filter button");
					
					Bundle args = new Bundle();
	    			args.putInt("screenId", Screen.ShopMap);
	    			args.putString("shopAddress", mShopInfo.address);
	    			args.putString("shopName", mShopInfo.shop);
	    			args.putString("shopLatitude", mShopInfo.latitude);
	    			args.putString("shopLongitude", mShopInfo.longitude);
	    			args.putString("mTitle", "");
	    			
	    			((MainActivity)getActivity()).changeScreen(args);
				}
			});
		} else {
			mapButton.setVisibility(View.INVISIBLE);
		}
		
		View buttons = view.findViewById(R.id.bottom_button); 
		buttons.setVisibility(buttonsVisibility);
		
		customizeViewColor(view, new int[] { R.id.favorateBtn, R.id.mapBtn });

		// Runs on every setupView, including after the A39 lookup; countUpShopInfo decides whether
		// anything is sent.
		countUpShopInfo(mShopInfo.shopId);
	}

	/**
	 * Sends U06 with the application's uuid and the shop id. The reply's Message is always shown.
	 * The button and mShopInfo.favorite change only when Update is non-zero.
	 */
	private class OnFavoriteClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View v) {

	        RequestParams params = new RequestParams();
	        params.put("s", Constants.DEF_SHOPID);
	        params.put("os", Constants.DEF_OS);
	        params.put("id", getMMApplication().uuid);
	        params.put("ShopId", mShopInfo.shopId);
			
			final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
			if (! api._networkStatus) {
				return;
			}
			
			ApiResponseHandler apiResponseHandler = createApiResponseHandler(
				new ApiResponseHandler.OnJsonObjectListener() {
					@Override
					public void onJsonObject(JSONObject json) {
						try {
					        Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");

					        Log.d(TAG, "Update=" + json.getString("Update"));
					        
							// Update and Favorite are both read before the message is shown, so a
							// reply missing either one produces the error alert instead of the
							// message, even when Update would be 0.
							int update = json.getInt("Update");
							int favorite = json.getInt("Favorite");

							String message = json.getString("Message");
			                showAlert(null, message, "\u78ba\u8a8d");

			                if(update != 0) {
								mShopInfo.favorite = favorite;
								String favoriteTitle = getMMApplication().setting.favoriteShopTitle;
								if (favorite == 0) {
									mFavoriteButton.setText(favoriteTitle + "\u767b\u9332");
									// Only text and background change here; the text color set in
									// setupView is kept.
									mFavoriteButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
								} else {
									mFavoriteButton.setText(favoriteTitle + "\u89e3\u9664");
									mFavoriteButton.setBackgroundColor(getMMApplication().setting.buttonColor);
								}
			                }
						} catch (JSONException je) {
							je.printStackTrace();
							showFavoriteUpdateErrors();
						} catch (Exception e) {
							// Failures other than JSON parsing are only printed, with no alert.
							e.printStackTrace();
						}
					}
				},
				new ApiResponseHandler.OnFailureListener() {
					@Override
					public void onFailure() {
						showFavoriteUpdateErrors();
					}
				}
			);
			api.get("U06", params, apiResponseHandler);
	    }
	}
	
	private void showFavoriteUpdateErrors() {
        showAlert("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f", 
        		  "\u304a\u6c17\u306b\u5165\u308a\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093\u304c\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
        		  "\u78ba\u8a8d");
	}

	private void countUpShopInfo(String shopId) {
		// Reporting happens only when shopListDisplayMethod is 1; for any other value nothing is
		// sent.
		if (getMMApplication().setting.shopListDisplayMethod != 1) {
			return;
		}
		
		final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (! api._networkStatus) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("ShopId", shopId);
		
		ApiResponseHandler apiResponseHandler = createApiResponseHandler(
			new ApiResponseHandler.OnJsonObjectListener() {
				@Override
				public void onJsonObject(JSONObject json) {
					try {
				        // The U12 reply is only logged, and so is a failure; neither changes the
				        // screen.
				        Log.d(TAG, "U12 onApiRequestSuccess json=" + json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},
			new ApiResponseHandler.OnFailureListener() {
				@Override
				public void onFailure() {
			        Log.d(TAG, "U12 onFailuer");
				}
			}
		);
		api.get("U12", params, apiResponseHandler);
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
