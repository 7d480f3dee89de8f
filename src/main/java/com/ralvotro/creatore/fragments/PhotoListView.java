/*
 * Shows a grid of photo thumbnails for one branch, filtered by a category the user picks. Creating
 * the view sets up the title button and grid and then requests the category list (A23). Only when
 * that list has been parsed does it request the photos (A24) for mCategoryID. The adapter holds
 * the same mPhotoInfos list, so clearing and refilling it and then calling notifyDataSetChanged
 * redraws the grid. Picking a category in the dialog sets mCategoryID and requests A24 again, and
 * tapping a cell opens PhotoActivity at that position.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.PhotoActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.PhotoInfo;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoListView extends BaseFragment {
    private static final String TAG = PhotoListView.class.getSimpleName();
    private Button mRightBtn;
    /**
     * Category filter sent as "caid" and passed to PhotoActivity; "0" is the "all" choice, any
     * other value is a categoryId read from A23.
     */
    private String mCategoryID;
    /**
     * Dialog labels, null until A23 succeeds. Index 0 is always the "all" label, and index i > 0
     * is mCategories.get(i - 1).
     */
    private String[] mCategoryNames;

    private GridAdapter mAdapter;
    private List<Category> mCategories =new ArrayList<Category>();
    private List<PhotoInfo> mPhotoInfos = new ArrayList<PhotoInfo>();
    /**
     * Index into mCategoryNames of the last choice, so the dialog opens with it preselected.
     */
    private int mCheckedItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The last argument is the right button's starting text, matching the index 0 label plus
        // "▼" as showCategoryDialog writes it.
        super.setTitle(6, "", null, "すべて▼");
        View view = inflater.inflate(R.layout.photolist, container, false);

        mRightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);
        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // R.id.main_title_rightBtn

                Log.d(TAG, "Click Filter button");
                showCategoryDialog();
            }
        });


        // Each new view starts on "all", before the first A24 request reads this field.
        mCategoryID = "0";

        // The adapter keeps this same list, so later clear() and add() calls in getPhotoList show
        // up once notifyDataSetChanged runs.
        mAdapter = new GridAdapter(getActivity(), mPhotoInfos);
        GridView grid = view.findViewById(R.id.photoGrid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(mOnItemClickListener);

        // get Category Data
        getCategory();

        ((MainActivity)this.getActivity()).selectBottomTab(R.id.buttonHome);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter = null;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the same "branchId" argument the A23 and A24 requests send as "bid".
            Bundle args = getArguments();
            String branchId = args.getString("branchId");


            Intent intent = new Intent(getActivity().getApplicationContext(), PhotoActivity.class);
            intent.putExtra("photoCategory", mCategoryID);
            // The grid position is also the index into mPhotoInfos in A24 order for mCategoryID,
            // so the category and position together point to the tapped photo.
            intent.putExtra("photoStart", position);
            intent.putExtra("branchId", branchId);

            getActivity().startActivity(intent);
        }
    };

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    /**
     * API Method for the photo categories.
     */
    private void getCategory() {
        // Needs fragment arguments with "branchId"; getPhotoList reads the same key.
        Bundle args = getArguments();

        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));


        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());

        // When _networkStatus is false no request is made and no error is shown, so the grid stays
        // as it was.
        if (api._networkStatus) {
            ApiResponseHandler handler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {

                @Override
                public void onJsonArray(JSONArray jsonArray) {
                    try {

                        Log.d(TAG, "A23 onApiRequestSuccess json=" + jsonArray.toString());

                        List<String> list = new ArrayList<String>();
                        mCategories.clear();

                        // Puts the "all" label first, which shifts each category's dialog index
                        // one above its index in mCategories.
                        list.add("すべて");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            Category category = new Category();
                            category.categoryId = jsonArray.getJSONObject(i).getString("CategoryId");
                            category.category = jsonArray.getJSONObject(i).getString("Category");
                            mCategories.add(category);
                            list.add(category.category);
                        }

                        // Example: two categories in A23 give three labels, "all" plus two names.
                        // Choosing label 2 then maps to mCategories.get(1).
                        mCategoryNames = list.toArray(new String[0]);


                        // Photo loading starts only here, so an A23 failure or parse error leaves
                        // the grid empty.
                        completeLoadCategory();

                    } catch (JSONException e) {
                        // A parse error part way through leaves mCategories partly refilled and
                        // mCategoryNames as it was, and no photos are requested.
                        showPhotoListErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showPhotoListErrors();
                }

            });


            api.get("A23", params, handler);
        }
    }


    private void getPhotoList() {
        Bundle args = getArguments();

        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));
        // Sends the current filter; "0" asks for every category.
        params.put("caid", this.mCategoryID);

        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());

        if (api._networkStatus) {
            ApiResponseHandler handler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {

                @Override
                public void onJsonArray(JSONArray jsonArray) {
                    try {


                        Log.d(TAG, "A24 onApiRequestSuccess json=" + jsonArray.toString());

                        // Cleared before refilling, so switching category replaces the grid
                        // contents instead of adding to them.
                        mPhotoInfos.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            PhotoInfo photoInfo = new PhotoInfo();

                            photoInfo.setTitle(jsonArray.getJSONObject(i).getString("Title"));
                            photoInfo.setComment(jsonArray.getJSONObject(i).getString("Comment"));
                            photoInfo.setDate(jsonArray.getJSONObject(i).getString("Date"));
                            photoInfo.setImageUrl(jsonArray.getJSONObject(i).getString("Image"));
                            photoInfo.setThumbUrl(jsonArray.getJSONObject(i).getString("ThumbImage"));

                            Log.d(TAG, "Title:" + photoInfo.getTitle());

                            mPhotoInfos.add(photoInfo);

                        }

                        // A parse error part way through leaves the list partly refilled, and the
                        // grid is redrawn with what was read.
                        completeLoadData();
                    } catch (JSONException e) {
                        completeLoadData();
                        showPhotoListErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showPhotoListErrors();
                }
            });


            api.get("A24", params, handler);
        }

    }

    /**
     * Runs once A23 has been parsed, chaining the first photo request after the categories.
     */
    private void completeLoadCategory() {
        getPhotoList();
    }

    /**
     * Synchronized on the fragment instance; the adapter must be non-null when a response arrives.
     */
    private synchronized void completeLoadData() {

        Log.d(TAG, "completeLoadData");
        mAdapter.notifyDataSetChanged();
    }


    private void showPhotoListErrors() {

        showAlert("エラーが発生しました", "写真リストを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }


    /**
     * Static, so it holds no reference to the fragment and reads only the list and context it was
     * given.
     */
    private static class GridAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<PhotoInfo> mPhotoInfos;

        public GridAdapter(Context context, List<PhotoInfo> photoInfos) {
            mContext = context;
            mPhotoInfos = photoInfos;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mPhotoInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotoInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated and given a ViewHolder tag once. A recycled cell reuses its
            // tag, which skips the findViewById lookup.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photoitem, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imageview);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            PhotoInfo photoInfo = (PhotoInfo) getItem(position);
            String thumbUrl = photoInfo.getThumbUrl();

            // Reloads on every bind, and the placeholder shows until the thumbnail arrives.
            // Picasso cancels any earlier request on a reused ImageView, so a recycled cell does
            // not end up with the old image.
            Picasso.with(mContext).load(thumbUrl)
                    .placeholder(R.drawable.loading_spinner)
                    .into(holder.imageView);
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView imageView;
    }


    private void showCategoryDialog() {


        // カテゴリ選択ダイアログの生成
        AlertDialog dialog =  new AlertDialog.Builder(this.getActivity())
                .setTitle("選択")
                .setSingleChoiceItems(mCategoryNames, mCheckedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // whichButton is the index into mCategoryNames, not into mCategories.
                        mCheckedItem = whichButton;  //選択アイテムの取得
                        mRightBtn.setText(mCategoryNames[whichButton] + "▼");  //タイトルに選択した値を設定
                        dialog.dismiss();
                        // category id
                        if (whichButton == 0) {
                            mCategoryID = "0";
                        }else {
                            // Example: with labels for "all", A and B, choosing index 2 reads
                            // mCategories.get(1), which is B's categoryId.
                            mCategoryID = mCategories.get(whichButton - 1).categoryId;

                        }
                        // Refetches with the new filter; the A24 handler clears and refills
                        // mPhotoInfos, then redraws.
                        getPhotoList();
                    }
                })
                .create();




        dialog.show();
    }
}
