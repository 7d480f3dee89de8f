/*
 * Lists a shop's branches for one service and sends the user on to that service's screen for the
 * chosen branch. onCreate turns the calling screen id from the SV_VIEW argument into a service id.
 * onCreateView inflates the list and sends the A21 request with that service id. When one branch
 * comes back the response jumps straight to the service screen; otherwise it fills the list and
 * waits for a tap. selectShop maps the service id back to a target screen and builds the arguments
 * for MainActivity.changeScreen.
 */
package com.ralvotro.creatore.fragments.common;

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
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.ShopBranchAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchListView extends BaseFragment {
    private final static String TAG = BranchListView.class.getSimpleName();
    private ListView branchListView;
    /**
     * Filled from the A21 response and cleared at the start of each response, so rows are not
     * doubled.
     */
    private List<ShopBranchInfo> shopBranchList = new ArrayList<ShopBranchInfo>();
    private String svcid;
    /**
     * Screen id of the screen that opened this list, read from SV_VIEW; stays 0 when the argument
     * is absent.
     */
    private int sv_view_id;
    /**
     * Only forwarded by selectShop when the service is SVID_POINT.
     */
    private String mTp;				// svcid 9の遷移先に渡すtp

    /**
     * False until a response produces more than one branch.
     */
    private boolean mIsPushBackStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are set before the arguments are read, so a missing "tp" yields "" rather than
        // null.
        mTp = "";
        mIsPushBackStack = false;
        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("SV_VIEW")) {
                sv_view_id = args.getInt("SV_VIEW");
            }
            mTp = args.getString("tp", "");
        }
        // 遷移元の画面IDからサービスIDを決める
        switch (sv_view_id) {
            case Screen.HomeCoupon:
                svcid = Constants.SVID_VARIENTCOUPON;
        		break;
            case Screen.HomePoint:
            case Screen.HomeStamp:
                svcid = Constants.SVID_POINT;
                break;
            case Screen.HomeShopList:
                svcid = Constants.SVID_SHOP;
                break;
            case Screen.HomeBooking:
                svcid = Constants.SVID_YOYAKU;
                break;
            case Screen.HomeEquateList:
                svcid = Constants.SVID_ENQUETE;
                break;
            case Screen.HomeScratch:
                svcid = Constants.SVID_SCRATCH;
                break;
            case Screen.HomePhoto:
                svcid = Constants.SVID_PHOTO;
                break;
            case Screen.HomeVoice:
                svcid = Constants.SVID_VOICE;
                break;
            case Screen.HomeMenuList:
                svcid = Constants.SVID_MENU;
                break;
            case Screen.HomeTalk:
                svcid = Constants.SVID_TALK;
                break;
            case Screen.HomeEvent:
                svcid = Constants.SVID_EVENT;
                break;
            case Screen.InfoPushList:
                svcid = Constants.SVID_OSHIRASE;
                break;
        }
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
        // setTitle tests flag 6 bitwise against the left-button and title-image bits; the empty
        // title and the label "戻る" give a back button reading "＜ 戻る".
        super.setTitle(6, "", "戻る");

        final View view = inflater.inflate(R.layout.branchlist, container, false);

        this.branchListView = view.findViewById(R.id.branchListView);
        
        // Requested after branchListView is assigned, because the response callback writes to it.
        getBranchList();

        ( (MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);

    	return view;
    }
	
	@Override
	public boolean isPushBackStack() {
        // True only when the response produced a list for the user to pick from; false before any
        // response and when a single branch was selected automatically.
        return mIsPushBackStack;
    }
	
	private void getBranchList() {
		
		RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        // The service id chosen in onCreate tells the server which service's branches to return.
        params.put("svcid", svcid);
            
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if ( api._networkStatus ) {
         
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonArrayListener() {
                        @Override
                        public void onJsonArray(JSONArray json) {
                            try {
                                // Each element must carry BranchId, BranchName, Address,
                                // BranchImage and ThumbImage as strings; a missing key throws
                                // JSONException, which shows the error alert and leaves the list
                                // partly filled with no adapter set.
                                Log.d(TAG, "A21 onApiRequestSuccess json=" + json.toString());
                                shopBranchList.clear();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject obj = json.getJSONObject(i);
                                    ShopBranchInfo shopInfo = new ShopBranchInfo();
                                    shopInfo.branchId = obj.getString("BranchId");
                                    shopInfo.name = obj.getString("BranchName");
                                    shopInfo.address = obj.getString("Address");
                                    shopInfo.image = obj.getString("BranchImage");
                                    shopInfo.thumbUrl = obj.getString("ThumbImage");
                                    shopBranchList.add(shopInfo);
                                }
                                // With exactly one branch the list is never shown and
                                // selectShop(0) switches screens at once; with zero branches the
                                // else path sets an empty adapter.
                                if(shopBranchList.size() == 1){
                                	selectShop(0);
                                	mIsPushBackStack = false;
                                }else{
                                	ShopBranchAdapter adapter = new ShopBranchAdapter(getActivity(), shopBranchList);
                                    branchListView.setAdapter(adapter);
                                    branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectShop(position);
                                        }
                                    });
                                    mIsPushBackStack = true;
                                }
                            } catch (JSONException e) {
                                showShopHPListErrors();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            // Request failures show the same alert as unreadable data.
                            showShopHPListErrors();
                        }
                    }
            );
            // Registered through createApiResponseHandler, so onPause cancels it; when offline no
            // request is sent and the list stays empty without an alert.
            api.get("A21", params, apiResponseHandler);
            
        }    
    }
	
    private void selectShop(int index){
    	 final Bundle arg = new Bundle();

         // Maps the service id back to a destination screen; for example, opened from HomeStamp
         // the service is SVID_POINT, so the target is AccountExchangeList and tp goes along. An
         // svcid matching no branch leaves screenId out of the bundle.
         if (svcid.equals(Constants.SVID_ENQUETE)) {
             arg.putInt("screenId", Screen.HomeEquateList);
         } else if (svcid.equals(Constants.SVID_SHOP)) {
        	 arg.putInt("screenId", Screen.HomeShopList);
         } else if (svcid.equals(Constants.SVID_YOYAKU)) {
        	 arg.putInt("screenId", Screen.HomeBooking);
         } else if (svcid.equals(Constants.SVID_OSHIRASE)) {
             arg.putInt("screenId", Screen.InfoPushList);
         } else if (svcid.equals(Constants.SVID_SCRATCH)) {
        	 arg.putInt("screenId", Screen.HomeScratch);
         } else if (svcid.equals(Constants.SVID_PHOTO)) {
        	 arg.putInt("screenId", Screen.HomePhoto);
         } else if (svcid.equals(Constants.SVID_VARIENTCOUPON)) {
        	 arg.putInt("screenId", Screen.HomeCoupon);
         } else if (svcid.equals(Constants.SVID_POINT)) {
             arg.putString("tp", mTp);
        	 arg.putInt("screenId", Screen.AccountExchangeList);
         } else if (svcid.equals(Constants.SVID_VOICE)) {
             arg.putInt("screenId", Screen.HomeVoice);
         } else if (svcid.equals(Constants.SVID_TALK)) {
             arg.putInt("screenId", Screen.HomeTalk);
         } else if (svcid.equals(Constants.SVID_MENU)) {
             arg.putInt("screenId", Screen.HomeMenuList);
         } else if (svcid.equals(Constants.SVID_EVENT)) {
             arg.putInt("screenId", Screen.HomeEvent);
         }

         // Every destination gets an empty title and SingleShop true, whatever the branch count.
         arg.putString("mTitle", "");
         arg.putBoolean("SingleShop", true);
         
         // With several branches the tapped branch's id is sent; with exactly one, branchFlag 0 in
         // the settings replaces it with "0", otherwise that branch's own id is kept, so a single
         // branch with BranchId "12" and branchFlag 0 sends "0".
         String branchId = shopBranchList.get(index).branchId;
         if(shopBranchList.size() != 1){
      		 //店舗選択画面あり
      		 arg.putString("branchId", branchId);
         }else {
        	 if(getMMApplication().setting.branchFlag == 0){
        		 //店舗選択画面なし、枝なし
        		 arg.putString("branchId", "0");
        	 }else{
        		 //店舗選択なし、枝あり
        		 arg.putString("branchId", branchId);
        	 }
        	 
         }
         
         ((MainActivity)getActivity()).changeScreen(arg);
    }
    
    /**
     * The same alert serves parse errors and request failures.
     */
    private void showShopHPListErrors() {
        showAlert(
                "エラーが発生しました",
                "店舗情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }
}
