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
import com.ralvotro.creatore.common.DeviceUuidFactory;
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
    private List<ShopBranchInfo> shopBranchList = new ArrayList<ShopBranchInfo>();
    private String svcid;
    private int sv_view_id;
    private String mTp;				// svcid 9の遷移先に渡すtp

    private boolean mIsPushBackStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
            case 200:
                svcid ="8";
        		break;
            case 201:
            case 202:
                svcid = "9";
                break;
            case 203:
                svcid = "2";
                break;
            case 206:
                svcid = "4";
                break;
            case 208:
                svcid = "3";
                break;
            case 209:
                svcid = "7";
                break;
            case 210:
                svcid = "6";
                break;
            case 213:
                svcid = "10";
                break;
            case 214:
                svcid = "12";
                break;
            case 216:
                svcid = "11";
                break;
            case 219:
                svcid = "13";
                break;
            case 300:
                svcid = "5";
                break;
        }
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
        super.setTitle(6, "", "戻る");

        final View view = inflater.inflate(R.layout.branchlist, container, false);

        this.branchListView = (ListView)view.findViewById(R.id.branchListView);
        
        getBranchList();

        ( (MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);

    	return view;
    }
	
	@Override
	public boolean isPushBackStack() {
        return mIsPushBackStack;
    }
	
	private void getBranchList() {
		
		RequestParams params = new RequestParams();
        params.put("s", "51600");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("svcid", svcid);
            
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if ( api._networkStatus ) {
         
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonArrayListener() {
                        @Override
                        public void onJsonArray(JSONArray json) {
                            try {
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
                            showShopHPListErrors();
                        }
                    }
            );
            api.get("A21", params, apiResponseHandler);
            
        }    
    }
	
    private void selectShop(int index){
    	 final Bundle arg = new Bundle();

         if (svcid.equals("3")) {
             arg.putInt("screenId", 208);
         } else if (svcid.equals("2")) {
        	 arg.putInt("screenId", 203);
         } else if (svcid.equals("4")) {
        	 arg.putInt("screenId", 206);
         } else if (svcid.equals("5")) {
             arg.putInt("screenId", 300);
         } else if (svcid.equals("7")) {
        	 arg.putInt("screenId", 209);
         } else if (svcid.equals("6")) {
        	 arg.putInt("screenId", 210);
         } else if (svcid.equals("8")) {
        	 arg.putInt("screenId", 200);
         } else if (svcid.equals("9")) {
             arg.putString("tp", mTp);
        	 arg.putInt("screenId", 401);
         } else if (svcid.equals("10")) {
             arg.putInt("screenId", 213);
         } else if (svcid.equals("11")) {
             arg.putInt("screenId", 216);
         } else if (svcid.equals("12")) {
             arg.putInt("screenId", 214);
         } else if (svcid.equals("13")) {
             arg.putInt("screenId", 219);
         }

         arg.putString("mTitle", "");
         arg.putBoolean("SingleShop", true);
         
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
    
    private void showShopHPListErrors() {
        showAlert(
                "エラーが発生しました",
                "店舗情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }
}
