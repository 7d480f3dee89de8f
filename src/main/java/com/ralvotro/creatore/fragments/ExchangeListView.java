/*
 * Lists the items that can be exchanged at one branch and opens an item's web page when its row is
 * tapped. The list is fetched from the server with request A11 when the view is created. The
 * branch id and tp come from the fragment arguments and are sent with the request. They are then
 * reused in the tapped item's URL together with the response's Code. The response object and its
 * item array are kept in fields so the click listener can read them after the list is built.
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

public class ExchangeListView extends BaseFragment {

	private static final String TAG = ExchangeListView.class.getSimpleName();

	private String mTp;
	private String mBranchId;

	private ListView mExchangeListView;

	private JSONArray mExchangeList;
	private JSONObject mExchangeObject;

	//===========================================================
	// Fragment Methods
	//===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either key may be absent, in which case its field stays null.
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("branchId")) {
				mBranchId = args.getString("branchId");
				Log.d(TAG,"BranchId=" + mBranchId);
			}

			if(args.containsKey("tp")){
				mTp = args.getString("tp");
				Log.d(TAG,"Tp=" + mTp);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.setTitle(6, "", "戻る");

		View view = inflater.inflate(R.layout.exchangelist, container, false);

		mExchangeListView = view.findViewById(R.id.exchangeListView);

		getExchangeList();

		return view;
	}

	/**
	 * 交換商品リストを取得
	 */
	private void getExchangeList() {
		// パラメータ
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext())
				.getDeviceUuid());

		Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("tp", mTp);
		// The branch is sent under the key BranchId here, not bid as in the survey request.
		params.put("BranchId", mBranchId);

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		if (api._networkStatus) {
			ApiResponseHandler apiResponseHandler = createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {

						public void onJsonObject(JSONObject json) {
							try {
								Log.d(TAG, "A11 onApiRequestSuccess json=" + json.toString());

								// Kept whole so the click handler can read Code from it later.
								mExchangeObject = json;
								mExchangeList = json.getJSONObject("Option").getJSONArray("ItemList");

								ArrayList<HashMap<String, String>> titleList = new ArrayList<HashMap<String, String>>();

								HashMap<String, String> map;

								// Row i shows the ItemName of item i, so a clicked position
								// indexes mExchangeList directly.
								for (int i = 0 ; i< mExchangeList.length() ; i++){
									map = new HashMap<String, String>();
									map.put("ItemTitle", mExchangeList.getJSONObject(i).getString("ItemName"));
									titleList.add(map);
								}

								SimpleAdapter adapter = new SimpleAdapter(getActivity(), titleList,R.layout.exchangeitem,new String[]{"ItemTitle"},new int[]{R.id.exchangeTitle});
								mExchangeListView.setAdapter(adapter);

								//リスト項目をクリックしたときの処理
								mExchangeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

										Bundle args = new Bundle();
										args.putInt("screenId", Screen.Web);
										String url = NetworkAPI.getWebUrl("web02");
										try {
											// If any field is missing, the exception is only
											// printed and the screen still opens with the bare
											// web02 base URL. For example, bid 3, tp 1, ItemId 45
											// and Code ABC give ?bid=3&type=1&exid=45&c=ABC after
											// the base URL.
											url += "?bid=" + mBranchId + "&type=" + mTp + "&exid=" + mExchangeList.getJSONObject(position).getString("ItemId") + "&c=" + mExchangeObject.getString("Code");
										} catch (JSONException je) {
											je.printStackTrace();
										}
										args.putString("url", url);
										args.putString("mTitle", "");
										((MainActivity) getActivity()).changeScreen(args);
									}
								});

							} catch (JSONException je) {
								// A JSON error shows the alert without printing the trace. Other
								// exceptions are only printed.
								showExchangeListErrors();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new ApiResponseHandler.OnFailureListener() {

						public void onFailure() {
							showExchangeListErrors();
						}

					});

			api.get("A11", params, apiResponseHandler);
		}
	}

	private void showExchangeListErrors() {
		showAlert("エラーが発生しました",
				"交換商品情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}

	@Override
	public boolean isPushBackStack() {
		// Always true, whatever the response.
		return true;
	}
}
