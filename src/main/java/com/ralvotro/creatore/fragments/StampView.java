/*
 * Shows the user's stamp card. The header is tinted from app settings, three requests (A17, A09,
 * A15) are started when the view is built, and each reply handler fills its own fields and
 * widgets. The A15 reply sets the sheet counts, the mark image URLs and the privileged slot
 * numbers, then installs ImageAdapter, which draws one cell per slot with an on or off mark chosen
 * from those fields. The A09 reply stores three mail status flags and sets mIsLoaded; the exchange
 * button reads those flags and either opens an error dialog that leads to member editing or goes
 * to the exchange screens. The code button and the public sendCode and sendAirStamp build a
 * request URL with the device id and a timestamp and open it in a web screen.
 */
package com.ralvotro.creatore.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;
import com.ralvotro.creatore.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class StampView extends BaseFragment {
	private final static String TAG = StampView.class.getSimpleName();

	/**
	 * Expiry entries from the A17 reply, each with "date" and "unit" strings. It stays null until
	 * that reply has been parsed.
	 */
	private JSONArray mStampExpireList;
	private TextView mSheetNoTextView;
	private TextView mStampLabelTextView;
	private TextView mStampConditionTextView;
	private MMButton mExpiryBtn;
	private MMButton mExchangeButton;
	private MMButton mHistoryButton;
	private MMButton mQRCodeBtn;
	private MMButton mInputBtn;
	private GridView mGridView;
	
	/**
	 * Image URLs for the four kinds of grid cell. They come from the A15 reply and are read by
	 * ImageAdapter.getView.
	 */
	private String mStampMarkOff;
	private String mStampPrivilegeMarkOff;
	private String mStampMarkOn;
	private String mStampPrivilegeMarkOn;
	/**
	 * Number of stamps collected on the current sheet; grid positions below it get the on marks.
	 * mStampSheet is the total slot count, which is also the grid's cell count.
	 */
	private int mUnit;
	private int mStampSheet;
	
	/**
	 * 1-based slot numbers that get privilege marks, parsed from a comma-separated string in the
	 * A15 reply. It is an empty array when that string is empty.
	 */
	private int[] mStampPrivelege;
	/**
	 * Mail status flags from the A09 reply, each tested against 1. stampExchangeCheck reads them
	 * only after mIsLoaded is set.
	 */
	private int mNeedMail;
	private int mErrorMail;
	private int mNotRegist;
	
	/**
	 * Set only when the A09 reply is parsed without error. Until then the exchange button does
	 * nothing.
	 */
	private boolean mIsLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.setTitle(6, "", "戻る");

		View view = inflater.inflate(R.layout.stamp, container, false);
		
		// The unit name from settings is used in the title, the unit label and the exchange button
		// text.
		final String unitName = getMMApplication().setting.unitName;
		int headerColor=getMMApplication().setting.headerColor ;
		int headerTextColor=getMMApplication().setting.headerTextColor ;
		view.findViewById(R.id.stamp_header).setBackgroundColor(headerColor);
		TextView titleView = view.findViewById(R.id.titleView);
		titleView.setTextColor(headerTextColor);
		titleView.setText("所持"+unitName);
		((TextView) view.findViewById(R.id.unitView)).setText(unitName);
		((TextView) view.findViewById(R.id.pointExchangeBtn)).setText(unitName+"交換");
		
		mSheetNoTextView = view.findViewById(R.id.sheet_no);
		mSheetNoTextView.setTextColor(headerTextColor);
		mStampLabelTextView = view.findViewById(R.id.stamp_no);
		mStampConditionTextView = view.findViewById(R.id.stamp_condition);

		mGridView = view.findViewById(R.id.stamp_grid);

		mExpiryBtn = view.findViewById(R.id.expiryBtn);
		// Builds one line per expiry entry: the date, then the amount followed by the unit name,
		// with lines joined by newlines. The first entry starts the text without a leading
		// newline. Any exception while reading entries is caught, and the alert shows the lines
		// built up to that point.
		mExpiryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String expiryMessage = "";
		        try {
		        	String name = getMMApplication().setting.unitName;
		            for (int i = 0; i < mStampExpireList.length(); i++) {
		                JSONObject expire = mStampExpireList.getJSONObject(i);
		                String expiryDate = expire.getString("date");
		                String unit = expire.getString("unit");
		                if (expiryMessage.equals("")) {
			                expiryMessage = expiryDate + "    " + unit + name;
		                }
		                else {
		                	expiryMessage += "\n" + expiryDate + "    " + unit + name;
		                }
		            }
		        }
		        catch(Exception e) { e.printStackTrace(); }

		        showAlert("有効期限", expiryMessage, "確認");
			}
		});
		// The expiry, exchange and history buttons start invisible. The A15 reply makes each one
		// visible when its flag equals 1 and never hides them again.
		mExpiryBtn.setVisibility(View.INVISIBLE);
		
		mExchangeButton = view.findViewById(R.id.pointExchangeBtn);
		mExchangeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stampExchangeCheck();
			}
		});
		mExchangeButton.setVisibility(View.INVISIBLE);
		
		
		mHistoryButton = view.findViewById(R.id.historyBtn);
		mHistoryButton.setVisibility(View.INVISIBLE);
		
		// Each request's reply handler sets its own fields and views. The click handlers below
		// read those fields later, when the user taps.
		getExpiryList();

		getStampExchangeCheck();
		getPoint();
		
		mHistoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stampHistoryCheck();
			}
		});
		
		mQRCodeBtn = view.findViewById(R.id.qrcodeBtn);
		mQRCodeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qrcodeCheck();
			}
		});
		
		mInputBtn = view.findViewById(R.id.codeBtn);
		mInputBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				codeInputCheck();
			}
		});
		
		
		// Applies the shared button styling to the five buttons, given by id.
		customizeViewColor(view, new int[]{R.id.expiryBtn,R.id.pointExchangeBtn,R.id.historyBtn,R.id.qrcodeBtn,R.id.codeBtn});
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
		
		return view;
	}
	
	/**
	 * Asks endpoint A17 for the expiry list, identified by shop id, OS, device UUID and type 2.
	 * Nothing is sent when the shared NetworkAPI reports no network. A failure is ignored and
	 * leaves mStampExpireList as it was.
	 */
	private void getExpiryList() {
		RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "2");

    	Log.d(TAG, "getExpiryList params="+params.toString());
        
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        
		if (api._networkStatus) {
			ApiResponseHandler apiRequestHandler = createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {
						public void onJsonObject(JSONObject json) {
							try {
			                    Log.d(TAG, "A17 onApiRequestSuccess json="+json.toString());
								        
						        // A reply without "Option" leaves the list unchanged.
						        if (json.has("Option")) {
						        	mStampExpireList = json.getJSONObject("Option").getJSONArray("ExpiryList");
						        }
							} catch (org.json.JSONException je) {
			                    je.printStackTrace();
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						public void onFailure() {
						}
					});
			api.get("A17", params, apiRequestHandler);
		}
	}

    /**
     * Loads the stamp card from endpoint A15. Unlike the other two requests, it identifies the
     * device with the application's stored uuid rather than with DeviceUuidFactory.
     */
    private void getPoint() {
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", getMMApplication().uuid);
        params.put("tp", "2");

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		if (api._networkStatus) {
			ApiResponseHandler apiRequestHandler = createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {
						public void onJsonObject(JSONObject json) {
							try {
			                    Log.d(TAG, "A15 onApiRequestSuccess json="+json.toString());
			                    int sheetNo = json.getInt("SheetNo");
			                    mSheetNoTextView.setText(sheetNo+" シート目");

			                    mStampMarkOff = json.getString("StampMarkOff");
			                    mStampPrivilegeMarkOff = json.getString("StampPrivilegeMarkOff");
			                    mStampMarkOn = json.getString("StampMarkOn");
			                    mStampPrivilegeMarkOn = json.getString("StampPrivilegeMarkOn");
			                    
			                    mUnit = json.getInt("Unit");
			                    
			                    // The QR and code-entry buttons are shown for flag 1 and set to
			                    // GONE otherwise, so their space in the layout collapses.
			                    if (json.getInt("QRCodeFlag") == 1) {
			                    	mQRCodeBtn.setVisibility(View.VISIBLE);
			                    }
			                    else {
			                    	mQRCodeBtn.setVisibility(View.GONE);
			                    }
			                    
			                    if (json.getInt("CodeFlag") == 1) {
			                    	mInputBtn.setVisibility(View.VISIBLE);
			                    }
			                    else {
			                    	mInputBtn.setVisibility(View.GONE);
			                    }
			                    
			                    // These three buttons are only ever made visible here. A flag
			                    // other than 1 leaves them as onCreateView set them, invisible.
			                    if (json.getInt("ExpiryButtonFlag") == 1) {
			                    	mExpiryBtn.setVisibility(View.VISIBLE);
			                    }

			                    if (json.getInt("HistoryButtonFlag") == 1) {
			                    	mHistoryButton.setVisibility(View.VISIBLE);
			                    }

			                    if (json.getInt("ExchangeButtonFlag") == 1) {
			                    	mExchangeButton.setVisibility(View.VISIBLE);
			                    }

			                    
			                    mStampSheet = json.getInt("StampSheet");
			                    // Shown as collected over total: Unit 3 and StampSheet 10 give "3
			                    // / 10".
			                    mStampLabelTextView.setText(mUnit+" / "+mStampSheet);
			                    
			                    // For example "5,10" gives {5, 10}, marking the fifth and tenth
			                    // cells. A non-numeric entry throws NumberFormatException, which
			                    // the general handler below catches without an alert, so the grid
			                    // adapter is not installed.
			                    String stampPrivilege = json.getString("StampPrivilege");
			                    if (stampPrivilege.length() > 0) {
				                    String[] priveleges = stampPrivilege.split(",");
				                    mStampPrivelege = new int[priveleges.length];
				                    for (int i = 0; i < priveleges.length; i++) {
				                    	mStampPrivelege[i] = Integer.parseInt(priveleges[i]);
				                    }
			                    }
			                    else {
			                    	mStampPrivelege = new int[0];
			                    }

			                    // The adapter is installed only after every field it reads is set:
			                    // getView uses mUnit, mStampSheet, the four mark URLs and
			                    // mStampPrivelege.
			                    mGridView.setAdapter(new ImageAdapter(getActivity()));
							} catch (org.json.JSONException je) {
			                    je.printStackTrace();
			                    showGetPointErrors();
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						public void onFailure() {
						}
					});
			api.get("A15", params, apiRequestHandler);
		}
	}


	/**
	 * Fetches mail registration status from endpoint A09. Unlike the other requests, both a
	 * network failure and a JSON error show the fetch error alert.
	 */
	private void getStampExchangeCheck() {
		RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "2");

    	Log.d(TAG, "getStampExchangeCheck params="+params.toString());
        
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        
		if (api._networkStatus) {
			ApiResponseHandler apiRequestHandler = createApiResponseHandler(
					new ApiResponseHandler.OnJsonObjectListener() {
						public void onJsonObject(JSONObject json) {
							try {
			                    Log.d(TAG, "A09 onApiRequestSuccess json="+json.toString());
			                    
						        mNeedMail = json.getInt("NeedMail");
						        mErrorMail = json.getInt("ErrorMail");
						        mNotRegist = json.getInt("NotRegist");
						        String message = null;
						        // Only the first flag set to 1 is reported, checked in the order
						        // NeedMail, NotRegist, ErrorMail. With all flags at 0 the
						        // condition label keeps its previous text.
						        if (mNeedMail == 1) {
						        	message = getMMApplication().setting.unitName+"の交換にはメールアドレスの登録が必要です。";
						        }
						        else if (mNotRegist == 1) {
						        	message = "メールアドレスの認証が完了しておりません。登録メールアドレスに届いている本登録用URLにアクセスし、本登録を完了させてください。";
						        }
						        else if (mErrorMail == 1) {
						        	message = "メールアドレスへの配信がエラーとなっています。メールアドレスを確認後、更新を行ってください。";
						        }
						        
						        if (message != null) {
						        	mStampConditionTextView.setText(message);
						        }
						        // Reached whether or not a message was shown. This flag is what
						        // enables the exchange button.
						        mIsLoaded = true;
							} catch (org.json.JSONException je) {
								showGetPointErrors();
							} catch (Exception e) {
			                    e.printStackTrace();
			                }
						}
					},
					new ApiResponseHandler.OnFailureListener() {
						public void onFailure() {
							showGetPointErrors();
						}
					});
			api.get("A09", params, apiRequestHandler);
		}
	}
	
	
	/**
	 * スタンプ交換チェック
	 */
	private void stampExchangeCheck() {
		// Until A09 has loaded, a tap does nothing. The flags are checked in the same order as in
		// getStampExchangeCheck. Any flag that is set opens an error dialog whose button leads to
		// member editing; otherwise navigation continues to the exchange screens.
		if (mIsLoaded) {
	        String message = null;
	        if (mNeedMail == 1) {
	        	message = "メールアドレスが未登録です。会員情報を登録してください。";
	        }
	        else if (mNotRegist == 1) {
	        	message = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
	        }
	        else if (mErrorMail == 1) {
	        	message = "メールアドレスが未登録です。会員情報を登録してください。";
	        }
	        
			// 遷移
	        if (message != null) {
	        	showPointExchangeErrors(message);
	        }
	        else {
				gotoExchangeView();
	        }
		}
    }


	/**
	 * Opens the unit history page in the web screen, with the settings code appended as the c
	 * query parameter. tp carries the unit flag, and branchId is fixed at "0".
	 */
	private void stampHistoryCheck() {
    	
        // 履歴画面へ
        String url = "https://www.appserver.example/app/AppUnitHistory.php?"+"c="+getMMApplication().setting.code;

        Bundle bundle = new Bundle();
        bundle.putInt("screenId", Screen.Web);
        bundle.putString("url", url);
        bundle.putString("mTitle", "");
      	bundle.putString("tp",getMMApplication().setting.unitFlag);
      	bundle.putString("branchId","0");
        ((MainActivity)getActivity()).changeScreen(bundle);
    }

	
	/**
	 * Shared by the A15 and A09 handlers. The message is prefixed with the unit name from
	 * settings.
	 */
	private void showGetPointErrors() {
		String message = getMMApplication().setting.unitName
				+"情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        showAlert("エラーが発生しました", message, "確認");
	}
	
	/**
	 * Confirming the dialog goes to the member edit screen. The dialog offers only this one
	 * button.
	 */
	private void showPointExchangeErrors(String errorMsg) {
		new AlertDialog.Builder(getActivity())
				.setTitle("交換不可").setMessage(errorMsg)
				.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeScreen(Screen.AccountMemberEdit);
					}
				}).show();
	}
	
	/**
	 * With branchFlag 0 this goes straight to the exchange list with branchId "0". Any other value
	 * opens the branch list and passes HomeStamp as SV_VIEW.
	 */
	private void gotoExchangeView() {
 	   if (getMMApplication().setting.branchFlag ==0) {

           Bundle bundle = new Bundle();
           bundle.putInt("screenId", Screen.AccountExchangeList);
           bundle.putString("mTitle", "");
       		bundle.putString("tp",getMMApplication().setting.unitFlag);
       		bundle.putString("branchId","0");
           ((MainActivity)getActivity()).changeScreen(bundle);
       
	    } else {
	    	Bundle bundle = new Bundle();
	        bundle.putString("tp", getMMApplication().setting.unitFlag);
	        bundle.putInt("SV_VIEW", Screen.HomeStamp);
	        bundle.putInt("screenId",Screen.BranchList);
	        bundle.putString("mTitle", "");
	        ((MainActivity)getActivity()).changeScreen(bundle);
	    }

	}

	/**
	 * Adapter positions are 0-based while the privilege numbers are 1-based, hence position+1:
	 * position 4 matches an entry of 5. Returns false when the array is empty.
	 */
	private boolean isPrivelege(int position) {
		boolean isPrivelege = false;

		for (int i = 0; i < mStampPrivelege.length; i++) {
			if (position+1 == mStampPrivelege[i]) {
				isPrivelege = true;
				break;
			}
		}
		return isPrivelege;
	}
	
	
	/**
	 * Grid adapter for the current sheet. It holds no stamp data of its own and reads the
	 * enclosing fragment's fields on each call, so it reflects whatever the last A15 reply set.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater inflater;



		/**
		 * Create an adapter showing the stamp marks of the current sheet.
		 *
		 * @param c the context to use.
		 */
		public ImageAdapter(Context c) {
			Log.d(TAG, "====ImageAdapter=");
			mContext = c;
			inflater = LayoutInflater.from(c);
		}

		/**
		 * One cell per stamp slot on the sheet.
		 */
		public int getCount() {
			Log.d(TAG, "====stampsheet="+mStampSheet);
			// The cell count equals the total number of slots on the sheet.
			return mStampSheet;
		}
		
		/**
		 * Items and ids are not used; each cell is drawn from its position alone.
		 */
		public Object getItem(int index) {
			return null;
		}
		
		public long getItemId(int index) {
			return 0;
		}
		
		/**
		 * Return a View in the position requested
		 *
		 * @param position the position of the view to return.
		 * @param convertView the previous view to reuse.
		 * @param parent the parent that this view will eventually be attached to
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ImageView imageView;
			// Reuses a recycled cell when the grid offers one. The casts rely on the stamp_item
			// layout's root being an ImageView.
			if (convertView == null) {  
				imageView = (ImageView)inflater.inflate(R.layout.stamp_item, parent, false);
			} else {
				imageView = (ImageView)convertView;
			}
			
			// Example with mUnit 3 and privileges {5}: positions 0 to 2 get the plain on mark,
			// position 4 gets the privilege off mark, and the rest get the plain off mark. Picasso
			// shows the spinner placeholder until each URL loads into the view.
			if (position < mUnit) {
				if (isPrivelege(position)) {
					Picasso.with(mContext).load(mStampPrivilegeMarkOn)
					.placeholder(R.drawable.loading_spinner)
					.into(imageView);
				}
				else {
					Picasso.with(mContext).load(mStampMarkOn)
					.placeholder(R.drawable.loading_spinner)
					.into(imageView);
				}
			}
			else {
				if (isPrivelege(position)) {
					Picasso.with(mContext).load(mStampPrivilegeMarkOff)
					.placeholder(R.drawable.loading_spinner)
					.into(imageView);
				}
				else {
					Picasso.with(mContext).load(mStampMarkOff)
					.placeholder(R.drawable.loading_spinner)
					.into(imageView);
				}
			}
			
			return imageView;
		}

	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	private void qrcodeCheck() {
		((MainActivity)getActivity()).startQRCodeScanActivity();
	}
	
	/**
	 * Shows a dialog with a text field. OK passes the typed text to sendCode, with both the
	 * parameter name and TerminalType set to "code"; Cancel only closes the dialog.
	 */
	private void codeInputCheck() {
    	Context context = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // ダイアログの設定
        alertDialogBuilder.setTitle("コードを入力");      //タイトルを設定

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_code_input, null);
        alertDialogBuilder.setView(view);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = view.findViewById(R.id.editText);
                String code = editText.getText().toString();
                sendCode("code", code, "code");
            }
        });
        alertDialogBuilder.setNegativeButton("キャンセル", null);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // When the field gains focus, the dialog window is set to keep the soft keyboard visible.
        EditText editText = view.findViewById(R.id.editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();
    }

	/**
	 * Builds the touch URL from the device UUID, the terminal type, the URL-encoded code under the
	 * given parameter name, the current local time as a 14-digit yyyyMMddHHmmss SEQ, and the
	 * activity's latitude and longitude. It then opens that URL in the web screen. A null code
	 * does nothing; an empty code is still sent.
	 */
	public void sendCode(String param, String code, String type) {
    	Log.d("DEBUG", "Code:" + code);

        if(code != null) {
			String seq = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            
            String url = "https://www.appserver.example/customer/sv/CustomerTouch.php?s=51600&os=Android" + 
    	    			"&id=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid() + 
    	    			"&TerminalType="+ type +"&" + param + "=" + Uri.encode(code) +
     	    			"&SEQ="+ seq +
     	    			"&latitude=" + ((MainActivity) getActivity()).getLatitude() + 
    	    			"&longitude=" + ((MainActivity) getActivity()).getLongitude();
            
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("mTitle", "");
            
            changeScreen(Screen.Web, bundle);
        }
    }
	
	/**
	 * Builds a similar URL for a sound terminal: aid becomes TerminalID, the caller's session id
	 * becomes SEQ, and the current yyyyMMddHHmmss time goes in RTC. The page opens in the HomeWeb
	 * screen rather than the Web screen used by sendCode.
	 */
	public void sendAirStamp(String aid, String sessionId) {
		String nowDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String url = "https://www.appserver.example/customer/sv/CustomerTouch.php?s=51600&os=Android"+
	    			"&id=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid() +
	    			"&TerminalType=sound" +
	    			"&TerminalID=" + aid +
	    			"&SEQ=" + sessionId +
	    			"&RTC=" + nowDate;
        
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("mTitle", "");
        
        changeScreen(Screen.HomeWeb, bundle);
    }
}
