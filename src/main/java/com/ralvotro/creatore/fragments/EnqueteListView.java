/*
 * Shows the surveys available for a branch. When the view is created it asks the server for them
 * with request A20, then either opens the single survey's web page straight away or lists the
 * survey titles for the user to pick. The branch id starts from the fragment arguments and goes
 * into the request. It is then replaced by the BranchId the server returns, and every survey URL
 * carries that returned value. mIsSaveBackStack records which of the two outcomes happened and is
 * what isPushBackStack reports. mEnqueteList keeps the parsed list so the click listener can map a
 * tapped row back to its survey.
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

public class EnqueteListView extends BaseFragment {

	private static final String TAG = EnqueteListView.class.getSimpleName();

	private ListView mEnqueteListView;
	private boolean mIsSaveBackStack;

	private String mBranchId;

	private JSONArray mEnqueteList;
	//===========================================================
	// Fragment Methods
	//===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts false, so isPushBackStack reports false until a response with several surveys
		// arrives.
		mIsSaveBackStack = false;

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("branchId")) {
				// When the setting's branchFlag is 0 the request always uses branch "0", even if a
				// branchId argument was passed.
				if(getMMApplication().setting.branchFlag == 0){
					mBranchId = "0";
				}else{
					mBranchId = args.getString("branchId");
				}

				Log.d(TAG,"BranchId=" + mBranchId);
			} else {
				mBranchId = "0";
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.setTitle(6, "", "戻る");

		View view = inflater.inflate(R.layout.enquetelist, container, false);

		mEnqueteListView = view.findViewById(R.id.enqueteListView);

		((MainActivity) getActivity()).selectBottomTab(R.id.buttonHome);

		// The request is sent each time onCreateView runs, so a recreated view fetches the list
		// again.
		getEnqueteList();

		return view;
	}

	/**
	 * アンケートリストを取得
	 */
	private void getEnqueteList() {
		// パラメータ
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext())
				.getDeviceUuid());
		// Sent under the key bid, unlike the exchange list request, which uses BranchId.
		params.put("bid", mBranchId);

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		// When _networkStatus is false no request is made and no error alert is shown, so the list
		// stays empty.
		if (api._networkStatus) {
			ApiResponseHandler apiResponseHandler = createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {

						public void onJsonObject(JSONObject json) {
							try {
								Log.d(TAG, "A20 onApiRequestSuccess json=" + json.toString());

								// The server's BranchId replaces the value from the arguments, and
								// every URL built afterwards, including those built on item click,
								// uses it.
								mBranchId = json.getString("BranchId");

								// A non-zero UniqueEnqId means there is exactly one survey to
								// open. A value of 0 means Option.EnqList is shown as a list, even
								// when that list is empty.
								if(json.getInt("UniqueEnqId") != 0){//アンケートが一個の場合

									mIsSaveBackStack = false;

									Bundle args = new Bundle();

									args.putInt("screenId", Screen.Web);
									String url = NetworkAPI.getAppWebUrl("Enquete");
									// For example, BranchId 3, UniqueEnqId 12 and setting code ABC
									// give the base URL followed by ?bid=3&eid=12&c=ABC.
									url += "?bid=" + mBranchId + "&eid=" + json.getInt("UniqueEnqId") + "&c=" + getMMApplication().setting.code;

									args.putString("url", url);
									args.putString("mTitle", "");
									((MainActivity) getActivity()).changeScreen(args);

								}else{//アンケートが二個以上の場合

									mIsSaveBackStack = true;

									mEnqueteList = json.getJSONObject("Option").getJSONArray("EnqList");

									ArrayList<HashMap<String, String>> titleList = new ArrayList<HashMap<String, String>>();

									HashMap<String, String> map;

									// Each survey becomes one row map whose ItemTitle key the
									// adapter binds to the enqueteName view. Rows keep the order
									// of mEnqueteList, which the click handler relies on when it
									// indexes by position.
									for (int i = 0 ; i< mEnqueteList.length() ; i++){
										map = new HashMap<String, String>();
										map.put("ItemTitle", mEnqueteList.getJSONObject(i).getString("Title"));
										titleList.add(map);
									}

									SimpleAdapter adapter = new SimpleAdapter(getActivity(), titleList,R.layout.enqueteitem,new String[]{"ItemTitle"},new int[]{R.id.enqueteName});
									mEnqueteListView.setAdapter(adapter);


									mEnqueteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											try {
												Bundle args = new Bundle();
												args.putInt("screenId", Screen.Web);
												String url = NetworkAPI.getAppWebUrl("Enquete");
												// position is the clicked row. It reads EnqId as a
												// string, whereas the single-survey path reads
												// UniqueEnqId as an int.
												url += "?bid=" + mBranchId + "&eid=" + mEnqueteList.getJSONObject(position).getString("EnqId") + "&c=" + getMMApplication().setting.code;
												args.putString("url", url);
												args.putString("mTitle", "");
												((MainActivity) getActivity()).changeScreen(args);
											} catch (JSONException je) {
												je.printStackTrace();
											}
										}
									});
								}

							} catch (JSONException je) {
								// A missing or mistyped field shows the error alert. Any other
								// exception is only printed.
								je.printStackTrace();
								showEnqueteListErrors();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new ApiResponseHandler.OnFailureListener() {

						public void onFailure() {
							showEnqueteListErrors();
						}

					});

			api.get("A20", params, apiResponseHandler);
		}
	}

	private void showEnqueteListErrors() {
		showAlert("エラーが発生しました",
				"アンケートリストを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}

	@Override
	public boolean isPushBackStack() {
		return mIsSaveBackStack;
	}

}
