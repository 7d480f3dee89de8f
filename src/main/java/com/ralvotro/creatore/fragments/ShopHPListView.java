/*
 * Fetches the home pages of one branch and shows their titles in a list; tapping one opens it in
 * the web screen. Each time the fragment resumes it sends an A14 request built from constants, the
 * device id and the "branchId" argument. A JSON-object reply is stored on the application as
 * shopHPList, one row is built per HPList entry, and a click listener is installed that records
 * the tapped index and builds the page URL from that stored reply. A failed request or a malformed
 * reply shows an error alert.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the home pages of a branch and opens the selected one in a web screen.
 */
public class ShopHPListView extends BaseFragment {
	
    private static final String TAG = ShopHPListView.class.getSimpleName();
    
	/**
	 * Bound in onCreateView and filled only when the A14 reply arrives, so it is empty until then;
	 * every reply replaces its adapter and click listener.
	 */
	private ListView hpListView;
    
	public ShopHPListView() {
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	super.setTitle(6, "", "\u623b\u308b");
		
    	View view = inflater.inflate(R.layout.shophplist, container, false);
		
		hpListView = view.findViewById(R.id.shopHPListView);
        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fetching here rather than in onCreateView reloads the list every time the fragment comes
		// back to the foreground, not just the first time.
		getShopHPList();
	}

	private void getShopHPList() {
		Bundle args = getArguments();

		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		// The fragment must be created with arguments holding "branchId"; with no argument bundle
		// this line throws before any request is sent.
		params.put("bid", args.getString("branchId"));
		
		final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		// With the network flag off the method returns quietly: no request, no alert, and the list
		// keeps whatever it showed before.
		if (! api._networkStatus) {
			return;
		}
		
		ApiResponseHandler apiResponseHandler = createApiResponseHandler(
			new ApiResponseHandler.OnJsonObjectListener() {
				@Override
				public void onJsonObject(JSONObject json) {
					try {
				        Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject hplistObj)");

						// update application
						getMMApplication().shopHPList = json;
						
						// shopHPList was already replaced above, so a reply missing Option or
						// HPList is still stored on the application; the JSONException it raises
						// here reaches the error alert below.
						JSONArray hplist = json.getJSONObject("Option").getJSONArray("HPList");
						ArrayList<HashMap<String, String>> titleList = new ArrayList<HashMap<String, String>>();
						// Rows are built in array order, one per entry, so list position n always
						// refers to hplist entry n; the click handler depends on this.
						for(int i=0; i<hplist.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("ItemTitle", hplist.getJSONObject(i).getString("Title"));
							titleList.add(map);
						}
						SimpleAdapter adapter = new SimpleAdapter(
							ShopHPListView.this.getActivity(), //実行アクティビティ
							titleList,//リストの各行
							R.layout.shophpitem,//独自のレイアウト
							new String [] {"ItemTitle"}, //抽出するデータのタグ
							new int[]{R.id.shopHpTitle}//上記に対応する表示レイアウトのID
						);
						hpListView.setAdapter(adapter);
						
				        hpListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				                // SimpleAdapter returns the row's own map, so this is the HashMap
				                // built above; it is used only for logging.
				                HashMap<String, String> map = (HashMap<String, String>)hpListView.getItemAtPosition(position);
				                Log.d(TAG, "Selected item index=" + position);
				                Log.d(TAG, "Selected item mTitle=" + map.get("ItemTitle"));
	
				    			getMMApplication().shopHPListSelectedIndex = position;
				                
				    			Bundle args = new Bundle();
				    			args.putInt("screenId", Screen.Web);
				    			
				    			// Example: BranchId "12", HPId "5" and Code "ab" give the base URL
				    			// followed by "?bid=12&seq=5&c=ab". If a key is missing, the
				    			// exception is printed and the URL keeps only the parts appended
				    			// so far, yet the screen still changes.
				    			String url = NetworkAPI.getWebUrl("web01");
				    			try {
									url += "?bid=" + getMMApplication().shopHPList.getString("BranchId");
									url += "&seq=" + hplist.getJSONObject(position).getString("HPId");
									url += "&c=" + getMMApplication().shopHPList.getString("Code");
				    			} catch(JSONException je) {
				    				je.printStackTrace();
				    			}
				    	
				    			args.putString("url", url);
				    			args.putString("mTitle", "");
				    			
				    			((MainActivity)getActivity()).changeScreen(args);
				            }
				        });
					} catch (JSONException e) {
						showShopHPListErrors();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},
			new ApiResponseHandler.OnFailureListener() {
				@Override
				public void onFailure() {
					showShopHPListErrors();
				}
			}
		);
		
		api.get("A14", params, apiResponseHandler);
	}
	
	private void showShopHPListErrors() {
        showAlert("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f", 
        		  "\u5e97\u8217\u60c5\u5831\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093\u304c\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
        		  "\u78ba\u8a8d");
	}
    
    @Override
    public boolean isPushBackStack()    {
        return true;
    }
}
