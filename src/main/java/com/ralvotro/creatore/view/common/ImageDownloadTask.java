/*
 * Downloads one image off the main thread and hands the decoded bitmap to a listener.
 * doInBackground fetches the URL given as the first execute argument over HTTP, and onPostExecute,
 * which AsyncTask runs on the main thread, passes the result on. A failed download reaches the
 * listener as null.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像の非同期ダウンロードを行うクラス
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
  // TAGの定義
  private static final String TAG = ImageDownloadTask.class.getSimpleName();

  // 取得する画像ファイルのURL、コンテキスト
  private String  mUrl;
  private Context mContext;

  // ビットマップのダウンロード完了時のコールバック処理を行うためのリスナー
  private OnDownloadCompleteListener mListener;

  /**
   * コンストラクタメソッド
   * @param context   コンテキスト
   * @param listener  リスナー（コールバック処理用）
   */
  public ImageDownloadTask(final Context context, final OnDownloadCompleteListener listener) {
    mContext  = context;
    mListener = listener;
  }

  /**
   * バックグラウンドで実行する処理メソッド
   * @param params
   * @return
   */
  @Override
  protected Bitmap doInBackground(final String... params) {
    mUrl = params[0];
    Bitmap result = null;
    // An empty URL skips the network entirely and yields null.
    if (mUrl.length() > 0) {
      result = loadBitmap(mUrl);
    }
    return result;
  }

  /**
   * ビットマップを取得するメソッド
   * @param imageUrl  画像ファイルのURL
   * @return
   */
  private Bitmap loadBitmap(final String imageUrl) {
    Bitmap bm = null;
    HttpURLConnection connection = null;
    try {
      final URL url = new URL(imageUrl);
      connection = (HttpURLConnection)url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      connection.getInputStream();
      bm = BitmapFactory.decodeStream(connection.getInputStream());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The connection is released whether or not decoding succeeded.
      if (connection != null) {
        connection.disconnect();
      }
    }
    return bm;
  }

  /**
   * ダウンロード処理完了時の処理
   * @param result
   */
  @Override
  protected void onPostExecute(final Bitmap result) {
    // Without a listener the result is dropped.
    if (mListener != null) mListener.onDownloadComplete(result);
  }

  /**
   * ビットマップファイルのダウンロード完了時のコールバックを実行するためのリスナーインターフェイス
   */
  public interface OnDownloadCompleteListener {
    public void onDownloadComplete(Bitmap result);
  }
}
