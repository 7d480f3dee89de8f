/*
 * Parses design settings from JSON in setup: colors, image URLs, a shape code and the top and side
 * menu lists. From the button color and shape it draws a 256-pixel background bitmap.
 * loadImagesFromServer then runs ImageLoadTask in the background, which downloads the top, start
 * and news images and each top-menu icon. The task saves them as PNG files in app-private storage
 * under fixed names, then calls the stored listener on the main thread. The task only has URLs and
 * menu entries to fetch once setup has filled them.
 */
package com.ralvotro.creatore.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Design settings parsed from the server JSON, plus the menu background bitmap drawn from them.
 * Until setup fills them, the colors are empty and the menu lists are empty.
 */
public class DesignSetting {

	private static final String TAG = DesignSetting.class.getSimpleName();

	public static final String NewsIconFileName = "news_icon.png";

	public static final String StartImageFileName = "start.png";

	public static final String TopImageFileName = "bg.png";

	/**
	 * Keys are read in order. A missing or wrongly typed key throws a JSONException that is only
	 * printed; it stops the remaining reads and leaves the later fields at their previous values.
	 * The background is redrawn either way from whatever button color is then held.
	 */
	public void setup(JSONObject json) {
		try {
			mMainMenuTextColor = json.getString("MainMenuTextColor");
			mMainMenuTextShadowColor = json.getString("MainMenuTextShadowColor");
			mMainMenuButtonRadius = json.getInt("MainMenuButtonRadius");
			mMainMenuButtonBackColor = json.getString("MainMenuButtonBackColor").replace("#", "");
			mSideMenuFlag = json.getInt("SideMenuFlag");
			mTopBackImage = json.getString("TopBackImage");
			mStartImage = json.getString("StartImage");
			mNewsIcon = json.getString("NewsIcon");

			mTopMenuDescription = getMainMenuDescription(json);
			mSideMenuDescription = getSideMenuDescription(json);
		}
		catch (JSONException je) {
			je.printStackTrace();
		}

		createMainMenuBack();
	}

	/**
	 * An empty button color yields a null bitmap. Otherwise mMainMenuButtonRadius selects the
	 * shape: 0 fills the square, 1 draws a square with 32-pixel corner radii, and 2 draws a circle
	 * of radius 127 centred at 128,128. Any other code draws nothing.
	 */
	private void createMainMenuBack() {

		if (mMainMenuButtonBackColor.length() == 0) {
			mMainMenuBackBitmap = null;
		}
		else {
			mMainMenuBackBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

			Paint paint =  new Paint();
			paint.setColor(getColorFromString(mMainMenuButtonBackColor));

			Canvas canvas = new Canvas(mMainMenuBackBitmap);
			RectF rect = new RectF(0, 0, 255, 255);
			switch (mMainMenuButtonRadius) {
			case 0:
				canvas.drawRect(rect, paint);
				break;
			case 1:
				canvas.drawRoundRect(rect, 32, 32, paint);
				break;
			case 2:
				canvas.drawCircle(128, 128, 127, paint);
				break;
			default:
				break;
			}
		}
	}

	public Bitmap getMainMenuBackBitmap() {
		return mMainMenuBackBitmap;
	}

	public String getTopImage() {
		return mTopBackImage;
	}

	public String getStartImage() {
		return mStartImage;
	}

	public String getNewsIcon() {
		return mNewsIcon;
	}

	public int getMainMenuTextColor() {
		return getColorFromString(mMainMenuTextColor);
	}

	/**
	 * Strips any #, parses the rest as hex and forces the alpha byte to FF, so "#336699" becomes
	 * 0xFF336699. An empty string gives black. Text that is not hex, or a value above 7FFFFFFF,
	 * makes parseInt throw NumberFormatException.
	 */
	private int getColorFromString(String color) {
		int result;
		if (color.length() == 0)
			result = Color.BLACK;
		else {
			result = 0xFF000000 | Integer.parseInt(color.replace("#", ""), 16);
		}

		return result;
	}
	/**
	 * Same parsing as getColorFromString, but an empty shadow color defaults to white.
	 */
	public int getMainMenuTextShadowColor() {
		int result;
		if (mMainMenuTextShadowColor.length() == 0)
			result = Color.WHITE;
		else
			result = 0xFF000000 | Integer.parseInt(mMainMenuTextShadowColor.replace("#", ""), 16);
		return result;
	}


	/**
	 * success is always true, because doInBackground returns true on every path even when a
	 * download fails.
	 */
	public interface ImagesLoadedListener {
		void onImageLoaded(boolean success);

	}

	/**
	 * The listener is stored on this object and must be non-null, because onPostExecute calls it
	 * without a check.
	 */
	public void loadImagesFromServer(Context context, ImagesLoadedListener imagesLoadedListener) {

		mImagesLoadedListener = imagesLoadedListener;
		new ImageLoadTask()
		.setContext(context)
		.execute(this);
	}

	/**
	 * Filled only by the two private parsers. mUrl falls back to an empty string, and mWebInfoList
	 * is null when the entry has no List array.
	 */
	public static class MenuDescription {
		private int mType;
		private String mImage;
		private String mTitle;
		private String mUrl;
		private WebInfoList mWebInfoList;

		public int getType() {
			return mType;
		}

		public String getUrl() {
			return mUrl;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getImage() {
			return mImage;
		}

		public WebInfoList getWebInfoList() {
			return mWebInfoList;
		}
	}

	private Bitmap mMainMenuBackBitmap;
	private String mTopBackImage;
	private String mStartImage;
	private String mNewsIcon;
	/**
	 * Starting empty lets the background and color getters work before setup: no bitmap, black
	 * text and a white shadow.
	 */
	private String mMainMenuTextColor = "";
	private String mMainMenuTextShadowColor = "";
	private int mMainMenuButtonRadius;
	private String mMainMenuButtonBackColor = "";
	private int mSideMenuFlag;
	private ArrayList<MenuDescription> mTopMenuDescription = new ArrayList<MenuDescription>();
	private ArrayList<MenuDescription> mSideMenuDescription = new ArrayList<MenuDescription>();
	private ImagesLoadedListener mImagesLoadedListener;


	/**
	 * Returns an empty list when MainMenuList is absent. Each entry requires MainMenuType,
	 * MainMenuImage and MainMenuTitle; a missing one throws back to setup, discarding the whole
	 * list. The array order fixes the index used in menu<index>.png.
	 */
	private ArrayList<MenuDescription> getMainMenuDescription(JSONObject json) throws JSONException {

		ArrayList<MenuDescription> result = new ArrayList<DesignSetting.MenuDescription>();
		if (json.has("MainMenuList") == false) {
			return result;
		}

		JSONArray menuArray = json.getJSONArray("MainMenuList");
		int size =  menuArray.length();

		for (int i = 0; i < size; i++) {
			JSONObject item = menuArray.getJSONObject(i);
			MenuDescription description = new MenuDescription();
			description.mType = item.getInt("MainMenuType");
			description.mImage = item.getString("MainMenuImage");
			description.mTitle = item.getString("MainMenuTitle");
			if (item.has("MainMenuUrl")) {
				description.mUrl = item.getString("MainMenuUrl");
			}
			else {
				description.mUrl = "";
			}

			// Web情報を保持
			if (item.has("List")) {
				WebInfoList webInfoList = new WebInfoList();
				JSONArray webList = item.getJSONArray("List");
				for (int j = 0; j < webList.length(); j++) {
					JSONObject webJson = webList.getJSONObject(j);
					WebInfo webInfo = new WebInfo(webJson);
					webInfoList.add(webInfo);
				}
				description.mWebInfoList = webInfoList;
			}
			else {
				description.mWebInfoList = null;
			}

			result.add(description);
		}

		return result;
	}

	/**
	 * Returns null for an out-of-range index, e.g. index 3 of a three-entry list.
	 */
	public MenuDescription getMainMenuDescription(int index) {
		if (index >= 0 && index < mTopMenuDescription.size()) {
			return mTopMenuDescription.get(index);
		}
		else {
			return null;
		}
	}

	/**
	 * Same rules as the main-menu parser, using SideMenu* keys; the image comes from SideMenuIcon.
	 */
	private ArrayList<MenuDescription> getSideMenuDescription(JSONObject json) throws JSONException {
		ArrayList<MenuDescription> result = new ArrayList<MenuDescription>();

		if (json.has("SideMenuList") == false) {
			return result;
		}

		JSONArray menuArray = json.getJSONArray("SideMenuList");
		int size =  menuArray.length();

		for (int i = 0; i < size; i++) {
			JSONObject item = menuArray.getJSONObject(i);
			MenuDescription description = new MenuDescription();
			description.mType = item.getInt("SideMenuType");
			description.mTitle = item.getString("SideMenuTitle");
			description.mImage = item.getString("SideMenuIcon");
			if (item.has("SideMenuUrl")) {
				description.mUrl = item.getString("SideMenuUrl");
			}
			else {
				description.mUrl = "";
			}
			// Web情報を保持
			if (item.has("List")) {
				WebInfoList webInfoList = new WebInfoList();
				JSONArray webList = item.getJSONArray("List");
				for (int j = 0; j < webList.length(); j++) {
					JSONObject webJson = webList.getJSONObject(j);
					WebInfo webInfo = new WebInfo(webJson);
					webInfoList.add(webInfo);
				}
				description.mWebInfoList = webInfoList;
			}
			else {
				description.mWebInfoList = null;
			}
			result.add(description);
		}

		return result;
	}

	public int getTopMenuSize() {
		return mTopMenuDescription.size();
	}

	public Iterator<MenuDescription> getTopMenuIterator() {
		return mTopMenuDescription.iterator();
	}

	public boolean isSideMenu() {
		return mSideMenuFlag == 1;
	}

	public Iterator<MenuDescription> getSideMenuIterator() {
		return mSideMenuDescription.iterator();
	}

	/**
	 * Has no bounds check, so an out-of-range index throws IndexOutOfBoundsException.
	 */
	public String getTopMenuText(int index) {
		return mTopMenuDescription.get(index).mTitle;
	}

	/**
	 * The name depends only on position: index 2 gives menu2.png.
	 */
	public String getTopMenuImageFilename(int index) {
		return "menu" + index + ".png";
	}

	/**
	 * Static, so it holds no outer instance. It receives the DesignSetting through execute and the
	 * Context through setContext, which must run before execute.
	 */
	private static class ImageLoadTask extends AsyncTask<DesignSetting, Void, Boolean> {

		public ImageLoadTask setContext(Context context) {
			mContext = context;
			return this;
		}

		@Override
		protected Boolean doInBackground(DesignSetting... params) {

			mDesignSetting = params[0];

			// 背景画像を取得
			String topImageUrl = mDesignSetting.mTopBackImage;

			if (topImageUrl != null && topImageUrl.length() > 0) {
				Bitmap bm = loadBitmap(topImageUrl);
				saveBitmap(bm, TopImageFileName);
			}

			// スプラッシュ画像を取得
			String startImageUrl = mDesignSetting.mStartImage;

			if (startImageUrl != null && startImageUrl.length() > 0) {
				Bitmap bm = loadBitmap(startImageUrl);
				saveBitmap(bm, StartImageFileName);
			}

			// ニュースタイトルアイコンを取得
			String newsIconUrl = mDesignSetting.mNewsIcon;

			if (newsIconUrl != null && newsIconUrl.length() > 0) {
				Bitmap bm = loadBitmap(newsIconUrl);
				saveBitmap(bm,  NewsIconFileName);
			}


			// メニューアイコンを取得
			int count = 0;
			// count advances even when an icon fails, keeping files tied to list positions: if the
			// second icon fails, the third is still saved as menu2.png and no menu1.png is
			// written.
			Iterator<MenuDescription> it = mDesignSetting.getTopMenuIterator();
			while (it.hasNext()) {
				MenuDescription desc = it.next();
				Bitmap bm = loadBitmap(desc.mImage);
				if (bm != null) {
					String fileName = mDesignSetting.getTopMenuImageFilename(count);
					saveBitmap(bm, fileName);
				}
				count++;
			}
			return true;
		}

		/**
		 * Returns null when the URL is empty or malformed (MalformedURLException is an
		 * IOException), when the connection fails, or when the stream does not decode. The
		 * connection is disconnected in every case.
		 */
		private Bitmap loadBitmap(String imageUrl) {

			Bitmap bm = null;
			HttpURLConnection connection = null;
			// asyncTaskで行う
			try {
				URL url = new URL(imageUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				
				connection.getInputStream();
				bm  = BitmapFactory.decodeStream(connection.getInputStream());

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return bm;

		}

		/**
		 * Replaces any file of that name. PNG is lossless, so the quality value 100 has no effect.
		 */
		private void saveBitmap(Bitmap bm, String fileName) {
			// 取得に失敗した画像は保存しない
			if (bm == null) {
				return;
			}
			try {
				FileOutputStream outStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
				Log.d(TAG, "Save:" + fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mDesignSetting.mImagesLoadedListener.onImageLoaded(result);
		}

		private Context mContext;
		private DesignSetting mDesignSetting;
	}
}
