/*
 * Lists received beacon notifications from the local history store and opens the matching web page
 * when one is tapped. Each list build first prunes the history, then maps every record to title,
 * formatted receive time and record id. On click, the id looks up the full record, whose beacon
 * identifiers and receive time go into the page URL.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.beacon.BeaconHistory;
import com.ralvotro.creatore.beacon.BeaconHistoryDAO;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.common.Utils;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.NetworkAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BeaconListView extends BaseFragment {
	private static final String TAG = BeaconListView.class.getSimpleName();
	private ListView beaconListView;
	private ArrayList<HashMap<String, String>> beaconList;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The back button lives in the activity's shared title bar, so it is rewired on every
		// onCreate to return to the info screen.
		Button leftBtn = ((MainActivity)getActivity()).getMainTitleFrameLayout().findViewById(R.id.main_title_leftBtn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Log.d(TAG, "Left Button Clicked");
              changeScreen(Screen.BottomInfo);
          }
        });
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");

		View view = inflater.inflate(R.layout.beaconlist, container, false);
		beaconListView = view.findViewById(R.id.beaconListView);
		
		getBeaconList();

		((MainActivity)getActivity()).selectBottomTab(R.id.buttonInfo);
		return view;
	}

	private void getBeaconList() {

        // Old entries are pruned with the current time as reference before reading, so the list
        // never shows them.
        BeaconHistoryDAO.deleteAllBeforeInterval(new Date());

		List<BeaconHistory> listData = BeaconHistoryDAO.findAll();//Beacon履歴を取得
		beaconList = new ArrayList<HashMap<String, String>>();//アイテムリスト
        for (BeaconHistory info: listData) {
			HashMap<String, String>item = new HashMap<String, String>();
			item.put("ItemTitle", info.title);
			// The record id travels in the row map because the click handler needs it to reload
			// the full record.
			item.put("ItemDate", Utils.DateToStr(info.receive_at, "yyyy年MM月dd日 HH:mm"));
			item.put("BeaconId", String.valueOf(info.getId()));
			beaconList.add(item);
		}
		int color = getMMApplication().setting.textColor;
		SimpleAdapter adapter
                = new SimpleAdapter(
                    getActivity(),
                    beaconList,
                    R.layout.pushitem,
                    new String[]{"ItemTitle", "ItemDate"},
                    new int[]{R.id.pushItemTitle, R.id.pushItemDate});
		// Rows whose view tag is "date" get the configured text color. Returning false still lets
		// SimpleAdapter set the text itself.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {   
                String viewType = (String)view.getTag(); 
                if(viewType.equals("date")) {
                ((TextView)view).setTextColor(color);
                } 
                return false;
            }
		});
		beaconListView.setAdapter(adapter);
		beaconListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						HashMap<String, String> item = (HashMap<String, String>) beaconListView.getItemAtPosition(position);
						Log.d(TAG, "Selected item index=" + position);
						Log.d(TAG, "Selected item mTitle=" + item.get("ItemTitle"));
                        // beaconList backs the adapter, so a position here indexes the same row
                        // that was tapped.
                        BeaconHistory info = BeaconHistoryDAO.findById(beaconList.get(position).get("BeaconId"));
                        Bundle args = new Bundle();
                        args.putInt("screenId", Screen.Web);

                        String url
                                = NetworkAPI.getAppWebUrl("BW01")
                                + "?s=" + Constants.DEF_SHOPID
                                + "&os=" + Constants.DEF_OS
                                + "&id=" + getMMApplication().uuid
                                + "&ser=" + info.ser
                                + "&maj=" + info.maj
                                + "&min=" + info.min
                                + "&seq=" + Utils.DateToStr(info.receive_at, "yyyyMMddHHmmss");
                        args.putString("url", url);
                        args.putString("mTitle", "");
                        ((MainActivity)getActivity()).changeScreen(args);

                    }
				});
    }
	
	/**
	 * Always true for this screen.
	 */
	@Override
    public boolean isPushBackStack() {
        return true;
    }
}
