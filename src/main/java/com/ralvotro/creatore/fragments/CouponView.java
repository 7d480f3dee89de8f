/*
 * Shows the device's coupons for the branch given in the fragment arguments as swipeable pages,
 * with a row of dots marking the current page. onCreateView reads the optional coupon id and then
 * calls getVariantCoupon, which requests A28 and, on success, parses each entry into a
 * CouponDetail, inflates one page per kept coupon and installs the pages in an MMViewPagerAdapter.
 * A use button on a page opens either a yes/no dialog or a code-entry dialog, depending on the
 * coupon's button flag, and both lead to useCoupon, which posts to U10. Before that request, the
 * dialog stores the page's stamp image in mUsedImageView, and mOnUseImageCompleteListener later
 * reads that field to show the downloaded image. dotViews and viewList are rebuilt on each A28
 * response and are read by the page-change listener.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that builds every coupon page once, from a single A28 response, and hands the finished
 * views to the pager.
 */
public class CouponView extends BaseFragment {

	private static final String TAG = CouponView.class.getSimpleName();

	private ViewPager mViewPager;
	/**
	 * Holds the page-indicator dots, one per page, in page order.
	 */
	private LinearLayout mViewPoints;//含有下标的liner

    /**
     * Pages in the order they were built; the adapter reads this same list, so a page's index here
     * is its pager position.
     */
    private ArrayList<View> viewList;
    /**
     * Dots indexed by page position and sized from the length of the response array, so it can
     * have more slots than there are kept pages.
     */
    private ImageView[] dotViews;

    /**
     * When null, every coupon in the response is shown; otherwise only coupons whose CouponId
     * equals this value are shown.
     */
    private String mCouponId;
    /**
     * Stamp image of the page whose coupon was last confirmed for use; it is set just before the
     * U10 request and read when the used-image download finishes.
     */
    private ImageView mUsedImageView;
    
    /**
     * CouponDetail objects for the kept coupons, in the same order as viewList.
     */
    private ArrayList<CouponDetail> mCouponList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.setTitle(6, "" , "戻る");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.coupon, container, false);

        mViewPager = view.findViewById(R.id.couponViewPager);
        mViewPoints = view.findViewById(R.id.indexViewGroup);

        mUsedImageView = null;
        // 生成coupon.
        mCouponList = new ArrayList<CouponDetail>();
        
		// Reset on each view creation so that an id from an earlier set of arguments cannot filter
		// this load; the code expects arguments to be set.
		mCouponId = null;
		Bundle args = getArguments();
		if (args.containsKey("id")) {
			mCouponId = args.getString("id");
		}
        // クーポン表示する.
        getVariantCoupon(inflater);

        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
        
        return view;
    }

    /**
     * Requests the coupon list and builds the pager from it; when the network status flag is
     * false, nothing is sent and no error is shown.
     */
    private void getVariantCoupon(LayoutInflater inflater) {
		Bundle args = getArguments();
    	// クーポンを取得する
    	RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		// Each request identifies the device by the UUID from DeviceUuidFactory.
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("bid", args.getString("branchId"));
		// pubid is sent only when the arguments carry it; the same value later decides whether
		// updatePopupCoupon runs.
		if (args.containsKey("pubid")) {
			params.put("pubid", Integer.valueOf(args.getInt("pubid")));
		}
		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if(api._networkStatus) {
			ApiResponseHandler responseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
				
				// Runs on a successful A28 reply, whether or not parsing succeeds, and afterwards
				// always resets the application's popupCouponId to 0.
				@Override
				public void onJsonArray(JSONArray json) {
					viewList = new ArrayList<View>();
					dotViews = new ImageView[json.length()];
					try {
						int buttonColor = getMMApplication().setting.buttonColor;
						int buttonTextColor = getMMApplication().setting.buttonTextColor;
						// Clears dots from any earlier load so the indicator matches only the
						// pages built here.
						mViewPoints.removeAllViews();
						for (int i = 0; i < json.length(); i++) {
							JSONObject couponObj = json.getJSONObject(i);
			                CouponDetail couponDetail = new CouponDetail(couponObj);
			                // The filter check; for example, with mCouponId "12" and a response of
			                // ids "10", "12" and "15", only one page and one dot are built.
			                if ( null == mCouponId || couponDetail.getCouponId().equals(mCouponId) ) {
			                	mCouponList.add(couponDetail);
			                    // Generating View.
			                    View couponView = inflater.inflate(R.layout.couponitem, null);
			                    View couponLayout = couponView.findViewById(R.id.couponLayout);
			                    couponLayout.setBackgroundColor(0xff8040);
			                    View view = couponView.findViewById(R.id.couponLayout);
			                    view.setBackgroundColor(couponDetail.mBackColor);
			                    TextView textView = couponView.findViewById(R.id.titleTextView);
			                    textView.setText(couponDetail.getCouponTitle());
			                    textView.setTextColor(couponDetail.getTitleTextColor());
			                    textView.setBackgroundColor(couponDetail.getTitleBackColor());
			                    
			                    ImageView couponImageView = couponView.findViewById(R.id.couponImageView);
			                    // The coupon image is loaded through Picasso, with a spinner shown
			                    // while loading, only when CouponImageFlag was 1; otherwise the
			                    // image view is removed from the layout.
			                    if ( couponDetail.isCouponImageFlag() ) {
			                    	couponImageView.setVisibility(View.VISIBLE);
			                    	Uri couponImageUri = Uri.parse(couponDetail.getCouponImageUrl());
				                    Picasso.with(getActivity())
				    	            .load(couponImageUri)
				    	            .placeholder(R.drawable.loading_spinner)
				    	            .into(couponImageView);
			                    } else {
			                    	couponImageView.setVisibility(View.GONE);
			                    }

			                    
			                    textView = couponView.findViewById(R.id.bodyTextView);
			                    textView.setText(couponDetail.getCouponBody());
			                    textView.setTextColor(couponDetail.getTextColor());
			                    
			                    view = couponView.findViewById(R.id.border_line);
			                    view.setBackgroundColor(couponDetail.getTextColor());
			                    
			                    textView = couponView.findViewById(R.id.guideTextView);
			                    // An empty Guide hides both the guide text and its heading; a
			                    // missing Guide key instead gets the CouponDetail default text, so
			                    // the guide stays visible.
			                    if (couponDetail.getGuide().length() > 0) {
			                    	textView.setText(couponDetail.getGuide());
			                    	textView.setTextColor(couponDetail.getTextColor());
			                    	textView = couponView.findViewById(R.id.textGuideHead);
			                    	textView.setTextColor(couponDetail.getTextColor());
			                    } else {
			                    	textView.setVisibility(View.GONE);
			                    	couponView.findViewById(R.id.textGuideHead).setVisibility(View.GONE);
			                    }

			                    textView = couponView.findViewById(R.id.useTimesHead);
			                    textView.setTextColor(couponDetail.getTextColor());
			                    textView = couponView.findViewById(R.id.textView7);
			                    textView.setTextColor(couponDetail.getTextColor());

			                    // An empty Expiry string, which is also the value when the key is
			                    // missing, hides the whole expiry row.
			                    String expire = couponDetail.getExpire();
			                    view = couponView.findViewById(R.id.expireLayout);
			                    if( expire.length() > 0) {
			                    	view.setVisibility(View.VISIBLE);
			                    	textView = couponView.findViewById(R.id.expiryDateView);
			                        textView.setText(expire);
			                    	textView.setTextColor(couponDetail.getTextColor());
			                    } else {
			                    	view.setVisibility(View.GONE);
			                    }
			                    
			                    textView = couponView.findViewById(R.id.usetimesTextView);
			                    TextView btn = couponView.findViewById(R.id.useButton);
			                    int btnFlag = couponDetail.mButtonFlag;
			                    // A button flag of 0 hides the use count, its heading and the
			                    // button; any other value shows them and wires the button to a
			                    // click listener.
			                    if (  btnFlag != 0 ) {
			                    	String useTimesText = Integer.toString(couponDetail.getUseTimes()) + "回";
				                    textView.setText(useTimesText);
				                    textView.setTextColor(couponDetail.getTextColor());
			                    	btn.setTextColor(buttonTextColor);
			                    	btn.setBackgroundColor(buttonColor);
				                    btn.setText(couponDetail.getButtonName());
				                    // The listener captures this page's own stamp image, button
				                    // and scroll view, so a dialog acts on the page that was
				                    // tapped.
				                    OnUseBtnClickListener listener = new OnUseBtnClickListener();
				                    listener.couponId = couponDetail.getCouponId();
				                    listener.imageView = couponView.findViewById(R.id.usedImageView);
				                    listener.useButton = btn;
				                    listener.scrollView = couponView.findViewById(R.id.scrollView);
				                    listener.buttonFlag = btnFlag;
				                    btn.setOnClickListener(listener);
			                    } else {
			                    	//間隔を調整
			                    	textView.setVisibility(View.GONE);
			                    	couponView.findViewById(R.id.useTimesHead).setVisibility(View.GONE);
			                    	btn.setVisibility(View.GONE);
			                    }
			                    viewList.add(couponView);
			                    // Each dot is a 10×10 pixel view with 5 pixels of margin on the
			                    // left and right.
			                    ImageView imageView = new ImageView(getActivity());
			                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
			                    params.setMargins(5, 0, 5, 0);
			                    imageView.setLayoutParams(params);
			                    // A dot is indexed by its page, the coupon's place in viewList.
			                    int page = viewList.size() - 1;
			                    dotViews[page] = imageView;
			                    // Page 0 starts focused, which matches the setCurrentItem(0) call
			                    // after the loop.
			                    if (page == 0) {
			                    	dotViews[page].setBackgroundResource(R.drawable.page_indicator_focused);
			                    } else {
			                    	dotViews[page].setBackgroundResource(R.drawable.page_indicator_unfocused);
			                    }
			                    mViewPoints.addView(dotViews[page]);
			                }
			            }
			            
						// 设置Adapter.
						mViewPager.setAdapter(new MMViewPagerAdapter(viewList));
						// 绑定回调.
						mViewPager.addOnPageChangeListener(new NavigationPageChangeListener());
						mViewPager.setCurrentItem(0);
						// The popup update is sent only for a non-zero pubid when the Push
						// argument is false; a pubid of 0 or a push launch skips it.
						int pubid = getArguments().getInt("pubid", 0);
						boolean push = getArguments().getBoolean("Push", false);
						if (pubid != 0 && !push) {
							updatePopupCoupon(pubid);
						}
		            } catch (JSONException e) {
		            	// Any parse or build error, JSON or otherwise, ends the loop and shows the
		            	// fetch-error alert; pages built before the error are not installed.
		            	e.printStackTrace();
		            	showGetCouponErrors();
		            } catch (Exception e) {
		            	e.printStackTrace();
		            	showGetCouponErrors();
		            }
					//clean global popup_id.
					getMMApplication().setting.popupCouponId = 0;
				}
			}, new ApiResponseHandler.OnFailureListener() {
				
				@Override
				public void onFailure() {
					showGetCouponErrors();
				}
			});
			api.get("A28", params, responseHandler);
		}
	}

	/**
	 * Sends the pubid to U11; a successful reply is only logged, and a failed request shows the
	 * same alert used for a failed coupon fetch.
	 */
	private void updatePopupCoupon(int pubid) {

		RequestParams params = new RequestParams();
		params.put("s",       Constants.DEF_SHOPID);
		params.put("os",      Constants.DEF_OS);
		params.put("id",      new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("pubid",     Integer.valueOf(pubid));

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if(api._networkStatus) {
			ApiResponseHandler responseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

				@Override
				public void onJsonObject(JSONObject json) {
					try {
						Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
				}
			}, new ApiResponseHandler.OnFailureListener() {

				@Override
				public void onFailure() {
					showGetCouponErrors();
				}
			});
			api.get("U11", params, responseHandler);
		}
	}

    private void showGetCouponErrors() {
		showAlert("エラーが発生しました",
				"クーポン情報を取得できませんでした。申し訳ございませんが再度お試しください。",
				"確認");
    }
    
    /**
     * Yes/no dialog for coupons with button flag 1. The negative button starts the use request,
     * and the positive button only closes the dialog.
     */
    private void confirm(String message, final String couponId, final ImageView imageView, final TextView useButton, final ScrollView scrollView) {
    	new AlertDialog.Builder(getActivity()).setTitle("クーポンを使用").setMessage(message)
    		.setNegativeButton("使用", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The field is set before the request so the download listener puts the used
					// image on this page and not on another one.
					mUsedImageView = imageView;
					// The button is hidden while U10 runs, which blocks a second tap; useCoupon
					// shows it again on failure.
					useButton.setVisibility(View.INVISIBLE);
					scrollView.scrollTo(0, 0);
					useCoupon(couponId, useButton);
				} 
			}).setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
    }
    
	@Override
	public boolean isPushBackStack() {
		return true;
	}

	/**
	 * Keeps the dot row in step with the pager by focusing the selected dot and unfocusing all the
	 * others.
	 */
	private class NavigationPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			for (int i = 0; i < dotViews.length; i++) {
				dotViews[index].setBackgroundResource(R.drawable.page_indicator_focused);

				if (index != i) {
					dotViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
			}

		}
	}

	//Define Pagerview adpater。
	public class MMViewPagerAdapter extends PagerAdapter{

		/**
		 * The adapter holds views that were already built and never inflates them, so removing a
		 * page and adding it back reuses the same view object.
		 */
		private List<View> mListViews;

		MMViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {

			container.removeView(mListViews.get(position));
		}

		/**
		 * The view itself serves as the page key, which is why isViewFromObject compares by
		 * identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			container.addView(mListViews.get(position), 0);

			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}
	}

	/**
	 * One instance per page, holding that page's coupon id, its views and the button flag copied
	 * when the page was built.
	 */
	private class OnUseBtnClickListener implements android.view.View.OnClickListener {

		String couponId;
		ImageView imageView;
		TextView useButton;
		ScrollView scrollView;
		public int buttonFlag;

		@Override
		public void onClick(View v) {
			// Flag 1 asks for a plain confirmation, and every other non-zero flag asks for a code
			// through passCode.
			if (buttonFlag == 1) {
				confirm("使用してよろしいですか？", couponId, imageView, useButton, scrollView);
			} else {
				passCode("承認番号を入力してください", couponId, imageView, useButton, scrollView);
			}
		}

	}

	/**
	 * Immutable view model parsed from one entry of the A28 array, with a default for each field
	 * whose key is missing.
	 */
	private static class CouponDetail {
		private String mCouponId;
		private int mBackColor;
		private int mTextColor;
		private int mTitleTextColor;
		private int mTitleBackColor;
		private String mBadgeImageUrl;
		private String mCouponTitle;
		private boolean mCouponImageFlag;
		private String mCouponImageUrl;
		private String mCouponBody;
		private String mGuide;
		private String mExpire;
		private int mUseTimes;
		private int mButtonFlag;
		private String mButtonName;
		
		public CouponDetail(JSONObject jsonObj) throws JSONException {
			mCouponId = getJsonString(jsonObj, "CouponId", null);
			String colorVal = getJsonString(jsonObj, "BackColor", "ffffff").replace("#", "");
			// A 6-digit hex value becomes an opaque ARGB int, because subtracting 0x1000000 wraps
			// the top byte to 0xFF. For example, "ffffff" gives -1, which is 0xFFFFFFFF, and
			// "#ff0000" gives 0xFFFF0000. A value that is not hex makes parseInt throw, and that
			// aborts the whole load.
			mBackColor = Integer.parseInt(colorVal, 16) - 0x1000000;
			colorVal = getJsonString(jsonObj, "TextColor", "ffffff").replace("#", "");
			mTextColor = Integer.parseInt(colorVal, 16) - 0x1000000;
			colorVal = getJsonString(jsonObj, "TitleTextColor", "ffffff").replace("#", "");
			mTitleTextColor = Integer.parseInt(colorVal, 16) - 0x1000000;
			colorVal = getJsonString(jsonObj, "TitleBackColor", "ffffff").replace("#", "");
			mTitleBackColor = Integer.parseInt(colorVal, 16) - 0x1000000;
			mBadgeImageUrl = getJsonString(jsonObj, "BadgeImageUrl", null);
			mCouponTitle = getJsonString(jsonObj, "CouponTitle", "クーポン名");
			// Only the exact value 1 enables the coupon image; 0, 2 or a missing key all disable
			// it.
			mCouponImageFlag = getJsonInt(jsonObj, "CouponImageFlag", 0) == 1;
			mCouponImageUrl =  getJsonString(jsonObj,"CouponImageUrl", null);
			mCouponBody = getJsonString(jsonObj, "CouponBody", "クーポン本文");
			mGuide = getJsonString(jsonObj, "Guide", "利用条件");
			mExpire = getJsonString(jsonObj, "Expiry", "");
			mUseTimes = getJsonInt(jsonObj, "UseTimes", 0);
			mButtonFlag = getJsonInt(jsonObj, "ButtonFlag", 0);
			mButtonName  = getJsonString(jsonObj, "ButtonName", "使用する");
		}
		
		public String getCouponId() {
			return mCouponId;
		}
		
		public int getBackColor() {
			return mBackColor;
		}
		
		public int getTextColor() {
			return mTextColor;
		}
		
		public int getTitleTextColor() {
			return mTitleTextColor;
		}

		public int getTitleBackColor() {
			return mTitleBackColor;
		}
		
		public String getBadgeImageUrl() {
			return mBadgeImageUrl;
		}
		
		public String getCouponTitle() {
			return mCouponTitle;
		}
		
		public boolean isCouponImageFlag() {
			return mCouponImageFlag;
		}

		public String getCouponImageUrl() {
			return mCouponImageUrl;
		}

		public String getCouponBody() {
			return mCouponBody;
		}
		
		public String getGuide() {
			return mGuide;
		}
		
		public String getExpire() { 
			return mExpire;
		}

		public int getUseTimes() { 
			return mUseTimes;
		}
		
		public int getButtonFlag() { 
			return mButtonFlag;
		}
		
		public String getButtonName() { 
			return mButtonName;
		}
		
		/**
		 * A key that is present is read with getString even when a default exists; the default
		 * applies only when the key is absent.
		 */
		private String getJsonString(JSONObject jsonObj, String name, String defaultValue) throws JSONException {
			String val = defaultValue;
			if (jsonObj.has(name)) {
				val = jsonObj.getString(name);
			}
			return val;
		}
		
		private int getJsonInt(JSONObject jsonObj, String name, int defaultValue) throws JSONException {
			int val = defaultValue;
			if (jsonObj.has(name)) {
				val = jsonObj.getInt(name);
			}
			return val;
		}
	}

	/**
	 * Used by the confirmation dialog, which has no code, so CouponCode is left out of the
	 * request.
	 */
	private void useCoupon(String couponId, TextView useButton) {
		useCoupon(couponId, null, useButton);
	}
	
    /**
     * Marks the coupon used through U10. When couponCode is null, CouponCode is left out of the
     * request.
     */
    private void useCoupon(String couponId, String couponCode, TextView useButton) {
		Bundle args = getArguments();
    	RequestParams params = new RequestParams();
		params.put("s",         Constants.DEF_SHOPID);
		params.put("os",        Constants.DEF_OS);
		params.put("id",        new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("bid",     args.getString("branchId"));
		params.put("CouponId",    couponId);
		if (null != couponCode) {
			params.put("CouponCode",  couponCode);
		}
		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		// As in the other requests, a false network status skips the request silently and leaves
		// the use button hidden.
		if(api._networkStatus) {
			ApiResponseHandler responseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
				
				@Override
				public void onJsonObject(JSONObject json) {
					try {
						Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
						// A missing Update key throws JSONException, which the first catch turns
						// into the default error message.
						int update = json.getInt("Update");
						if (update == 1) {
							// 画像がある場合は画像が表示
							String usedImage = json.getString("UsedImage");
							Log.d(TAG, "UsedImage:" + usedImage);
						    // Update 1 means the coupon was used: the button stays hidden and the
						    // UsedImage URL is downloaded for the stored page image.
						    new ImageDownloadTask(getActivity(), mOnUseImageCompleteListener).execute(usedImage);
						} else {
							// On refusal the button is shown again, and the server's Error text is
							// shown when present, otherwise a default message.
							useButton.setVisibility(View.VISIBLE);
							String error = "申し訳ございませんが再度お試しください。";
							if (json.has("Error")) {
								error = json.getString("Error");
							}
							showUseCouponError(error);
						}
					} catch (JSONException e) {
						useButton.setVisibility(View.VISIBLE);
						showUseCouponError("申し訳ございませんが再度お試しください。");
					} catch (Exception e) {
						// Errors that are not JSON errors are only printed, and no alert is shown.
						e.printStackTrace();
					}
				}
			}, new ApiResponseHandler.OnFailureListener() {
				
				@Override
				public void onFailure() {
					useButton.setVisibility(View.VISIBLE);
					showUseCouponError("申し訳ございませんが再度お試しください。");
				}
			});
			api.get("U10", params, responseHandler);
		}
	}
    
    /**
     * Shows the downloaded image on the page recorded by the last confirmation, and does nothing
     * when the download returns no bitmap or no page was recorded.
     */
    public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
		
		@Override
		public void onDownloadComplete(Bitmap bm) {
			if (bm != null && null != mUsedImageView) {
				mUsedImageView.setImageBitmap(bm);
				mUsedImageView.setVisibility(View.VISIBLE);
			}
		}

		
	};
	   
	private void showUseCouponError(String error) {
		showAlert("エラーが発生しました", error, "確認");
	}

	/**
	 * Code-entry dialog for coupons whose button flag is neither 0 nor 1; it uses a custom layout
	 * that holds an EditText.
	 */
	private void passCode(String message, final String couponId, final ImageView imageView, final TextView useButton, final ScrollView scrollView) {
		final Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("クーポンを使用");
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View view = inflater.inflate(R.layout.dialog_coupon_input, null);
		builder.setView(view);
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				EditText editText = view.findViewById(R.id.editText);
				// The entered text is sent as-is, so an empty entry still adds an empty CouponCode
				// to the U10 request.
				String couponCode = editText.getText().toString();
				mUsedImageView = imageView;
				useButton.setVisibility(View.INVISIBLE);
				scrollView.scrollTo(0, 0);
				useCoupon(couponId, couponCode, useButton);
				
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is created before it is shown so that the focus listener below can reach its
		// window.
		final AlertDialog alertDialog = builder.create();
		EditText editText = view.findViewById(R.id.editText);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
			        // Forces the soft keyboard to stay visible once the code field gains focus, so
			        // the user can type the code without tapping again.
			        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			    }
			}
		});

		alertDialog.show();
	}

}
