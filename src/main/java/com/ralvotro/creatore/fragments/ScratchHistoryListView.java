/*
 * Lists the device's scratch history for one branch and opens the use screen for a chosen entry.
 * The list and the adapter are created with the view and share one ArrayList. The A26 response
 * appends ScratchDescription objects to that list and then notifies the adapter, and the click
 * listener reads from the same list by position. Each row shows the scratch text and its expiry,
 * formatted from the raw yyyyMMdd value.
 */
package com.ralvotro.creatore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.ScratchDescription;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchHistoryListView extends BaseFragment {
	private static final String TAG = ScratchHistoryListView.class.getSimpleName();

	private ScratchHistoryAdapter mAdapter;
	/**
	 * The same list object is held by mAdapter, so rows appear by adding to this list and then
	 * calling notifyDataSetChanged.
	 */
	private ArrayList<ScratchDescription> mScratchList;

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position matches mScratchList because the adapter reads this same list. The
			// whole ScratchDescription is passed as a parcelable to the ScratchHistoryUse screen.
			ScratchDescription item = mScratchList.get(position);
			Bundle param = new Bundle();
			param.putInt("screenId", Screen.ScratchHistoryUse);
			param.putParcelable("scratch", item);
			((MainActivity)getActivity()).changeScreen(param);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		super.setTitle(6, "", null);

		View view = inflater.inflate(R.layout.scratchhistory, container, false);

		// A fresh list is made each time the view is created, so entries from an earlier view are
		// not carried over; the request started below fills it.
		mScratchList = new ArrayList<ScratchDescription>();
		ListView list = view.findViewById(R.id.scratchList);
		list.setOnItemClickListener(mOnItemClickListener);

		mAdapter = new ScratchHistoryAdapter(getActivity(), mScratchList);
		list.setAdapter(mAdapter);

		// The list is fetched once per view creation, unlike the push list and regulation screens,
		// which fetch in onResume.
		getScratchHistory();
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter = null;
	}

	private void getScratchHistory() {
		Bundle args = getArguments();

		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		// The caller must put the branch under the key bid in the arguments.
		params.put("bid", args.getString("bid"));
		
		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		if (api._networkStatus) {
			ApiResponseHandler apiResponseHandler = this.createApiResponseHandler(
					new ApiResponseHandler.OnJsonArrayListener() {
						@Override
						public void onJsonArray(JSONArray json) {
							try {
								final int COUNT = json.length();
								// If an element fails to parse, the entries before it stay in the
								// list and are shown.
								for (int i = 0; i < COUNT; i++) {
									JSONObject scratchJson = json.getJSONObject(i);
									ScratchDescription scratch = new ScratchDescription(scratchJson);
									mScratchList.add(scratch);
								}
								mAdapter.notifyDataSetChanged();
							} catch (JSONException jsone) {
								mAdapter.notifyDataSetChanged();
								showGetScratchErrors();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						@Override
						public void onFailure() {
							showGetScratchErrors();
						}
					}
			);
			api.get("A26", params, apiResponseHandler);
		}
	}

	private void showGetScratchErrors() {
		showAlert("エラーが発生しました", "申し訳ございませんが再度お試しください。", "確認");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	/**
	 * Binds each ScratchDescription to a row showing its text and a formatted expiry. Item ids are
	 * simply the positions.
	 */
	private static class ScratchHistoryAdapter extends BaseAdapter {
		private ArrayList<ScratchDescription> mList;
		private LayoutInflater mInflater;

		public ScratchHistoryAdapter(Context context, ArrayList<ScratchDescription> list) {
			mList = list;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated, and its two TextViews cached in a
			// ViewHolder tag, only when no old row is offered for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.scratchhistoryitem, parent, false);
				holder = new ViewHolder();
				holder.mTextView = convertView.findViewById(R.id.textView);
				holder.mExpiryDateView = convertView.findViewById(R.id.expiryDateView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			ScratchDescription scratch = mList.get(position);

			// Expiry date arrives as yyyyMMdd, or "0" when there is no limit
			String expiryDate = scratch.getExpiryDate();
			String text;
			if (expiryDate.equals("0")) {
				text = "期限なし";
			} else {
				// An eight-digit value is split at indexes 4 and 6 into year, month and, from
				// index 6 on, day. The parts are then joined with Japanese date markers plus a
				// trailing marker meaning "until".
				String year = expiryDate.substring(0, 4);
				String month = expiryDate.substring(4, 6);
				String day = expiryDate.substring(6);
				text =  year + "年" + month + "月" + day + "日まで";
			}

			holder.mTextView.setText(scratch.getText());
			holder.mExpiryDateView.setText(text);
			return convertView;
		}
	}

	/**
	 * Caches a row's two views so that getView does not look them up again when the row is
	 * recycled.
	 */
	private static class ViewHolder {
		public TextView mTextView;
		public TextView mExpiryDateView;
	}
}
