/*
 * Shows the shops where points can be exchanged and opens the exchange item screen
 * (Screen.AccountExchangeList) for the chosen branch. The shops are fetched with request A21 when
 * the view is created. When the server returns exactly one branch, the list is skipped and that
 * screen opens at once with SingleShop set. Otherwise each branch is parsed into a ShopBranchInfo,
 * kept in mShopBranchList and shown through ShopBranchAdapter. The tp argument is passed on
 * unchanged to the next screen, and mIsPushBackStack records which path was taken so
 * isPushBackStack can report it.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.ShopBranchInfo;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.ShopBranchAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイント交換の店舗一覧画面
 *
 */
public class ExchangeShopListView extends BaseFragment {

    private static final String TAG = ExchangeShopListView.class.getSimpleName();

    /**
     * Shared by the adapter and the click listener, so a row position is an index into it.
     */
    private List<ShopBranchInfo> mShopBranchList = new ArrayList<>();
    /**
     * Stays false until a response with other than exactly one branch arrives, and is reset on
     * each onCreateView.
     */
    private boolean mIsPushBackStack;

    private String mTp;

    private ListView mBranchListView;

    //===========================================================
    // Fragment Methods
    //===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without a tp argument mTp stays null and is passed on that way.
            if (args.containsKey("tp")) {
                mTp = args.getString("tp");
                Log.d(TAG,"tp=" + mTp);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.setTitle(6, "", "戻る");

        // Reset here because the fragment may create its view again. The response decides the
        // final value.
        mIsPushBackStack = false;
        View view = inflater.inflate(R.layout.branchlist, container, false);
        mBranchListView = view.findViewById(R.id.branchListView);

        getBranchList();

        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonAccount);
        return view;
    }

    /**
     * 店舗リストを取得
     */
    private void getBranchList() {
        // パラメータ
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext())
                .getDeviceUuid());
        // Fixed service id sent with every branch request from this screen.
        params.put("svcid", "9");

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

        // With no network status nothing is requested and no alert is shown.
        if (api._networkStatus) {
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonArrayListener() {

                        public void onJsonArray(JSONArray json) {
                            try {
                                Log.d(TAG, "A21 onApiRequestSuccess json=" + json.toString());

                                // Only a length of exactly one takes the shortcut. An empty array
                                // goes to the else branch and shows an empty list.
                                if (json.length() == 1) {
                                    mIsPushBackStack = false;

                                    String branchId = json.getJSONObject(0).getString("BranchId");

                                    Bundle args = new Bundle();
                                    args.putInt("screenId", Screen.AccountExchangeList);
                                    args.putString("tp", mTp);
                                    args.putString("mTitle", "");
                                    args.putString("branchId", branchId);
                                    // SingleShop is set only on this path. A branch chosen from
                                    // the list below opens the same screen without it.
                                    args.putBoolean("SingleShop", true);
                                    ((MainActivity) getActivity()).changeScreen(args);

                                } else {
                                    mIsPushBackStack = true;

                                    // Cleared first so a later response, for example after the
                                    // view is created again, does not append duplicate branches.
                                    mShopBranchList.clear();
                                    for (int i = 0 ; i< json.length() ; i++){
                                        // Each of the five keys read below must be present. One
                                        // missing key throws JSONException, which abandons the
                                        // remaining entries, shows the alert and leaves the
                                        // adapter unchanged.
                                        JSONObject obj = json.getJSONObject(i);

                                        ShopBranchInfo shopInfo = new ShopBranchInfo();
                                        shopInfo.branchId = obj.getString("BranchId");
                                        shopInfo.name = obj.getString("BranchName");
                                        shopInfo.address = obj.getString("Address");
                                        shopInfo.image = obj.getString("BranchImage");
                                        shopInfo.thumbUrl = obj.getString("ThumbImage");

                                        mShopBranchList.add(shopInfo);
                                    }

                                    ShopBranchAdapter adapter = new ShopBranchAdapter(getActivity(), mShopBranchList);
                                    mBranchListView.setAdapter(adapter);

                                    //リスト項目をクリックしたときの処理
                                    mBranchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            // position indexes mShopBranchList, which is in the same
                                            // order the adapter shows.
                                            String branchId = mShopBranchList.get(position).branchId;

                                            Bundle args = new Bundle();
                                            args.putInt("screenId", Screen.AccountExchangeList);
                                            args.putString("tp", mTp);
                                            args.putString("mTitle", "");
                                            args.putString("branchId", branchId);
                                            ((MainActivity) getActivity()).changeScreen(args);

                                        }
                                    });
                                }

                            } catch (JSONException je) {
                                // JSON errors raise the alert. Any other exception is only
                                // printed.
                                showBranchListErrors();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ApiResponseHandler.OnFailureListener() {

                        public void onFailure() {
                            showBranchListErrors();
                        }

                    });

            api.get("A21", params, apiResponseHandler);
        }
    }

    private void showBranchListErrors() {
        showAlert("エラーが発生しました",
                "店舗情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        // Reflects the last response handled, or false if none has arrived since the view was
        // created.
        return mIsPushBackStack;
    }
}
