/*
 * Shows one scratch from the history, passed in as a parcelable, and lets the user mark it as
 * used. The view sets up the scratch paint view with the scratch text, loads an optional
 * background image, and shows the use button only when the scratch's button flag is 1. Pressing
 * the button hides it and asks for confirmation. On confirm, the U08 API is called with the
 * history id, and a successful update downloads the used image and hands it to the paint view.
 * Cancel or any reported failure brings the button back.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.ImageDownloadTask;
import com.ralvotro.creatore.view.common.ScratchDescription;
import com.ralvotro.creatore.view.common.ScratchPaintView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchHistoryUseView extends BaseFragment {
	private static final String TAG = ScratchHistoryUseView.class.getSimpleName();

	private ScratchPaintView mScratchPaintView;
	private ImageView mBackImage;
	private TextView mScratchUseButton;
	/**
	 * Identifier of this history entry, taken from the scratch in onCreateView and sent as
	 * HistoryID when the scratch is used.
	 */
	private int mHistoryID;

	private View.OnClickListener mOnScratchUseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button is hidden while confirming. Cancel or a failed use shows it again.
			mScratchUseButton.setVisibility(View.INVISIBLE);
			confirm("使用してよろしいですか？");
		}
	};

	private View.OnTouchListener mOnScratchTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Turns the button text red while it is pressed and white again on release. Returning
			// false lets the button still handle the touch and fire its click listener.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mScratchUseButton.setTextColor(Color.RED);
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE: {
					mScratchUseButton.setTextColor(Color.WHITE);
					break;
				}
				default:
					break;
			}
			return false;
		}
	};

	public ImageDownloadTask.OnDownloadCompleteListener mOnBackImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
		public void onDownloadComplete(Bitmap bm) {
			// A null bitmap means the download produced no image, and the background is left
			// unchanged.
			if (bm != null) {
				mBackImage.setImageBitmap(bm);
			}
		}
	};

	public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
		public void onDownloadComplete(Bitmap bm) {
			// The bitmap is recycled right after setUsed returns, and a recycled bitmap can no
			// longer be drawn, so setUsed has to be finished with it by then.
			if (bm != null) {
				mScratchPaintView.setUsed(bm);
				bm.recycle();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		super.setTitle(6, "", null);

		Bundle param = getArguments();
		// The caller, such as the history list, must supply the scratch under the key scratch.
		ScratchDescription scratch = param.getParcelable("scratch");

		View view = inflater.inflate(R.layout.scratch, container, false);

		TextView textNoScratch = view.findViewById(R.id.textNoScratch);
		// The shared scratch layout also holds a no-scratch message and a history image, and
		// neither is used when viewing a history entry.
		textNoScratch.setVisibility(View.GONE);

		ImageView historyImage = view.findViewById(R.id.scratchHistory);
		historyImage.setVisibility(View.INVISIBLE);

		mScratchPaintView = view.findViewById(R.id.imageScratch);
		mScratchPaintView.open(getActivity(), scratch.getText());

		mBackImage = view.findViewById(R.id.imageBG);

		mScratchUseButton = view.findViewById(R.id.buttonScratchUse);
		mScratchUseButton.setOnClickListener(mOnScratchUseListener);
		mScratchUseButton.setText(scratch.getButtonName());
		mScratchUseButton.setOnTouchListener(mOnScratchTouchListener);

		// Only a flag of 1 shows the use button; any other value removes it from the layout with
		// GONE.
		if (scratch.getButtonFlag() == 1) {
			mScratchUseButton.setVisibility(View.VISIBLE);
		} else {
			mScratchUseButton.setVisibility(View.GONE);
		}

		mHistoryID = scratch.getHistoryID();

		String imageUrl = scratch.getBackImage();
		// The background download starts only for a non-null, non-empty URL.
		if (imageUrl != null && imageUrl.length() > 0) {
			ImageDownloadTask task = new ImageDownloadTask(getActivity(), mOnBackImageCompleteListener);
			task.execute(imageUrl);
		}
		
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void confirm(String message) {
		new AlertDialog.Builder(getActivity())
			.setTitle("スクラッチを使用")
			.setMessage(message)
			.setNegativeButton("使用", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					useScratch();
				}
			})
			.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Brings back the button that the click listener hid, with its normal white
					// text.
					mScratchUseButton.setTextColor(Color.WHITE);
					mScratchUseButton.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			})
			.show();
	}

	private void useScratch() {
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("HistoryID", Integer.valueOf(mHistoryID));

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		if (api._networkStatus) {
			ApiResponseHandler apiRequestHandler = this.createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {
						@Override
						public void onJsonObject(JSONObject json) {
							try {
								Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
								// Only Update 1 counts as success: the button then stays hidden
								// and the used image is loaded. Any other value, a missing key, or
								// a failed request shows the button again through
								// showUseScratchError.
								int update = json.getInt("Update");
								if (update == 1) {
									String usedImage = json.getString("UsedImage");
									Log.d(TAG, "UsedImage:"+usedImage);
									ImageDownloadTask task = new ImageDownloadTask(getActivity(), mOnUseImageCompleteListener);
									task.execute(usedImage);
								} else {
									showUseScratchError();
								}
							} catch (JSONException jsone) {
								showUseScratchError();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						@Override
						public void onFailure() {
							showUseScratchError();
						}
					}
			);
			api.get("U08", params, apiRequestHandler);
		}
	}

	private void showUseScratchError() {
		mScratchUseButton.setVisibility(View.VISIBLE);
		showAlert("エラーが発生しました", "申し訳ございませんが再度お試しください。", "確認");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
