/*
 * Shows the user's balance in the shop's unit, whose name comes from app settings, along with the
 * buttons around it. onCreateView hides the expiry, exchange and history buttons and then sends
 * three requests. A17 fills the expiry list, A09 sets the three mail-status flags and the
 * condition text, and A15 shows the balance and reveals buttons according to its flags. The
 * exchange button depends on the A09 flags, so it does nothing until that response has set
 * mIsLoaded. Manual code entry and sendAirStamp both open the same customer-touch page in the web
 * screen, passing the shop ID, the device UUID and a timestamp.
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
import android.widget.Button;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointView extends BaseFragment {

    private static final String TAG = PointView.class.getSimpleName();

    private TextView mPointTextView;
    private TextView mPointConditionTextView;
    private MMButton mExchangeButton;
    private MMButton mHistoryButton;
    private MMButton mExpiryBtn;
    private MMButton mQRCodeBtn;
    private MMButton mInputBtn;
    /**
     * Entries from the A17 response, each holding "date" and "unit" strings. It stays null until a
     * response containing an "Option" object arrives.
     */
    private JSONArray mPointExpireList;
    /**
     * Mail-status flags from A09, where 1 means the condition holds. They are checked in the order
     * NeedMail, NotRegist, ErrorMail, so only the first flag that is set produces a message.
     */
    private int mNeedMail;
    private int mErrorMail;
    private int mNotRegist;
    /**
     * Set only after all three A09 flags have been parsed; pointExchangeCheck ignores clicks until
     * then.
     */
    private boolean mIsLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.setTitle(6, "", "戻る");

        View view = inflater.inflate(R.layout.point, container, false);

        // unitName is reused in the title, the unit label, the exchange button text, the expiry
        // lines and the error messages.
        String unitName = getMMApplication().setting.unitName;
        int headerColor = getMMApplication().setting.headerColor;
        int headerTextColor = getMMApplication().setting.headerTextColor;

        View headerView = view.findViewById(R.id.point_header);
        headerView.setBackgroundColor(headerColor);
        TextView titleTextView = view.findViewById(R.id.titleView);
        titleTextView.setTextColor(headerTextColor);
        titleTextView.setText("所持" + unitName);

        TextView unitTextView = view.findViewById(R.id.unitView);
        unitTextView.setText(unitName);

        TextView pointExchangeTextView = view.findViewById(R.id.pointExchangeBtn);
        pointExchangeTextView.setText(unitName + "交換");

        mPointTextView = view.findViewById(R.id.pointTextview);

        mPointConditionTextView = view.findViewById(R.id.point_condition);

        mExpiryBtn = view.findViewById(R.id.expiryBtn);
        // The listener reads mPointExpireList when clicked rather than now, so it sees whichever
        // A17 result arrived last.
        mExpiryBtn.setOnClickListener(new View.OnClickListener() {
            // 回数券有効期限ボタンの施行処理
            public void onClick(View v) {
                StringBuilder msg = new StringBuilder();

                // If A17 has not answered, the list is null and the loop's exception is caught, so
                // the dialog opens with an empty body. A malformed entry stops the listing there
                // but keeps the earlier lines. Each line is the date, four spaces, the unit value
                // and the unit name, e.g. a date followed by "    3" and the unit name.
                try {
                    for (int i = 0; i < mPointExpireList.length(); i++) {
                        JSONObject object = mPointExpireList.getJSONObject(i);
                        String date = object.getString("date");
                        String unit = object.getString("unit");
                        msg.append(date).append("    ").append(unit).append(getMMApplication().setting.unitName).append("\n");
                    }
                } catch (Exception e) {

                }

                showAlert("有効期限", msg.toString(), "閉じる");
            }
        });
        // INVISIBLE keeps the button's layout space. A15 makes it visible when ExpiryButtonFlag is
        // 1.
        mExpiryBtn.setVisibility(View.INVISIBLE);

        // Same view as pointExchangeTextView above, which has already been given the unit-based
        // label.
        mExchangeButton = view.findViewById(R.id.pointExchangeBtn);

        mExchangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 回数券交換ボタンの施行処理
                pointExchangeCheck();
            }
        });
        mExchangeButton.setVisibility(View.INVISIBLE);

        mHistoryButton = view.findViewById(R.id.historyBtn);
        mHistoryButton.setVisibility(View.INVISIBLE);

        // Sends A17, A09 and A15 back to back. Each callback updates only the fields and views it
        // owns.
        getExpiryList();
        getPointExchangeCheck();
        getPoint();

        // Same view as mHistoryButton; its click listener is attached through this second
        // reference.
        Button historyButton = view.findViewById(R.id.historyBtn);
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pointHistoryCheck();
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

        customizeViewColor(view, new int[]{
                R.id.expiryBtn,
                R.id.pointExchangeBtn,
                R.id.historyBtn,
                R.id.qrcodeBtn,
                R.id.codeBtn
        });

        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);

        return view;
    }


    @Override
    public void onDestroyView() {
        // Only these three references are cleared; the other view fields keep theirs.
        mExpiryBtn = null;
        mQRCodeBtn = null;
        mInputBtn = null;
        super.onDestroyView();
    }


    // 回数券有効期限リストを取得する
    private void getExpiryList() {

        // Sends the same four parameters as getPoint and getPointExchangeCheck: "tp" is fixed to
        // "1" and "id" is this device's UUID.
        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getExpiryList params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // When _networkStatus is false, no request is made and no error is shown, so the list
        // stays null.
        if (api._networkStatus) {

            ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject json) {
                        try {
                            Log.d(TAG, "A17 onApiRequestSuccess json=" + json.toString());
                            // Without "Option" the previous list is kept. A missing "ExpiryList"
                            // throws and is only logged.
                            if (json.has("Option")) {
                                mPointExpireList = json.getJSONObject("Option").getJSONArray("ExpiryList");
                            }

                        } catch (JSONException je) {
                            je.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener() {
                    // Failures are ignored, so the expiry dialog will show an empty body.
                    @Override
                    public void onFailure() {
                    }
                });

            api.get("A17", params, apiResponseHandler);
        }
    }

    // 回数券残高を取得する
    private void getPoint() {

        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getpoint params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (api._networkStatus) {
            ApiResponseHandler apiResponseHandler = createApiResponseHandler(
                    new ApiResponseHandler.OnJsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            try {
                                Log.d(TAG, "getpoint onApiRequestSuccess=" + json.toString());
                                // "Unit" is read as an integer balance before any flag, so if a
                                // flag is missing the balance is still displayed.
                                int point = json.getInt("Unit");
                                mPointTextView.setText("" + point);
                                // Qr code and code flags
                                if (json.getInt("QRCodeFlag") == 1) {
                                    mQRCodeBtn.setVisibility(View.VISIBLE);
                                } else {
                                    mQRCodeBtn.setVisibility(View.GONE);
                                }
                                if (json.getInt("CodeFlag") == 1) {
                                    mInputBtn.setVisibility(View.VISIBLE);
                                } else {
                                    mInputBtn.setVisibility(View.GONE);
                                }
                                // Expiry list flag
                                if (json.getInt("ExpiryButtonFlag") == 1) {
                                    // The QR and code buttons switch to GONE when off, which
                                    // removes their space. These three have no else branch, so a
                                    // flag other than 1 leaves them in the INVISIBLE state set in
                                    // onCreateView.
                                    mExpiryBtn.setVisibility(View.VISIBLE);
                                }
                                // History flag
                                if (json.getInt("HistoryButtonFlag") == 1) {
                                    mHistoryButton.setVisibility(View.VISIBLE);
                                }
                                // Ticket exchange flag
                                if (json.getInt("ExchangeButtonFlag") == 1) {
                                    mExchangeButton.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                // Any missing key lands here, after the earlier flags have already
                                // been applied. For example, with no "HistoryButtonFlag", the
                                // expiry button may already be shown but the exchange flag is
                                // never read. The generic unit error alert is then shown.
                                showGetPointErrors();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            // Shows the same alert as a parse error.
                            showGetPointErrors();
                        }
                    }
            );

            api.get("A15", params, apiResponseHandler);
        }
    }

    /**
     * Fetches the mail-registration state from A09. It decides whether exchange is allowed and
     * which condition note to show.
     */
    private void getPointExchangeCheck() {

        RequestParams params = new RequestParams();
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getPointExchangeCheck params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (api._networkStatus) {
            ApiResponseHandler apiRequestHandler = createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject json) {
                        try {
                            Log.d(TAG, "A09 onApiRequestSuccess json=" + json.toString());

                            mNeedMail = json.getInt("NeedMail");
                            mErrorMail = json.getInt("ErrorMail");
                            mNotRegist = json.getInt("NotRegist");


                            // Priority example: with NeedMail=0, NotRegist=1 and ErrorMail=1, only
                            // the not-yet-verified text is shown. When all three are 0, the
                            // condition view keeps its layout text.
                            String condition = null;
                            if (mNeedMail == 1) {
                                condition = getMMApplication().setting.unitName + "の交換にはメールアドレスの登録が必要です。";
                            } else if (mNotRegist == 1) {
                                condition = "メールアドレスの認証が完了しておりません。登録メールアドレスに届いている本登録用URLにアクセスし、本登録を完了させてください。";
                            } else if (mErrorMail == 1) {
                                condition = "登録のメールアドレスにメールが有効になっておりません。有効なメールアドレスを登録してください。";
                            }

                            if (condition != null) {
                                mPointConditionTextView.setText(condition);
                            }

                            // Reached only after all three getInt calls succeed. On a parse error
                            // the flag stays false and exchange clicks stay ignored.
                            mIsLoaded = true;
                        } catch (JSONException je) {
                            showGetPointErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetPointErrors();
                    }
                });

            api.get("A09", params, apiRequestHandler);
        }
    }

    /**
     * Run by the exchange button. It uses the same flag priority as the condition text but with
     * action-oriented messages. When no flag is set, it navigates to exchange.
     */
    private void pointExchangeCheck() {

        // Before A09 answers, or if it failed, the click has no effect.
        if (mIsLoaded) {
            String message = null;
            if (mNeedMail == 1) {
                message = "メールアドレスが未登録です。会員情報を登録してください。";
            } else if (mNotRegist == 1) {
                message = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
            } else if (mErrorMail == 1) {
                message = "メールアドレスへの配信がエラーとなっています。メールアドレスを確認後、更新を行ってください。";
            }

            if (message != null) {
                showPointExchangeErrors(message);
            } else {
                gotoExchangeView();
            }
        }
    }

    /**
     * Opens the history page in the web screen, appending setting.code to the query without
     * encoding it.
     */
    private void pointHistoryCheck() {
        String url = "https://www.app-host.example/app/AppUnitHistory.php?c="
                + getMMApplication().setting.code;

        Bundle args = new Bundle();
        args.putInt("screenId", Screen.Web);
        args.putString("url", url);
        args.putString("mTitle", "");
        args.putString("tp", getMMApplication().setting.unitFlag);
        args.putString("branchId", "0");
        ((MainActivity)getActivity()).changeScreen(args);

    }



    @Override
    public boolean isPushBackStack() {
        return true;
    }

    /**
     * Pressing the close button goes to the member edit screen, where the mail address can be
     * updated.
     */
    private void showPointExchangeErrors(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("交換不可");
        alert.setMessage(message);
        alert.setPositiveButton("閉じる", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeScreen(Screen.AccountMemberEdit);
            }
        }).show();
    }

    private void gotoExchangeView() {
        // A branchFlag of 0 goes straight to the exchange list with branchId "0". Any other value
        // opens the branch list first and passes HomePoint under "SV_VIEW".
        if ( getMMApplication().setting.branchFlag == 0 ) {

            Bundle args = new Bundle();
            args.putInt("screenId", Screen.AccountExchangeList);
            args.putString("mTitle", "");
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putString("branchId", "0");

            ((MainActivity)getActivity()).changeScreen(args);

        } else {

            Bundle args = new Bundle();
            args.putString("tp", getMMApplication().setting.unitFlag);

            args.putInt("SV_VIEW", Screen.HomePoint);

            args.putInt("screenId", Screen.BranchList);
            args.putString("mTitle", "");
            ((MainActivity)getActivity()).changeScreen(args);
        }

    }

    /**
     * Shared by the A15 and A09 error paths, so either failure shows the same message.
     */
    private void showGetPointErrors() {
        String message = getMMApplication().setting.unitName + "情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        showAlert("エラーが発生しました", message, "閉じる");
    }

    private void qrcodeCheck() {
        ((MainActivity)getActivity()).startQRCodeScanActivity();
    }


    /**
     * Builds the manual code-entry dialog. The entered text goes to sendCode with both the
     * parameter name and the terminal type set to "code".
     */
    private void codeInputCheck() {
        final Context context = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle( "コードを入力" );
        // LayoutInflaterを生成
        LayoutInflater inflater = LayoutInflater.from( context );
        // レイアウトを指定
        final View view = inflater.inflate( R.layout.dialog_code_input, null );
        // AlertDialogにセット
        builder.setView( view );
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int idx ){
                // editTextから入力された文字列を取り出す
                EditText text = view.findViewById(R.id.editText);
                String code = text.getText().toString();

                sendCode("code", code, "code");
            }
        });
        builder.setNegativeButton("キャンセル", null);

        // Create the Dialog here
        final AlertDialog alertDialog = builder.create();

        // ダイアログにセットしたEditTextを取得
        EditText editCodeId = view.findViewById( R.id.editText );
        // Set action when focus is on field
        editCodeId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard open whenever the field gains focus.
                if(hasFocus){
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();
    }

    public void sendCode(String param, String code, String type) {
        Log.d("DEBUG", "Code:" + code);
        // getText().toString() does not return null, so a call from the dialog always proceeds,
        // even with an empty entry.
        if (code != null) {
            // SEQ is a 14-digit local timestamp: year, month, day, hour, minute and second run
            // together.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date();
            String dateStr = sdf.format(date);
            // Only the code is URI-encoded; the shop ID, device UUID, type and parameter name are
            // inserted as given.
            String url = "https://www.app-host.example/customer/sv/CustomerTouch.php" + "?s=" + Constants.DEF_SHOPID + "&os=Android" + "&id="
                    + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid() + "&TerminalType=" + type + "&" + param + "=" + Uri.encode(code) + "&SEQ=" + dateStr;
            MainActivity ma = (MainActivity)getActivity();
            // Appends the current location from MainActivity as latitude and longitude.
            url += "&latitude=" + ma.getLatitude() + "&longitude=" + ma.getLongitude();

            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("mTitle", "");

            // Navigates through BaseFragment.changeScreen with the web screen and a URL bundle,
            // whereas pointHistoryCheck calls MainActivity directly.
            changeScreen(Screen.Web, bundle);
        }
    }

    /**
     * Builds the same customer-touch URL for a sound-type terminal. aid becomes TerminalID,
     * sessionId fills SEQ and the timestamp goes to RTC instead; no location is added.
     */
    public void sendAirStamp(String aid, String sessionId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String dateStr = sdf.format(date);

        String url = "https://www.app-host.example/customer/sv/CustomerTouch.php" + "?s=" + Constants.DEF_SHOPID + "&os=Android" + "&id="
                + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid() + "&TerminalType=sound" + "&TerminalID=" + aid + "&SEQ=" + sessionId + "&RTC=" + dateStr;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("mTitle", "");
        changeScreen(Screen.Web, bundle);
    }

}
