/*
 * Shows a saved list of titled links and opens the one tapped. The list is read as Gson JSON from
 * the "WebList" preferences, and WebListAdapter shows each entry's title. A tap is routed by the
 * URL's prefix: the app's custom scheme goes straight to a screen, web links open the HomeWeb
 * screen, mailto and tel links go to the mail and dialer apps, and "map" entries open the HomeMap
 * screen.
 */
package com.ralvotro.creatore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.SchemeParse;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.WebInfo;
import com.ralvotro.creatore.common.WebInfoList;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WebListView extends BaseFragment {
	private static final String TAG = WebListView.class.getSimpleName();
	WebInfoList mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// ActionBarの設定
		super.setTitle(6, "", null);
		View view = inflater.inflate(R.layout.weblist, container, false);
    	// Nothing in this class writes under "WebListKey"; it is only read here.
    	SharedPreferences sp = getActivity().getSharedPreferences("WebList", Context.MODE_PRIVATE);
    	String json = sp.getString("WebListKey", "");
    	Gson gson = new Gson();
    	mList = gson.fromJson(json, WebInfoList.class);
    	// 一覧が保存されていなければ(空文字はnullになる)空の一覧を表示する
    	if (mList == null) {
    		mList = new WebInfoList();
    	}
		ListView listView = view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "OnClick:" + mList.get(position).getUrl());

				Bundle arg = new Bundle();
				String url = mList.get(position).getUrl();
				// Same custom-scheme parsing as the home WebView: "screenId" selects the screen
				// and other pairs become String extras. Here the screen changes at once, and a URL
				// without a screenId does nothing.
				if (url.startsWith("jp.ajg.creatore://")) {
	        		Bundle bundle = new Bundle();
	        		int screenID = Screen.None;

	        		Uri uri = Uri.parse(url);

	        		HashMap<String, String> params = SchemeParse.parse(uri, getMMApplication().setting, getActivity().getApplicationContext());

	        		for (String key : params.keySet()) {
	        			String value = params.get(key);

	        			switch (key) {
	        				case "screenId":
	        					screenID = Integer.parseInt(value);
	        					break;
	    					default:
	    						bundle.putString(key, value);
	        			}
	        		}

	        		if (screenID != Screen.None) {
	        			((MainActivity)getActivity()).changeScreen(screenID, bundle);
	        		}
				} else if(url.startsWith("http")){
					arg.putInt("screenId", Screen.HomeWeb);
					arg.putString("url", mList.get(position).getUrl());
					arg.putString("mTitle", "");
					((MainActivity)getActivity()).changeScreen(Screen.HomeWeb, arg);
				} else if(url.startsWith("mailto")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(url));
					try{
						WebListView.this.startActivity(intent);
					}catch (Exception e){
						Toast.makeText(WebListView.this.getActivity(), "メールの送信に失敗しました。", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else if(url.startsWith("tel")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try{
						WebListView.this.startActivity(intent);
					}catch (Exception e){
						Toast.makeText(WebListView.this.getActivity(), "電話をかけることに失敗しました。", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else if(url.startsWith("map")){
					// Drops the four-character prefix such as "map:" and splits the rest on commas
					// into name, address, latitude and longitude, e.g. "map:Shop,Tokyo,35.6,139.7"
					// yields all four parts.
					String urlData = url.substring(4);
					String[] location = urlData.split(",");

					String shopName = "";
					if (urlData.length() > 0) {
						shopName = location[0];
					}
					arg.putString("shopName", shopName);

					String address = "";
					if (location.length > 1) {
						address = location[1];
					}
					arg.putString("shopAddress", address);

					String latitude = "";
					String longitude = "";
					// Coordinates are used only when exactly four parts exist. Because split drops
					// trailing empty strings, "map:Shop,Tokyo,," gives two parts and goes to
					// geocoding.
					if (location.length == 4) {
						latitude = location[2];
						longitude = location[3];
					} else {
						// 住所からの座標検索は通信するので、UIスレッドの外で行ってから地図を開く
						final MainActivity activity = (MainActivity)getActivity();
						final String geoAddress = address;
						new Thread(new Runnable() {
							@Override
							public void run() {
								// If geocoding finds nothing or throws IOException, the map still
								// opens, with empty coordinates.
								String latitude = "";
								String longitude = "";
								Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
								int maxResult = 1;
								try{
									List<Address> list_address = geocoder.getFromLocationName(geoAddress, maxResult);
									if(list_address != null && list_address.size() > 0){
										Address add = list_address.get(0);
										latitude = "" + add.getLatitude();
										longitude = "" + add.getLongitude();
									}

								} catch (IOException e){
									e.printStackTrace();
								}
								arg.putString("shopLatitude", latitude);
								arg.putString("shopLongitude", longitude);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// changeScreen runs on the UI thread because the lookup
										// finished on a worker thread.
										activity.changeScreen(Screen.HomeMap, arg);
									}
								});
							}
						}).start();
						// Returning here stops the code below from opening the map before the
						// coordinates are known.
						return;
					}
					arg.putString("shopName", shopName);
					arg.putString("shopAddress", address);
					arg.putString("shopLatitude", latitude);
					arg.putString("shopLongitude", longitude);

					((MainActivity)getActivity()).changeScreen(Screen.HomeMap, arg);
				}

			}

		});
		WebListAdapter adapter = new WebListAdapter(getActivity(), mList);
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter keeps its own reference to the list, so clearing this field does not empty
		// it.
		mList = null;
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	private static class WebListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private WebInfoList mWebInfoList;
		WebListAdapter(final Context context, final WebInfoList list) {
			mWebInfoList = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mWebInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mWebInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			View view;
			// A recycled row keeps its TextView in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.web_list_item_layout, parent, false);
				textView = view.findViewById(R.id.textView);
				view.setTag(textView);
			} else {
				view = convertView;
				textView = (TextView)convertView.getTag();
			}
			WebInfo data = mWebInfoList.get(position);
			textView.setText(data.getTitle());
			return view;
		}
    }

}
