/*
 * Shows a scrolling list of news items for this device. onCreateView builds a NewsAdapter over
 * mList and colors it from the app settings. It then issues two requests: "U01" (post), whose
 * response is only logged, and "A29" (get), whose items are parsed into NewsNode objects and added
 * to mList in place. The fragment and the adapter hold the same list object, so
 * notifyDataSetChanged is enough to show new data. NewsAdapter recycles rows through ViewHolder,
 * and for each row it shows or hides the date, image, detail text and web section from the node's
 * fields.
 */
package com.ralvotro.creatore.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.fragments.common.MutableLinkMovementMethod;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsView extends BaseFragment {

    private static final String TAG = NewsView.class.getSimpleName();

    /**
     * The same object the adapter holds. Changing it in place and then calling
     * notifyDataSetChanged refreshes the list.
     */
    private ArrayList<NewsNode> mList;
    private NewsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.setTitle(6, "", "戻る");

        View view = inflater.inflate(R.layout.news, container, false);

        ListView listNews = view.findViewById(R.id.newsList);

        mList = new ArrayList<NewsNode>();

        mAdapter = new NewsAdapter(getActivity(), mList);
        // The colors must be set before rows are created. getView applies them only when it
        // inflates a new row.
        mAdapter.setButtonColor(getMMApplication().setting.buttonColor);
        mAdapter.setButtonTextColor(getMMApplication().setting.buttonTextColor);
        mAdapter.setTextColor(getMMApplication().setting.textColor);
        listNews.setAdapter(mAdapter);

        // Both requests are issued here, and neither waits for the other in the shown code.
        updateNewsRead();
        newsLoad();

        // selected homeButton
        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped with the view. The next onCreateView creates a new list and
        // adapter.
        mAdapter = null;
        mList = null;
    }

    private void newsLoad(){

        // The request identifies the shop, the OS and this device by its UUID from
        // DeviceUuidFactory.
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

        NetworkAPI api = NetworkAPI.sharedInstance(NewsView.this.getActivity());
        if (api._networkStatus) {

            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray json) {
                    try {
                        Log.d(TAG, "A02 json=" + json.toString());
                        // Each array element becomes one NewsNode. A JSONException on any element
                        // stops the loop before notifyDataSetChanged and shows the alert.
                        int cnt = json.length();
                        mList.clear();
                        for (int i = 0; i < cnt; i++) {
                            JSONObject obj = json.getJSONObject(i);
                            NewsNode node = new NewsNode(obj);
                            mList.add(node);
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException je) {
                        je.printStackTrace();
                        showGetNewsErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showGetNewsErrors();
                }
            });
            api.get("A29", params, apiResponseHandler);
        }
    }

    /**
     * Displays error message for getting News.
     */
    private void showGetNewsErrors() {
        showAlert("エラーが発生しました", "ニュースを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    /**
     * Posts "U01" with the same shop, OS and device parameters as newsLoad. The "Update" value is
     * only logged, and a failure is ignored.
     */
    private void updateNewsRead() {
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

        NetworkAPI api = NetworkAPI.sharedInstance(NewsView.this.getActivity());
        if (api._networkStatus) {

            ApiResponseHandler apiResponseHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    try {
                        Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");

                        // getString throws JSONException when "Update" is missing, and that is
                        // only printed.
                        String update = json.getString("Update");
                        Log.d(TAG, "Update:" + update);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                }
            });
            api.post("U01", params, apiResponseHandler);
        }
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    /**
     * Caches each row's child views on the row's tag, so a recycled row is rebound without looking
     * its views up again.
     */
    private static class ViewHolder {
        TextView dateView;
        TextView titleView;
        ImageView imageView;
        TextView newsView;
        RelativeLayout newsWebLayout;
        WebView newsWeb;
        MMButton newsButton;
        ImageView buttonBack;
    }

    /**
     * One news entry, parsed once in the constructor and then only read by the adapter.
     */
    private static class NewsNode {
        private String mDate;
        private String mTitle;
        /**
         * True only when "Flag" is present and equals the string "1".
         */
        private boolean mImage;
        private String mImageUrl;
        private int mImageWidth;
        private int mImageHeight;
        private String mNews;
        private String mPushInfoUrl;

        public String getDate() {
            return mDate;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isImage() {
            return mImage;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public String getNews() {
            return mNews;
        }

        public String getPushInfoUrl() {
            return mPushInfoUrl;
        }

        /**
         * "Date" and "Title" are required. "Image", "ImageWidth" and "ImageHeight" are required
         * only when the flag is "1". "News" defaults to empty and "PushInfoUrl" to null, and
         * getView uses these defaults to hide the matching sections.
         */
        public NewsNode(JSONObject json) throws JSONException {
            mDate = json.getString("Date");
            mTitle = json.getString("Title");
            if (json.has("Flag"))
                mImage = json.getString("Flag").equals("1");
            else
                mImage = false;
            if (mImage) {
                mImageUrl = json.getString("Image");
                mImageWidth = json.getInt("ImageWidth");
                mImageHeight = json.getInt("ImageHeight");
            } else {
                mImageUrl = "";
                mImageWidth = 0;
                mImageHeight = 0;
            }
            if (json.has("News"))
                mNews = json.getString("News");
            else
                mNews = "";
            if (json.has("PushInfoUrl"))
                mPushInfoUrl = json.getString("PushInfoUrl");
            else
                mPushInfoUrl = null;
        }

    }

    /**
     * Renders NewsNode rows from the list it shares with the fragment. Its colors come from
     * setters that must be called before rows are inflated.
     */
    private static class NewsAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<NewsNode> mList;
        private Bitmap mButtonBack;
        private int mButtonColor;
        private int mTextColor;
        private int mButtonTextColor;

        public NewsAdapter(Context context, ArrayList<NewsNode> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
            // ボタン背景画像サイズ 96x32
            mButtonBack = Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888);
            // White fill first, then a tinted outline over the same bounds. Drawing to 95 by 31
            // keeps the outline inside the 96 by 32 bitmap. One bitmap is shared by every row.
            Canvas canvas = new Canvas(mButtonBack);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, 95, 31, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(mContext.getResources().getColor(R.color.APP_Tint));
            canvas.drawRect(0, 0, 95, 31, paint);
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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = null;
            // Inflation, colors and the click listener are set up only once per new row. Recycled
            // rows just fetch their holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.newsitem, parent, false);
                holder.dateView = view.findViewById(R.id.newsDate);
                holder.dateView.setTextColor( mTextColor );
                holder.titleView = view.findViewById(R.id.newsTitle);
                holder.imageView = view.findViewById(R.id.newsImage);
                holder.newsView = view.findViewById(R.id.newsDetail);
                holder.newsWebLayout = view.findViewById(R.id.newsWebLayout);
                holder.newsWeb = view.findViewById(R.id.newsWeb);
                holder.newsButton = view.findViewById(R.id.newsButton);
                holder.newsButton.setTextColor(mContext.getResources().getColor(R.color.APP_Tint));
                holder.buttonBack = view.findViewById(R.id.buttonBack);
                holder.buttonBack.setImageBitmap(mButtonBack);
                holder.newsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL comes from the tag set during binding, so the same listener
                        // works for whichever item the recycled row is currently showing.
                        String url = (String) v.getTag();

                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        ((MainActivity) mContext).changeScreen(Screen.Web, bundle);
                    }
                });
                holder.newsButton.setBackgroundColor(mButtonColor);
                holder.newsButton.setTextColor(mButtonTextColor);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            NewsNode newsNode = mList.get(position);

            String date = newsNode.getDate();
            // Expects eight characters and splits them 4, 2 and 2. For example, "12345678" becomes
            // "1234年56月78日". Any other length shows an empty date.
            if (date.length() == 8) {
                String dateDisplay = date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6, 8) + "日";
                holder.dateView.setText(dateDisplay);
            } else {
                holder.dateView.setText("");
            }

            holder.titleView.setText(newsNode.getTitle());

            if (newsNode.isImage()) {
                Uri uri = Uri.parse(newsNode.getImageUrl());
                // Shows a spinner placeholder while the image loads. Each bind starts a new load
                // into the reused ImageView.
                Picasso
                        .with(mContext)
                        .load(uri)
                        .placeholder(R.drawable.loading_spinner)
                        .into(holder.imageView);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            String detail = newsNode.getNews();
            // Empty text hides the detail view. Otherwise, tapped links open the in-app HomeWeb
            // screen, using a new movement method on each bind.
            if (detail.length() > 0) {
                holder.newsView.setText(detail);
                holder.newsView.setVisibility(View.VISIBLE);
                MutableLinkMovementMethod	mutableLinkMovementMethod = new MutableLinkMovementMethod();
                mutableLinkMovementMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                    @Override
                    public void onUrlClick(TextView widget, Uri uri) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", uri.toString());
                        bundle.putInt("screenId", Screen.HomeWeb);
                        ((MainActivity)mContext).changeScreen(Screen.HomeWeb, bundle);

                    }
                });
                holder.newsView.setMovementMethod(mutableLinkMovementMethod);

            } else {
                holder.newsView.setVisibility(View.GONE);
            }

            String url = newsNode.getPushInfoUrl();
            // A non-null URL is loaded into the embedded WebView and also stored as the button's
            // tag for the Web screen. Null hides the whole web section.
            if (url != null) {
                holder.newsWeb.loadUrl(url);
                holder.newsWebLayout.setVisibility(View.VISIBLE);
                holder.newsButton.setTag(url);
            } else
                holder.newsWebLayout.setVisibility(View.GONE);

            return view;
        }

        /**
         * Affects only rows inflated after the call, because getView applies the color only while
         * creating a row.
         */
        public void setButtonColor(int buttonColor) {
            mButtonColor = buttonColor;
        }

        public void setTextColor(int textColor) {
            mTextColor = textColor;
        }

        public void setButtonTextColor(int buttonTextColor) {
            mButtonTextColor = buttonTextColor;
        }
    }
}
