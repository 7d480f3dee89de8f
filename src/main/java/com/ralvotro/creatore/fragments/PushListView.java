/*
 * Shows the push notifications for one branch as a list of titles and dates, and opens the chosen
 * one in the web screen. Each onResume fetches the list again from the A12 API using the branchId
 * argument, replaces mPushList and builds a new adapter from it. The item click handler then reads
 * the PushId at the same position from mPushList. The title bar's left button goes either to the
 * BottomInfo screen or back to the previous screen, depending on a flag on the application object.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.MMApplication;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Utils;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PushListView extends BaseFragment {
	private static final String TAG = PushListView.class.getSimpleName();

	private ListView mPushListView;
	/**
	 * Rows of the fetched list, keyed ItemTitle, ItemDate and PushId; only the first two are bound
	 * to row views, and PushId is kept for building the detail URL.
	 */
	private ArrayList<HashMap<String, String>> mPushList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setTitle(6, "", "戻る");

		// The left button belongs to the activity's shared title frame, so each view creation sets
		// a new listener, which replaces whatever listener another screen set on it.
		Button leftBtn = ((MainActivity)this.getActivity()).getMainTitleFrameLayout().findViewById(R.id.main_title_leftBtn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Left Button Clicked");
				MMApplication application = (MMApplication) getActivity().getApplication();
				// When the screen was reached from a push, the flag is cleared before leaving so
				// that a later visit uses normal back navigation.
				if (application.returnFromPush) {
					application.returnFromPush = false;
					changeScreen(Screen.BottomInfo);
				} else {
					getActivity().onBackPressed();
				}
			}
		});

		View view = inflater.inflate(R.layout.pushlist, container, false);
		mPushListView = view.findViewById(R.id.pushListView);
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonInfo);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching in onResume reloads the list each time the fragment comes back to the front,
		// not only when its view is created.
		getPushList();
	}

	private void getPushList() {
		Bundle args = getArguments();

		final RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		// The caller must put a branchId string in the arguments; it is sent here as bid and used
		// again in the detail URL.
		params.put("bid", args.getString("branchId"));

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		// With the network flagged as down, the request is skipped and no error is shown; the list
		// keeps whatever adapter it had.
		if (api._networkStatus) {
			ApiResponseHandler apiResponseHandler = this.createApiResponseHandler(
					new ApiResponseHandler.OnJsonArrayListener() {
						@Override
						public void onJsonArray(JSONArray json) {
							try {
								Log.d(TAG, "A12 onApiRequestSuccess json=" + json.toString());
								mPushList = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> item;
								// Each element needs Title, Date and PushId. A missing key throws
								// JSONException, which shows the error alert and leaves the
								// adapter unset for this response. Date arrives as yyyyMMdd and is
								// reformatted with Japanese year, month and day markers.
								for (int i = 0; i < json.length(); i++) {
									item = new HashMap<String, String>();
									item.put("ItemTitle", json.getJSONObject(i).getString("Title"));
									item.put("ItemDate", Utils.DateToStr(Utils.StrToDate(json.getJSONObject(i).getString("Date"), "yyyyMMdd"), "yyyy年MM月dd日"));
									item.put("PushId", json.getJSONObject(i).getString("PushId"));
						            mPushList.add(item);
						        }
								// The response can arrive after the fragment has been detached,
								// when getActivity() returns null and no adapter can be built.
								if (getActivity() != null) {
							        SimpleAdapter adapter = new SimpleAdapter(getActivity(), 
							        		mPushList,
							                R.layout.pushitem,
							                new String[] {"ItemTitle",
							                              "ItemDate"},
							                new int[] {R.id.pushItemTitle,
							                           R.id.pushItemDate}
							        );

							        mPushListView.setAdapter(adapter);

							        mPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							            @Override
							            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							                HashMap<String, String> item = (HashMap<String, String>)mPushListView.getItemAtPosition(position);
							                Log.d(TAG, "Selected item index="+position);
							                Log.d(TAG, "Selected item mTitle=" + item.get("ItemTitle"));
											String bid = getArguments().getString("branchId");

											Bundle param = new Bundle();
											param.putInt("screenId", Screen.Web);

											String url = NetworkAPI.getAppWebUrl("pushInfo");
											// The detail URL carries the shop, OS, device id,
											// branch and the selected PushId as query parameters.
											// The position indexes mPushList correctly because the
											// adapter was built from that same list, in the same
											// order.
											url = url + "?s=51600&os=Android&id=" + getMMApplication().uuid + "&bid=" + bid + "&PushId=" + mPushList.get(position).get("PushId");

											param.putString("url", url);
											param.putString("mTitle", "");

											((MainActivity)getActivity()).changeScreen(param);
							            }
							        });
								}
							} catch (JSONException e) {
								showPushListErrors();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						@Override
						public void onFailure() {
							showPushListErrors();
						}
					}
			);
			api.get("A12", params, apiResponseHandler);
		}
	}

	private void showPushListErrors() {
		showAlert("エラーが発生しました", "プッシュ詳細情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
