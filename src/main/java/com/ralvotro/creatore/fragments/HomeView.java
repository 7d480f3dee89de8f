/*
 * Builds the home screen fragment, which shows a background image, a news strip, a main-image
 * slide show fetched with the "A33" request, and up to six menu buttons described by the design
 * settings. Button bitmaps and texts are decoded in onCreate and kept across view re-creation.
 * They are recycled only in onDestroy, or replaced by updateImages. The slide show is a
 * ViewFlipper with dot indicators; a Handler runnable advances it every mFlipSpeed milliseconds
 * and fling gestures move it by hand, and both share mSlideImagePos. When settings arrive,
 * onSettingLoaded may request an image refresh and then opens a coupon screen or sends the "U02"
 * request, whose reply can show a points or stamp dialog.
 */
package com.ralvotro.creatore.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.MMApplication;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.FontFitTextView;
import com.ralvotro.creatore.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メインメニュー画面用Fragmentクラス
 */
public class HomeView extends BaseFragment {

	private static final String TAG = HomeView.class.getSimpleName();

	/**
	 * These four tables hold the six layout slots; index i in each table belongs to the same slot,
	 * and the i-th top-menu entry is bound to slot i.
	 */
	private static final int[] HomeBacksID = {
		R.id.home_button_back_0,
		R.id.home_button_back_1,
		R.id.home_button_back_2,
		R.id.home_button_back_3,
		R.id.home_button_back_4,
		R.id.home_button_back_5
	};
	private static final int[] HomeButtonsID = {
		R.id.home_button_0,
		R.id.home_button_1,
		R.id.home_button_2,
		R.id.home_button_3,
		R.id.home_button_4,
		R.id.home_button_5
	};
	private static final int[] HomeTextsID = {
		R.id.home_text_0,
		R.id.home_text_1,
		R.id.home_text_2,
		R.id.home_text_3,
		R.id.home_text_4,
		R.id.home_text_5
	};
	private static final int[] HomeBudgesID = {
		R.id.home_budge_0,
		R.id.home_budge_1,
		R.id.home_budge_2,
		R.id.home_budge_3,
		R.id.home_budge_4,
		R.id.home_budge_5
	};

	private ImageView imageView_whatsnews;
	private ImageView newbadge;
	private TextView textView_newsTitle;

	FrameLayout newsLayout;

	private View view;

	private ViewFlipper mFlipper;
	private ImageView[] mFlipperDots;
	private LinearLayout mViewPoints;
	private Handler mFlipperHandler;
	/**
	 * Number of images in the last "A33" reply; the automatic flipping and the dots are used only
	 * when it is above 1.
	 */
	private int mSlideImageSize = 0;
	/**
	 * Index of the slide shown, shared by the timer, the fling handler and tap handling; it wraps
	 * within 0..mSlideImageSize-1.
	 */
	private int mSlideImagePos = 0;
	/**
	 * Link URLs in the same order as the flipper children, so a tap opens the entry at
	 * mSlideImagePos.
	 */
	private ArrayList<String> mSlideImageUrl;
	private GestureDetector mGestureDetector;
	/**
	 * Milliseconds between automatic advances: 2000 until a reply sets SlideSpeed seconds × 1000,
	 * for example 3 → 3000.
	 */
	private long mFlipSpeed = 2000;

	/**
	 * One entry per top-menu item; filled by loadHomeButton only while null, so they outlive
	 * onDestroyView and are reused by the next onCreateView.
	 */
	private Bitmap[] mHomeButtonBitmaps = null;
	private String[] mHomeButtonTexts = null;

	/** インスタンス生成直後、又は、インスタンスがリストアされた直後に呼び出される */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Images are loaded here, before any view exists, so onCreateView and setMainMenu can bind
		// them straight away; the gesture detector must also exist before the flipper touch
		// listener forwards events to it.
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		loadTopImages();
		loadHomeButton();

		/* スワイプ方向によって画像をフリップするために検出するGestureDetectorの生成 */
		mGestureDetector = new GestureDetector(
				getActivity(),
				mOnGestureListener);
		
	}

	@Override
	public void onDestroy() {
		// Button bitmaps are recycled only here and in updateImages, not when the view is
		// destroyed.
		disposeHomeButtonBitmap();
		super.onDestroy();
	}

	/**
	 * Recycles each non-null bitmap and sets the array to null, so that the next loadHomeButton
	 * call decodes the files again instead of returning early.
	 */
	private void disposeHomeButtonBitmap() {
		if (mHomeButtonBitmaps != null) {
			int size = mHomeButtonBitmaps.length;
			for (int i=0; i<size; i++) {
				if (mHomeButtonBitmaps[i] != null) {
					mHomeButtonBitmaps[i].recycle();
					mHomeButtonBitmaps[i] = null;
				}
			}
			mHomeButtonBitmaps = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		Log.d("CHECK", "HomeView onCreateView");

		super.setTitle(1, "", null);

		view = inflater.inflate(R.layout.home, container, false);

		ImageView bg = view.findViewById(R.id.imageBG);
		// With no top image the background stays INVISIBLE, so it keeps its layout space.
		if (mTopImageBitmap != null) {
			bg.setImageBitmap(mTopImageBitmap);
			bg.setVisibility(View.VISIBLE);
		} else {
			bg.setVisibility(View.INVISIBLE);
		}

		imageView_whatsnews = view.findViewById(R.id.imageView_whatsnews);
		// With no news icon bitmap, the default drawable is tinted with the configured icon color.
		if (mNewsIconBitmap != null) {
			imageView_whatsnews.setImageBitmap(mNewsIconBitmap);
		} else {
			imageView_whatsnews.setColorFilter(getMMApplication().setting.iconColor);
		}
		newbadge = view.findViewById(R.id.imageView_newbadge);
		textView_newsTitle = view.findViewById(R.id.textView_newsTitle);

		mFlipper = view.findViewById(R.id.flipper);
		// The flipper stays hidden until an "A33" reply with more than one image; the handler is
		// cleared so that reply creates a fresh one.
		mFlipper.setVisibility(View.INVISIBLE);
		mFlipperHandler = null;

		newsLayout = view.findViewById(R.id.news_framelayout);
		// setMainMenu assigns mViewPoints, which the multi-image branch of the "A33" reply fills
		// with dots.
		getNews();

		getMainImages();
		setMainMenu();

		setupSideMenu();

		((MainActivity) getActivity()).selectBottomTab(R.id.buttonHome);

		((MainActivity)getActivity()).checkSetting();

		return view;
	}

	/**
	 * Picks one of three paths: nothing while the beacon view is shown, the individual coupon
	 * screen when popupCouponId is non-zero (branchId is always "0"), otherwise the "U02" request,
	 * a badge refresh and a side-menu rebuild.
	 */
	private void afterHomeImagesCheck() {
		int couponId = getMMApplication().setting.popupCouponId;
		Log.d(TAG, "個別クーポン画面 ID:" + couponId);

		// BeaconView表示中の場合は処理を実行しない
		if(getMMApplication().isBeaconViewing == true)
		{
			Log.d(TAG, "ビーコン表示中");
		}
		else if (couponId != 0) {
			// 個別クーポン画面起動
			Log.d(TAG, "個別クーポン画面へ遷移");

			Bundle bundle = new Bundle();
			bundle.putInt("screenId", Screen.HomeCoupon);
			bundle.putInt("pubid", couponId);
			bundle.putString("branchId", "0");
			((MainActivity)getActivity()).changeScreen( bundle );
		} else {
			updateAccessUnit(getMMApplication().setting.unitFlag);
			setTalkCount();
			setupSideMenu();
		}
	}

	/**
	 * Reloads the top images and rebuilds the buttons; the bitmaps are freed first because
	 * loadHomeButton skips loading while the array exists. Needs a created view, since setMainMenu
	 * looks up slots in it.
	 */
	public void updateImages() {
		loadTopImages();
		disposeHomeButtonBitmap();
		loadHomeButton();
		setMainMenu();
	}

	/**
	 * Sends shop id, OS, device UUID and unit type with "U02". If building the parameters throws,
	 * it returns silently. When the network status flag is false, no request is sent.
	 */
	public void updateAccessUnit(String appAccessUnitType) {
		Log.d(TAG, "updateAccessUnit="+ appAccessUnitType);
		RequestParams params = new RequestParams();
		try{
		    params.put("s", Constants.DEF_SHOPID);
			params.put("os", Constants.DEF_OS);
			params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
			params.put("tp", appAccessUnitType);
		}catch(Exception e){
			return;
		}

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (api._networkStatus) {
			
			ApiResponseHandler apiRequestHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

				@Override
				public void onJsonObject(JSONObject json) {
					try {
						Log.d(TAG, "updateAccessUnit onSuccess(int statusCode, Header[] headers, JSONObject json)");
						final View diaView;
						int layout;
						// 1：ポイント、それ以外：スタンプ
						if (getMMApplication().setting.unitFlag.equals("1") ) {
							layout = R.layout.loginview_point;
						} else {
							layout = R.layout.loginview_stamp;
						}

						// If inflating or labelling the dialog fails, the reply is dropped and no
						// dialog appears.
						try{
							diaView = View.inflate(getActivity(), layout, null);

							String name = getMMApplication().setting.unitName;
							((TextView)diaView.findViewById(R.id.loinViewGetLbl)).setText(name + "ゲット");
							((TextView)diaView.findViewById(R.id.loginViewOwnLbl1)).setText("所持"+name);
						}catch(Exception e){
							return;
						}

						View header = diaView.findViewById(R.id.login_header);
						if (header != null) {
							header.setBackgroundColor(getMMApplication().setting.headerColor);
						}

						if (json.has("StampSheet")) {
							json.getInt("StampSheet");
						}
						// GetUnit and TotalUnit are required; when either is missing, a
						// JSONException is thrown and caught below, so no dialog appears.
						int getUnit = json.getInt("GetUnit");
						int totalUnit = json.getInt("TotalUnit");

						Log.d(TAG, "getUnit=" + getUnit);
						Log.d(TAG, "totalUnit=" + totalUnit);

						// The dialog appears only when units were gained; GetUnit 0 shows nothing
						// even if TotalUnit is non-zero.
						if(getUnit!=0)
						{
							TextView loginViewGet = diaView.findViewById(R.id.loginViewGet);
							loginViewGet.setText(String.valueOf(getUnit));

							TextView loginViewOwn = diaView.findViewById(R.id.loginViewOwn);
							loginViewOwn.setText(String.valueOf(totalUnit));

							int textColor = getMMApplication().setting.textColor;
							int headerTextColor = getMMApplication().setting.headerTextColor;

							ImageView icon = diaView.findViewById(R.id.login_icon);
							icon.setColorFilter(headerTextColor);

							TextView titleText = diaView.findViewById(R.id.titleText);
							titleText.setTextColor(headerTextColor);

							loginViewGet.setTextColor(textColor);


							// Both buttons dismiss this same dialog; only OK also navigates.
							final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
							MMButton loginViewCloseBtn = diaView.findViewById(R.id.loginViewCloseBtn);
							loginViewCloseBtn.setOnClickListener(new OnLoginViewCloseButtonClickListener(dialog));
							loginViewCloseBtn.setBackgroundColor(getMMApplication().setting.buttonColor);
							loginViewCloseBtn.setTextColor(getMMApplication().setting.buttonTextColor);

							MMButton loginViewOkBtn = diaView.findViewById(R.id.loginViewOkBtn);
							loginViewOkBtn.setOnClickListener(new OnLoginViewOkButtonClickListener(dialog));
							loginViewOkBtn.setBackgroundColor(getMMApplication().setting.buttonColor);
							loginViewOkBtn.setTextColor(getMMApplication().setting.buttonTextColor);

							dialog.setContentView(diaView);
							dialog.show();
							
						}
					} catch( JSONException je ){
						je.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}

				}
				
			}, new ApiResponseHandler.OnFailureListener() {

				// Failures of this request are ignored with no message.
				@Override
				public void onFailure() {
				}
				
			});

			api.get("U02", params, apiRequestHandler);
		}
	}

	/**
	 * Refreshes only the badges, using the same clamping and text sizing as setMainMenu. A badge
	 * shows only on menu type 11 and only when the unread count is above 0.
	 */
	private void setTalkCount() {
		MMApplication app = getMMApplication();
		Iterator<DesignSetting.MenuDescription> it = app.designSetting.getTopMenuIterator();
		int talkUnreadCount = app.setting.talkUnreadCount;

		// The count is clamped so the badge never shows more than three digits.
		if (talkUnreadCount > 999) {
			talkUnreadCount = 999;
		}

		// The size drops as digits grow: 1–9 → 20, 10–99 → 17, 100–999 → 14; for example 150
		// unread gives size 14.
		float budgeTextSize = 20;
		if (talkUnreadCount > 99) {
			budgeTextSize = 14;
		} else if (talkUnreadCount >9 ) {
			budgeTextSize = 17;
		}

		for (int i=0; it.hasNext(); i++) {
			DesignSetting.MenuDescription m = it.next();
			TextView budge = view.findViewById(HomeBudgesID[i]);
			if (m.getType() == 11 && talkUnreadCount > 0) {
				budge.setVisibility(View.VISIBLE);
				budge.setText(""+talkUnreadCount);
				budge.setTextSize(budgeTextSize);
			} else {
				budge.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Binds each top-menu entry to its slot: background, badge, button image and label. Without a
	 * main-menu back image, both the background and the badge are hidden whatever the unread
	 * count.
	 */
	private void setMainMenu() {
		MMApplication app = getMMApplication();
		Iterator<DesignSetting.MenuDescription> it = app.designSetting.getTopMenuIterator();
		int talkUnreadCount = app.setting.talkUnreadCount;
		int textColor = app.designSetting.getMainMenuTextColor();
		int textShadowColor = app.designSetting.getMainMenuTextShadowColor();
		Bitmap mainMenuBackImage = app.designSetting.getMainMenuBackBitmap();

		if (talkUnreadCount > 999) {
			talkUnreadCount = 999;
		}

		float budgeTextSize = 20;
		if (talkUnreadCount > 99) {
			budgeTextSize = 14;
		} else if (talkUnreadCount >9 ) {
			budgeTextSize = 17;
		}

		for (int i=0; it.hasNext(); i++) {
			DesignSetting.MenuDescription m = it.next();

			ImageView back = view.findViewById(HomeBacksID[i]);
			TextView budge = view.findViewById(HomeBudgesID[i]);
			if (mainMenuBackImage != null) {
				back.setImageBitmap(mainMenuBackImage);
				if (m.getType() == 11 && talkUnreadCount > 0) {
					budge.setVisibility(View.VISIBLE);
					budge.setText(""+talkUnreadCount);
					budge.setTextSize(budgeTextSize);
				} else {
					budge.setVisibility(View.INVISIBLE);
				}
			} else {
				back.setVisibility(View.INVISIBLE);
				budge.setVisibility(View.INVISIBLE);
			}
			
			ImageView button = view.findViewById(HomeButtonsID[i]);
			// The tag records the slot index; SimulateButtonClick only darkens the image while it
			// is pressed.
			button.setTag(i);
			button.setOnTouchListener(new SimulateButtonClick());
			// An entry whose file failed to load is null here, which leaves the button without an
			// image.
			button.setImageBitmap(mHomeButtonBitmaps[i]);
			button.setVisibility(View.VISIBLE);
			button.invalidate();

			FontFitTextView text = view.findViewById(HomeTextsID[i]);
			text.setText(mHomeButtonTexts[i]);
			text.setTextColor(textColor);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setVisibility(View.VISIBLE);
			text.invalidate();

			// Set inside the loop, so it stays unset when the top menu has no entries.
			mViewPoints = view.findViewById(R.id.indexViewGroup);

			// -1 は影なし
			if (textShadowColor != -1) {
				text.setShadowLayer(1.2f, 1.2f, 1.2f, textShadowColor);
			}
		}
	}

	/**
	 * Asks the activity for an image refresh only when imageReadFlag is 0, then continues with the
	 * coupon or "U02" decision.
	 */
	public void onSettingLoaded() {
		Log.d("CHECK", "HomeView onSettingLoaded");
		if (isNeedHomeImageUpdate()) {
			Log.d("CHECK", "HomeView updateHomeImages");
			((MainActivity)getActivity()).updateHomeImages();
		}
		afterHomeImagesCheck();
	}

	private boolean isNeedHomeImageUpdate() {
		boolean result = false;

		MMApplication app = getMMApplication();
		if (app.setting.imageReadFlag == 0) {
			result = true;
		}

		return result;
	}

	/**
	 * Shows and enables the drawer only when the design has a side menu; it is called both on view
	 * creation and after settings load.
	 */
	private void setupSideMenu() {
		MainActivity main = (MainActivity)getActivity();
		if (getMMApplication().designSetting.isSideMenu()) {
			main.setDrawerMenuVisible(View.VISIBLE);
			main.setDrawerMenuEnabled(true);
			main.setupSideMenuContents();
		} else {
			main.setDrawerMenuVisible(View.INVISIBLE);
			main.setDrawerMenuEnabled(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");

		((MainActivity)getActivity()).setDrawerMenuVisible(View.INVISIBLE);
		((MainActivity)getActivity()).setDrawerMenuEnabled(false);

		if (mFlipperHandler != null) {
			mFlipperHandler.removeCallbacks(mFlipperRunnable);
			mFlipperHandler = null;
		}
		if (mFlipper != null) {
			mFlipper = null;
		}
		imageView_whatsnews = null;
		newbadge = null;
		textView_newsTitle = null;
		newsLayout = null;

		view = null;

		Log.d(TAG, "onDestroyView done.");
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	/**
	 * The new badge shows while informationRead is 0. A tap marks the news read in memory, hides
	 * the badge and opens the news screen.
	 */
	private void getNews() {
		if (getMMApplication().setting.informationRead == 0) {
			newbadge.setVisibility(View.VISIBLE);
		} else {
			newbadge.setVisibility(View.INVISIBLE);
		}
		textView_newsTitle.setText(getMMApplication().setting.informationTitle);
		// ニュース部クリックイベント
		newsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("screenId", Screen.HomeNews);
				newbadge.setVisibility(View.INVISIBLE);
				getMMApplication().setting.informationRead = 1;		// お知らせアイコン未読の表示更新
				((MainActivity)getActivity()).changeScreen( Screen.HomeNews, bundle );
			}
		});
		newsLayout.setClickable(true);
	}

	/**
	 * Requests slide data with shop id, OS and device UUID; nothing is sent while the network
	 * status flag is false.
	 */
	private void getMainImages()
	{
		Log.d(TAG,"getMainImages");

		// リクエストパラメータ
		RequestParams params = new RequestParams();

		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (api._networkStatus) {
			
			ApiResponseHandler apiRequestHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

				@Override
				public void onJsonObject(JSONObject json) {
					Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONArray images)");
					try{
						// SlideSpeed arrives in seconds and is stored in milliseconds.
						mFlipSpeed = json.getInt("SlideSpeed") * 1000;

						JSONArray images = json.getJSONArray("MainImage");

						mSlideImageSize = images.length();

			            // Zero images, or a view already cleared by onDestroyView, leave the
			            // screen unchanged.
			            if( mSlideImageSize > 0 && view != null ){
			            	// 1枚の場合はスライドムービーは動かさない。
			            	ImageView singleView = view.findViewById(R.id.sigle_slide);

			            	if( mSlideImageSize > 1 )
			            	{
			            		singleView.setVisibility(View.INVISIBLE);
			            		mFlipper.setVisibility(View.VISIBLE);

			            		// For each image this adds a Picasso-loaded slide, its link URL
			            		// and a 10×10 px dot with 5 px side margins; the first dot starts
			            		// focused.
			            		mFlipperDots = new ImageView[mSlideImageSize];

			            		mViewPoints.removeAllViews();
			            		mFlipper.removeAllViews();

			            		mSlideImageUrl = new ArrayList<String>();
			            		for( int i = 0; i < mSlideImageSize; i++ )
			    				{
			    					JSONObject imageObj = images.getJSONObject(i);
			    					View slide = View.inflate(getActivity(), R.layout.slide_item, null);
			    					ImageView slideImage = slide.findViewById(R.id.slide_image);
			    					mSlideImageUrl.add(imageObj.getString("Url"));

			    					Uri uri = Uri.parse( imageObj.getString("Image") );
			    		    		Picasso.with(getActivity()).load(uri).placeholder(R.drawable.loading_spinner).into(slideImage);
			            			mFlipper.addView(slide);


			            			ImageView imageView = new ImageView(getActivity());

			            			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
			            			layoutParams.setMargins(5, 0, 5, 0);
			            			imageView.setLayoutParams(layoutParams);


			            			mFlipperDots[i] = imageView;
			            			if( i == 0 )
			            				mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_focused);
			            			else
			            				mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			            			mViewPoints.addView(mFlipperDots[i]);
			    				}

			            		mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
			            		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));

			            		mFlipper.setOnTouchListener(mFlipperTouchListener);

			            		mSlideImagePos = 0;

			            		// An existing handler has its pending run removed so that only one
			            		// timer is queued; otherwise a new handler is created.
			            		if( mFlipperHandler != null )
			        			{
			        				mFlipperHandler.removeCallbacks(mFlipperRunnable);
			        			}
			        			else
			        			{
			        				mFlipperHandler = new Handler();
			        			}
		                		mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);
							} else {
								// A single image gets no flipper: it is shown in the static view,
								// and a tap opens the web screen when its URL is not empty.
								mFlipper.setVisibility(View.GONE);

								if( singleView != null )
			            		{
				            		Uri imageUri = Uri.parse( images.getJSONObject(0).getString("Image") );
				            		singleView.setVisibility(View.VISIBLE);
				            		
				            		// クリック時にリンク先を表示
				            		final String linkUrl = images.getJSONObject(0).getString("Url");
				            		singleView.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if( linkUrl != null && !linkUrl.equals("") )
											{
												Bundle bundle = new Bundle();
												bundle.putString("url", linkUrl);
												bundle.putInt("screenId", Screen.HomeWeb);
												((MainActivity)getActivity()).changeScreen( Screen.HomeWeb, bundle );
											}
										}
									});
				            		
				            		
				            		Picasso.with(getActivity()).load(imageUri).placeholder(R.drawable.loading_spinner).into(singleView);
			            		}
							}
			            }
					}catch (JSONException e) {
						showGetMainImagesErrors();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			}, new ApiResponseHandler.OnFailureListener() {

				@Override
				public void onFailure() {
					showGetMainImagesErrors();
				}
				
			});
			
			api.get("A33", params, apiRequestHandler);
		}
	}

	private void showGetMainImagesErrors() {
		showAlert("エラーが発生しました", "メイン画像を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}


	/**
	 * Decodes one bitmap per top-menu entry from app-private files. A file that fails to open
	 * leaves its entry null, while its text is still stored.
	 */
	private void loadHomeButton()
	{
		if( mHomeButtonBitmaps == null ){
			MMApplication app = getMMApplication();
			int size = app.designSetting.getTopMenuSize();

			mHomeButtonBitmaps = new Bitmap[size];
			mHomeButtonTexts = new String[size];

			for( int i = 0; i < size; i++ ){
				mHomeButtonTexts[i] = app.designSetting.getTopMenuText(i);

				String filename = app.designSetting.getTopMenuImageFilename(i);
				try {
					FileInputStream is = getActivity().getApplicationContext().openFileInput(filename);
					Bitmap bm = BitmapFactory.decodeStream(is);
					is.close();
					mHomeButtonBitmaps[i] = bm;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		// Returning true on down lets the detector go on to report taps and flings.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Opens a link only when the URL list exists and covers the current position.
			if (mSlideImageUrl != null && mSlideImageUrl.size() > mSlideImagePos) {
				String url = mSlideImageUrl.get(mSlideImagePos);
				if (url != null && !url.equals("")) {
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putInt("screenId", Screen.HomeWeb);
					((MainActivity)getActivity()).changeScreen( Screen.HomeWeb, bundle );
				}
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Only flings that are mostly horizontal count; moving the finger right (start x < end
			// x) goes back, for example from position 0 of 4 slides to 3.
			if( Math.abs(velocityX) > Math.abs(velocityY) ){
				if( e1.getX() < e2.getX() ){
					// １つ前の画像へ
					mSlideImagePos--;
					if( mSlideImagePos < 0 )
					{
						mSlideImagePos = mSlideImageSize - 1;
					}
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right));
					mFlipper.showPrevious();

				}else{
					// １つ先の画像へ
					mSlideImagePos++;
					if( mSlideImagePos >= mSlideImageSize )
					{
						mSlideImagePos = 0;
					}
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
					mFlipper.showNext();
				}
				// Restarting the timer makes the next automatic advance wait a full interval after
				// a manual flip.
				mFlipperHandler.removeCallbacks(mFlipperRunnable);
				mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);

				showFlipperDots();

			}
			return true;
		}
	};
	
	/**
	 * Marks the dot at mSlideImagePos as focused and all the others as unfocused.
	 */
	private void showFlipperDots()
	{
		for( int i = 0; i < mSlideImageSize; i++ ){
			if( i == mSlideImagePos )
				mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_focused);
			else
				mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_unfocused);

		}
	}

	/**
	 * Sends every flipper touch to the gesture detector and consumes it.
	 */
	private View.OnTouchListener mFlipperTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			return true;
		}
	};

	/**
	 * Advances one slide, wraps the position (3 slides: 2 → 0), updates the dots and re-posts
	 * itself. The remove before the post keeps at most one pending run.
	 */
	private Runnable mFlipperRunnable = new Runnable()
	{
		@Override
		public void run() {
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
			mFlipper.showNext();
			mSlideImagePos++;
			if( mSlideImagePos >= mSlideImageSize )
			{
				mSlideImagePos = 0;
			}

			showFlipperDots();

			mFlipperHandler.removeCallbacks(this);
			mFlipperHandler.postDelayed(this, mFlipSpeed);

		}
	};

	/**
	 * Darkens the touched image with a black overlay at alpha 100 on press and clears it on
	 * release. Returning false leaves the event for other handling.
	 */
	public class SimulateButtonClick implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ImageView view = (ImageView) v;
				view.setColorFilter(Color.argb(100, 0, 0, 0));
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				ImageView view = (ImageView) v;
				view.setColorFilter(null);
			}

			return false;
		}
	}

	/** インスタンスが実行状態から停止状態に遷移する時に呼び出される */
	@Override
	public void onStop() {
		super.onStop();
	}

	/** インスタンスが停止状態から実行状態に遷移する時に呼び出される */
	@Override
	public void onResume() {
		super.onResume();

		// Restarts the timer only when a handler exists and there are several slides.
		if( mFlipperHandler != null && mSlideImageSize > 1 )
		{
			mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);
		}

		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();

		if( mFlipperHandler != null )
		{
			// Stops automatic flipping while the fragment is not in the foreground.
			mFlipperHandler.removeCallbacks(mFlipperRunnable);
		}

		Log.d(TAG, "onPause");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	/**
	 * Dismisses the dialog, then opens the point screen when unitFlag is "1", or the stamp screen
	 * otherwise.
	 */
	private class OnLoginViewOkButtonClickListener implements View.OnClickListener{
		private Dialog _parent;
		public OnLoginViewOkButtonClickListener(Dialog parent){
			_parent = parent;
		}

		@Override
		public void onClick(View v) {
			_parent.dismiss();
			Bundle bundle = new Bundle();
			if ( getMMApplication().setting.unitFlag.equals("1") ) {
				bundle.putInt("screenId", Screen.HomePoint);
			} else {
				bundle.putInt("screenId", Screen.HomeStamp);
			}
			((MainActivity)getActivity()).changeScreen( bundle );
		}

	}
	/**
	 * Only dismisses the dialog, with no navigation.
	 */
	private class OnLoginViewCloseButtonClickListener implements View.OnClickListener{
		private Dialog _parent;
		public OnLoginViewCloseButtonClickListener(Dialog parent){
			_parent = parent;
		}

		@Override
		public void onClick(View v) {
			_parent.dismiss();
		}

	}

}
