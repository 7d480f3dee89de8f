/*
 * Downloads several images one after another on a single background thread and delivers them
 * together. Each execute argument is fetched and decoded by loadBitmap, the bitmaps are collected
 * in argument order, and onPostExecute passes the whole list to the listener on the main thread.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 画像の非同期ダウンロードを行うクラス
 */
public class ImageMultiDownloadTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
  // TAGの定義
  private static final String TAG = ImageMultiDownloadTask.class.getSimpleName();

  // 取得する画像ファイルのURL、コンテキスト
  private String mUrl;
  private Context mContext;

  // ビットマップのダウンロード完了時のコールバック処理を行うためのリスナー
  private OnDownloadCompleteListener mListener;

  /**
   * コンストラクタメソッド
   *
   * @param context  コンテキスト
   * @param listener リスナー（コールバック処理用）
   */
  public ImageMultiDownloadTask(final Context context, final OnDownloadCompleteListener listener) {
    mContext = context;
    mListener = listener;
  }

  /**
   * バックグラウンドで実行する処理メソッド
   *
   * @param params
   * @return ダウンロードしたBitmap情報
   */
  @Override
  protected ArrayList<Bitmap> doInBackground(final String... params) {
    int count = params.length;
    ArrayList<Bitmap> result = new ArrayList<>();
    // For example, the arguments ("a", "", "b") give a list of two entries, because an empty URL
    // adds nothing; list positions match argument positions only when no URL is empty. A failed
    // download still adds null and keeps its slot.
    for (int i = 0; i < count; i++) {
      mUrl = params[i];
      if (mUrl.length() > 0) {
        Bitmap bm = loadBitmap(mUrl);
        result.add(bm);
      }
    }
    return result;
  }

  /**
   * ビットマップを取得するメソッド
   *
   * @param imageUrl 画像のURL
   * @return 取得したBitmap情報
   */
  private Bitmap loadBitmap(final String imageUrl) {
    Bitmap bm = null;
    HttpURLConnection connection = null;
    try {
      final URL url = new URL(imageUrl);
      connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      connection.getInputStream();
      bm = BitmapFactory.decodeStream(connection.getInputStream());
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
   * ダウンロード処理完了時の処理
   *
   * @param result 画像ファイルのBitmap情報
   */
  @Override
  protected void onPostExecute(final ArrayList<Bitmap> result) {
    // The listener receives the list, which may be empty or hold nulls.
    if (mListener != null) mListener.onDownloadComplete(result);
  }

  /**
   * ビットマップファイルのダウンロード完了時のコールバックを実行するためのリスナーインターフェイス
   */
  public interface OnDownloadCompleteListener {
    public void onDownloadComplete(ArrayList<Bitmap> result);
  }
}
