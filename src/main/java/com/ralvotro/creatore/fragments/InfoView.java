/*
 * Builds the info tab as a column of buttons fetched from the server each time the fragment
 * resumes. onCreateView inflates the layout, shows the top image when one exists and highlights
 * the info tab; onResume then calls getInfoTabMenu, which sends request "A37" and, on a JSON array
 * reply, parses it into InfoDetail records and rebuilds the buttons. Each button carries its menu
 * ID and URL as view tags, and one shared click listener reads them to pick the next screen. The
 * response handler uses mInfoDetails and mLayoutButtons, so onCreateView must have set them before
 * a reply arrives.
 */
package com.ralvotro.creatore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Setting;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoView extends BaseFragment {
	private static final String TAG = InfoView.class.getSimpleName();

	/**
	 * Keys for View.setTag(int, Object); each generated button stores its menu ID and URL under
	 * them so the single click listener can read both back.
	 */
	private static final int TagMenuID = 0x10000000;
	private static final int TagURL = 0x10000001;

	private LinearLayout mLayoutButtons;

	/**
	 * Entries kept after filtering, in the order the server sent them; rebuilt on every response.
	 */
	private ArrayList<InfoDetail> mInfoDetails;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setTitle(2, "", null);
		View view = inflater.inflate(R.layout.info, container, false);

		mLayoutButtons = view.findViewById(R.id.layout_buttons);
		mInfoDetails = new ArrayList<InfoDetail>();

		ImageView bg = view.findViewById(R.id.imageBG);
		if (mTopImageBitmap != null) {
			bg.setImageBitmap(mTopImageBitmap);
			bg.setVisibility(View.VISIBLE);
		} else {
			bg.setVisibility(View.INVISIBLE);
		}

		((MainActivity) this.getActivity()).selectBottomTab(R.id.buttonInfo);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so coming back to the tab refetches the menu and redraws the
		// buttons.
		getInfoTabMenu();
	}

	/**
	 * Reset to false at the start of each response and set true only when a menu ID 1 entry is
	 * kept.
	 */
	private boolean mBeaconUse = false;

	private void getInfoTabMenu() {
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("c", this.getMMApplication().setting.code);
		params.put("ver", Constants.VERSION);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		// When the network flag is false no request is sent and whatever buttons are already shown
		// stay unchanged.
		if (api._networkStatus) {
			ApiResponseHandler apiRequestHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
				@Override
				public void onJsonArray(JSONArray json) {
					// Clearing first keeps repeated resumes from stacking duplicate entries.
					mInfoDetails.clear();
					mBeaconUse = false;
					// A JSONException ends parsing at the bad element, but entries read before it
					// are still turned into buttons; for example, in a four-item array whose third
					// item lacks InfoMenuTitle, two buttons appear.
					try {
						for (int i = 0; i < json.length(); i++) {
							JSONObject infoObj = json.getJSONObject(i);
							InfoDetail infoDetail = new InfoDetail(infoObj);
							if (infoDetail.mMenuID == 1) {
								// Beacon menu is shown only on devices that support beacons
								if (!((MainActivity) getActivity()).isBeaconSupport()) {
									continue;
								}
								mBeaconUse = true;
							}
							mInfoDetails.add(infoDetail);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Setting setting = getMMApplication().setting;
					int backColor = setting.buttonColor;
					int textColor = setting.buttonTextColor;
					int w = getResources().getDimensionPixelOffset(R.dimen.info_button_width);
					int h = getResources().getDimensionPixelOffset(R.dimen.info_button_height);
					int mb = getResources().getDimensionPixelOffset(R.dimen.info_button_mb);
					int mt = getResources().getDimensionPixelOffset(R.dimen.info_button_mt);
					// Old buttons are removed so the layout matches the freshly built list
					// exactly.
					mLayoutButtons.removeAllViews();
					for (InfoDetail infoDetail : mInfoDetails) {
						Context context = getActivity().getApplicationContext();
						MMButton button = new MMButton(context, null, R.style.AppTheme);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
						// With mt = 20 and mb = 10, the first button gets a top margin of 20 and
						// each later one a top margin of 10.
						layoutParams.setMargins(0, mt, 0, mb);
						// Only the first button uses the top margin
						mt = mb;
						button.setLayoutParams(layoutParams);
						button.setBackgroundColor(backColor);
						button.setTextColor(textColor);
						button.setText(infoDetail.mTitle);
						button.setTextSize(16f);
						// The int is boxed to Integer here; onClick casts it back the same way.
						button.setTag(TagMenuID, infoDetail.mMenuID);
						button.setTag(TagURL, infoDetail.mUrl);
						button.setOnClickListener(mOnButtonClickListener);
						mLayoutButtons.addView(button);
					}
				}
			}, new ApiResponseHandler.OnFailureListener() {
				@Override
				public void onFailure() {
					Log.d("Debug", "failuer");
				}
			});

			api.get("A37", params, apiRequestHandler);
		}
	}

	private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// IDs 1 to 5 open fixed screens, 6 opens the about screen with a URL, and any other ID
			// opens the generic web screen with the entry's URL, which is an empty string when
			// WebUrl was absent.
			int menuID = (Integer) v.getTag(TagMenuID);
			String url = (String) v.getTag(TagURL);
			Bundle bundle = new Bundle();
			switch (menuID) {
			case 1:
				changeScreen(Screen.InfoBeaconList);
				break;
			case 2:
				changeScreen(Screen.InfoContact);
				break;
			case 3:
				changeScreen(Screen.InfoTransferTop);
				break;
			case 4:
				changeScreen(Screen.InfoRegulation);
				break;
			case 5:
				changeScreen(Screen.InfoPrivacyPolicy);
				break;
			case 6:
				bundle.putInt("screenId", Screen.InfoAboutApp);
				// Appends the same version sent as the "ver" parameter of the menu request.
				bundle.putString("url", url + Constants.VERSION);
				bundle.putString("mTitle", "");
				changeScreen(Screen.InfoAboutApp, bundle);
				break;
			default:
				bundle.putInt("screenId", Screen.InfoFree);
				bundle.putString("url", url);
				bundle.putString("mTitle", "");
				changeScreen(Screen.InfoFree, bundle);
			}
		}
	};

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	private static class InfoDetail {
		public InfoDetail(JSONObject json) throws JSONException {
			// InfoMenuID and InfoMenuTitle are required, and a missing one throws and stops the
			// parse loop in the caller; WebUrl is optional.
			mMenuID = json.getInt("InfoMenuID");
			mTitle = json.getString("InfoMenuTitle");
			if (json.has("WebUrl"))
				mUrl = json.getString("WebUrl");
			else
				mUrl = "";
		}

		private int mMenuID;
		private String mTitle;
		private String mUrl;
	}

}
