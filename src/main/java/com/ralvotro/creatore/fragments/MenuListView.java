/*
 * Shows a branch's menu as a list grouped under category headers, with a category filter in the
 * title bar. Each onResume calls getCategory, which requests "A40", rebuilds the category list and
 * the dialog names, and then calls getMenuList. getMenuList requests "A41" for the current filter,
 * and setupMenuListAdapter binds the result to the list. mCheckedItem is shared by all these
 * steps: 0 means every category, and n means mCategoryList.get(n - 1). The fragment arguments must
 * hold "branchId", and they also carry the chosen filter under "CategoryID".
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.MenuInfo;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MenuListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/**
 * メニュー一覧画面
 */
public class MenuListView extends BaseFragment {

    private static final String TAG = MenuListView.class.getSimpleName();

    private	ExpandableStickyListHeadersListView	mListView;
    private	MenuListAdapter		mMenuListAdapter;
    /**
     * Filled in server order by getCategory. Entry i here is shown at index i + 1 in the dialog,
     * because index 0 is taken by the fixed first entry.
     */
    private	List<Category>		mCategoryList = new ArrayList<Category>();
    /**
     * Flat list of every item parsed from the "A41" response. The item click handler indexes this
     * list directly with the clicked position.
     */
    private	List<MenuInfo>		mMenuInfoList = new ArrayList<MenuInfo>();

    private Button mRightBtn;
    /**
     * Stays null until the first "A40" response is parsed, and showCategoryDialog passes it to the
     * dialog as is.
     */
    private String		mCategoryNames[];
    /**
     * Example: with categories [A, B], the names are [first entry, A, B], so choosing index 2
     * selects B and getMenuList sends B's categoryId.
     */
    private int         mCheckedItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.setTitle(6, "", null, "");

        View view = inflater.inflate(R.layout.menulist, container, false);

        // restore the selected category
        Bundle bundle = getArguments();
        // Requires non-null arguments. The stored index comes from showCategoryDialog, so the
        // chosen filter survives the view being rebuilt, for example after returning from the
        // detail screen.
        if(bundle.containsKey("CategoryID")) {
            mCheckedItem = bundle.getInt("CategoryID");
        } else {
            mCheckedItem = 0;
        }

        mListView = view.findViewById(R.id.menuListView);
        // Opens the detail screen and hands over the tapped MenuInfo as a Serializable in the
        // bundle.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Selected item index=" + position);
                Bundle bundle = new Bundle();
                bundle.putInt("screenId", Screen.MenuInfo);
                bundle.putSerializable("menuInfo", mMenuInfoList.get(position));
                bundle.putString("mTitle", "");

                ((MainActivity)getActivity()).changeScreen(Screen.MenuInfo, bundle);
            }
        });

        // The right title button acts as the filter control. getCategory and the dialog set its
        // text to the current category name plus a marker.
        mRightBtn = (Button)getTitleViewById(R.id.main_title_rightBtn);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click Filter button");
                showCategoryDialog();
            }
        });
        
        // selected homeButton
        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
        return view;
    }

    @Override
    public void onResume() {
        // Categories are fetched again on every resume, so the whole "A40" then "A41" chain runs
        // each time the screen comes back.
        super.onResume();
        getCategory();
    }

    /**
     * カテゴリデータをサーバーから取得
     */
    private void getCategory(){
        Log.d(TAG, "getCategory");
        Bundle bundle = getArguments();

        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", Constants.VERSION);
        params.put("bid", bundle.getString("branchId"));
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // When the network status is false, no request is sent and no alert is shown.
        if (api._networkStatus) {
            Log.d(TAG, params.toString());
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray json) {
                    try {
                        Log.d(TAG, "A40 onApiRequestSuccess json="+json.toString());
                        // Cleared before refilling so that repeated resumes do not pile up
                        // duplicate categories.
                        mCategoryList.clear();
                        List<String> categoryNamesList = new ArrayList<String>();
                        // This fixed entry at index 0 is why every real category is offset by one
                        // in mCheckedItem.
                        categoryNamesList.add("すべて");
                        for ( int i = 0; i < json.length(); i++) {
                            Category info = new Category();
                            info.categoryId = json.getJSONObject(i).getString("CategoryId");
                            info.category = json.getJSONObject(i).getString("Category");
                            mCategoryList.add(info);
                            String category = info.category;
                            // Only the dialog label is replaced. info.category keeps the empty
                            // string.
                            if(category.length() == 0) category = "カテゴリーなし";
                            categoryNamesList.add(category);
                        }
                        mCategoryNames = categoryNamesList.toArray(new String[0]);
                        // mCheckedItem must be below mCategoryNames.length. Otherwise the catch
                        // below shows the error, and getMenuList is not reached.
                        mRightBtn.setText(mCategoryNames[mCheckedItem] + "▼");
                        // Called only after the categories are parsed, so the categoryId lookup in
                        // getMenuList has data to index.
                        getMenuList();
                    } catch(Exception e) {
                        e.printStackTrace();
                        showGetMenuListErrors();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showGetMenuListErrors();
                }
            });
            api.get("A40", params, apiRequestHandler);
        }
    }


    /**
     * メニューデータをサーバーから取得
     */
    private void getMenuList(){
        String caid;
        // Index 0 sends "0" for every category. Otherwise the index is shifted back by one to find
        // the category's id.
        if(mCheckedItem == 0) caid = "0";
        else caid = mCategoryList.get(mCheckedItem -1).categoryId;

        // get branch information
        Bundle bundle = getArguments();

        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", Constants.VERSION);
        params.put("CaId", caid);
        params.put("bid", bundle.getString("branchId"));

        NetworkAPI api = NetworkAPI.sharedInstance(MenuListView.this.getActivity());
        if (api._networkStatus) {

            ApiResponseHandler apiRequestHandler = createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray json) {
                    // Cleared before parsing. On a JSONException the adapter is not rebuilt, so
                    // the list shows its previous adapter.
                    mMenuInfoList.clear();
                    try {
                        Log.d(TAG, "A31 onApiRequestSuccess json=" + json.toString());

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            String category = obj.getString("Category");
                            String id = obj.getString("CategoryId");
                            // for all menu
                            if (obj.has("MenuList")) {
                                JSONArray menuList = obj.getJSONArray("MenuList");
                                for(int j= 0; j < menuList.length(); j++){
                                    JSONObject objMenu = menuList.getJSONObject(j);
                                    MenuInfo menuInfo = new MenuInfo(category, id, objMenu);
                                    mMenuInfoList.add(menuInfo);
                                }
                            }
                        }
                        setupMenuListAdapter();

                    } catch (JSONException e) {
                        showGetMenuListErrors();

                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showGetMenuListErrors();
                }
            });
            api.get("A41", params, apiRequestHandler);
        }
    }

    /**
     * Displays error message for getting menu lists.
     */
    private void showGetMenuListErrors() {
        showAlert("エラーが発生しました", "メニューリストを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    /**
     * カテゴリ切り替え
     */
    private void showCategoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("選択");

        // The current index is preselected, and tapping an entry applies it at once, with no
        // confirm button.
        builder.setSingleChoiceItems( mCategoryNames , mCheckedItem , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int which) {

                mCheckedItem = which ;
                // Written into the arguments so that onCreateView restores the filter when the
                // view is rebuilt. This requires the arguments to be non-null.
                getArguments().putInt("CategoryID", mCheckedItem);
                mRightBtn.setText( mCategoryNames[which] + "▼" );
                dialogInterface.dismiss();
                getMenuList();
            }
        });

        AlertDialog alertD = builder.create();
        alertD.show();
    }

    private void setupMenuListAdapter(){
        // With every category selected, all headers are passed. With a filter on, only the
        // selected category is passed, so a single header is shown.
        if(mCheckedItem == 0) {
            mMenuListAdapter = new MenuListAdapter(getActivity(), mCategoryList, mMenuInfoList);
        } else {
            List<Category>		categoryList = new ArrayList<Category>();
            Category cat = mCategoryList.get(mCheckedItem - 1);
            categoryList.add(cat);
            mMenuListAdapter = new MenuListAdapter(getActivity(), categoryList, mMenuInfoList);
        }

        // A new adapter is created and set on each load instead of updating the old one.
        mListView.setAdapter(mMenuListAdapter);

    }

}
