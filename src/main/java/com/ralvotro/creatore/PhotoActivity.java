/*
 * Shows photos full screen in a pager, one page per photo, starting at the index passed as
 * PHOTOSTART. The list comes from the A24 request for the branch and category in the intent, sent
 * with shop id, OS and device uuid. On a response each JSON object becomes a PhotoInfo and the
 * adapter is set; on failure an error dialog is shown. When the network status is off no request
 * is sent and the pager stays empty.
 */
package com.ralvotro.creatore;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.PhotoInfo;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写真の全画面表示。写真一覧と同じカテゴリ(A24)をページで送り、選んだ写真から始める。
 */
public class PhotoActivity extends Activity {
	private static final String TAG = PhotoActivity.class.getSimpleName();

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		mPager = findViewById(R.id.photo_pager);

		final int start = getIntent().getIntExtra(Constants.PHOTOSTART, 0);
		RequestParams params = new RequestParams();
		params.put("s", Constants.DEF_SHOPID);
		params.put("os", Constants.DEF_OS);
		params.put("id", new DeviceUuidFactory(getApplicationContext()).getDeviceUuid());
		params.put("bid", getIntent().getStringExtra(Constants.BRANCHID));
		params.put("caid", getIntent().getStringExtra(Constants.PHOTOCATEGORY));

		NetworkAPI api = NetworkAPI.sharedInstance(this);
		if (api._networkStatus) {
			api.get("A24", params, new ApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
				@Override
				public void onJsonArray(JSONArray jsonArray) {
					List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
					try {
						// Every field is required. The first object missing one stops parsing, and
						// the photos read before it are still shown.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							PhotoInfo photoInfo = new PhotoInfo();
							photoInfo.setTitle(obj.getString("Title"));
							photoInfo.setComment(obj.getString("Comment"));
							photoInfo.setDate(obj.getString("Date"));
							photoInfo.setImageUrl(obj.getString("Image"));
							photoInfo.setThumbUrl(obj.getString("ThumbImage"));
							photos.add(photoInfo);
						}
					} catch (JSONException e) {
						Log.d(TAG, "A24 parse error", e);
					}
					mPager.setAdapter(new PhotoPagerAdapter(photos));
					// The start index is applied only once the adapter exists, and without
					// animation.
					mPager.setCurrentItem(start, false);
				}
			}, new ApiResponseHandler.OnFailureListener() {
				@Override
				public void onFailure() {
					new AlertDialog.Builder(PhotoActivity.this).setTitle("エラーが発生しました")
							.setMessage("写真を取得できませんでした。申し訳ございませんが再度お試しください。")
							.setPositiveButton("確認", null).show();
				}
			}));
		}
	}

	/**
	 * Pages are built on demand from a list fixed at creation. The page view itself is the key
	 * object, so isViewFromObject compares identity.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		private final List<PhotoInfo> mPhotos;

		PhotoPagerAdapter(List<PhotoInfo> photos) {
			mPhotos = photos;
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.photo_item, container, false);
			PhotoInfo photo = mPhotos.get(position);
			((TextView) view.findViewById(R.id.photo_title)).setText(photo.getTitle());
			((TextView) view.findViewById(R.id.photo_comment)).setText(photo.getComment());
			((TextView) view.findViewById(R.id.photo_date)).setText(photo.getDate());
			// The full image, not the thumbnail, is loaded, with a spinner shown until it arrives.
			Picasso.with(PhotoActivity.this).load(photo.getImageUrl()).placeholder(R.drawable.loading_spinner)
					.into((ImageView) view.findViewById(R.id.photo_image));
			// The adapter must add the page to the container itself, and destroyItem removes it
			// again.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
