/*
 * Maps short keys to server script file names and joins each one to a base URL from Constants. get
 * and post send requests through one shared AsyncHttpURLConnectionClient. The singleton is created
 * on the first sharedInstance call, and every such call re-checks connectivity. An alert appears
 * only when the status moves from connected to offline, which is tracked in _networkStatus. The
 * static URL getters work without an instance.
 */
package com.ralvotro.creatore.network;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralvotro.creatore.common.Constants;

import java.util.Hashtable;

public class NetworkAPI {

	private static NetworkAPI _sharedInstance;
	/**
	 * Can be shared because every request builds its own task, so the client holds no per-request
	 * state.
	 */
	private static AsyncHttpURLConnectionClient client = new AsyncHttpURLConnectionClient();

	/**
	 * Built once when the class is loaded, and used by both the instance methods and the static
	 * getters.
	 */
	private static Hashtable<String, String> urlTable = initURLTable();

	private static Hashtable<String, String> initURLTable() {

		Hashtable<String, String> urlTable = new Hashtable<>();
		urlTable.put("A01", "APICustomerInfo.php");
		urlTable.put("A02", "APINews.php");
		urlTable.put("A03", "APIShopCategory.php");
		urlTable.put("A04", "APIShopList.php");
		urlTable.put("A05", "APICoupon.php");
		urlTable.put("A06", "APIMainImage.php");
		urlTable.put("A07", "APICustomerEnqFlag.php");
		urlTable.put("A08", "APIRegulation.php");
		urlTable.put("A09", "APIExchangeCheck.php");
		urlTable.put("A10", "APIExchangeBranchList.php");
		urlTable.put("A11", "APIExchangeItemList.php");
		urlTable.put("A12", "APIPush.php");
		urlTable.put("A13", "APIGetTransferCode.php");
		urlTable.put("A14", "APIHP.php");
		urlTable.put("A15", "APIUnit.php");
		urlTable.put("A17", "APIExpiryList.php");
		urlTable.put("A18", "APITerminalList.php");
		urlTable.put("A19", "APISetting.php");
		urlTable.put("A20", "APIEnqList.php");
		urlTable.put("A21", "APIBranchList.php");
		urlTable.put("A22", "APIMemberCard.php");
		urlTable.put("A23", "APIPhotoCategory.php");
		urlTable.put("A24", "APIPhotoList.php");
		urlTable.put("A25", "APIScratch.php");
		urlTable.put("A26", "APIScratchHistory.php");
		urlTable.put("A27", "APIInfoTabMenu.php");
		
		urlTable.put("A28", "APIVarietyCoupon.php");
		urlTable.put("A29", "APIInformation.php");
		urlTable.put("A30", "APIMenuCategory.php");
		urlTable.put("A31", "APIMenuList.php");
		urlTable.put("A32", "APIPrivacyPolicy.php");
		urlTable.put("A33", "APIMainImage2.php");
		urlTable.put("A34", "APIShopLatLonList.php");
		urlTable.put("A35", "APITopUpdate.php");
		urlTable.put("A36", "APIMemberCard2.php");
		urlTable.put("A37", "APIInfoTabMenu2.php");
		urlTable.put("A38", "APIShopCategory2.php");
		urlTable.put("A39", "APIShopList2.php");
		urlTable.put("A40", "APIMenuCategory2.php");
		urlTable.put("A41", "APIMenuList2.php");
		urlTable.put("A43", "APIFirebaseiOS.php");
		
		urlTable.put("Enquete", "AppEnqOriginalInput.php");
		urlTable.put("Voice", "AppVoiceInput.php");
		
		urlTable.put("U01", "APINewsReadUpdate.php");
		urlTable.put("U02", "APIAccessUnitUpdate.php");
		urlTable.put("U03", "APICustomerUpdate.php");
		urlTable.put("U04", "APIExchangeUpdate.php");
		urlTable.put("U05", "APITransferUpdate.php");
		urlTable.put("U06", "APIFavoriteShopUpdate.php");
		urlTable.put("U07", "APIScratchUpdate.php");
		urlTable.put("U08", "APIScratchUse.php");
		urlTable.put("U09", "APITopImageReadUpdate.php");
		urlTable.put("U10", "APIVarietyCouponUse.php");
		urlTable.put("U11", "APIVarietyCouponPopupUpdate.php");
		urlTable.put("U12", "APIShopAccess.php");
		
		urlTable.put("B01", "APIBeaconTitle.php");
		urlTable.put("BW01", "Beacon.php");

		
		// "etc" and "web02" map to the same file, so either key resolves to the same URL.
		urlTable.put("etc", "CustomerExchangeInput.php");
		
		urlTable.put("web01", "CustomerHP.php");
		urlTable.put("web02", "CustomerExchangeInput.php");
		urlTable.put("web03", "AppCouponUse.php");

		urlTable.put("contact", "CustomerAppContactInput.php");
		urlTable.put("pushInfo", "AppPush.php");
		
		urlTable.put("barcode", "Barcode.php");
		
		
		return urlTable;
	}

	/**
	 * Last known connectivity. It starts true so the first failed check shows the alert. It is
	 * public, so callers can read it after sharedInstance.
	 */
	public boolean _networkStatus = true;

	private NetworkAPI() {
	}

	public static NetworkAPI sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new NetworkAPI();
		}
		// The check runs on every call, not only at creation. A failed check shows an AlertDialog
		// with this context, so the context must be able to host a dialog.
		_sharedInstance.checkNetworkStatus(context);
		return _sharedInstance;
	}

	/**
	 * Does not consult _networkStatus: offline requests are still sent, then reach onFailure once
	 * the connection throws.
	 */
	public void get(String urlKey, RequestParams params,
					ApiResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(urlKey), params, responseHandler);
	}

	public void post(String urlKey, RequestParams params,
					 ApiResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(urlKey), params, responseHandler);
	}

	private boolean checkNetworkStatus(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Counts as online only when there is an active network that is both connected and in
			// the CONNECTED state.
			if (info != null && info.isConnected()
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				_networkStatus = true;
				return true;
			}
		}
		// Example: the first offline call shows the alert and sets false. Later offline calls stay
		// silent until a successful check sets true again.
		if (_networkStatus) {
			showAlert(context, "ネットエラー", "ネットワーク接続が出来ません。", "確認");
		}
		_networkStatus = false;
		return false;
	}

	private String getAbsoluteUrl(String urlKey) {
		// Example: "A02" gives BASE_URL_APP followed by "APINews.php". getAppWebUrl builds the
		// same string statically.
		String url =  Constants.BASE_URL_APP + urlTable.get(urlKey);
		Log.d("NetWorkAPI", url);
		return url;
	}

	private void showAlert(Context context, String title, String message,
						   String buttonOk) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(buttonOk, null).show();
	}

	/**
	 * Same table with a different base, so one key can be resolved against the web, root, customer
	 * or app base URL.
	 */
	public static String getWebUrl(String urlKey) {
		String url = Constants.BASE_URL_WEB + urlTable.get(urlKey);
		Log.d("NetWorkAPI", url);
		return url;
	}

	public static String getRootUrl(String urlKey) {
		String url = Constants.BASE_URL_ROOT + urlTable.get(urlKey);
		Log.d("NetWorkAPI", url);
		return url;
	}

	public static String getCustomerUrl(String urlKey) {
		String url = Constants.BASE_URL_CUSTOMER + urlTable.get(urlKey);
		Log.d("NetWorkAPI", url);
		return url;
	}

	public static String getAppWebUrl(String urlKey) {
		String url = Constants.BASE_URL_APP + urlTable.get(urlKey);
		Log.d("NetWorkAPI", url);
		return url;
	}
}
