package com.ralvotro.creatore.view.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ralvotro.creatore.common.Constants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads one image from params[0], saves it in the MyPhoto folder on external storage, and
 * registers the file with the media store.
 */
public class ImageGetAndSaveTask extends AsyncTask<String, Void, Boolean> {
  // TAGの定義
  private static final String TAG = ImageGetAndSaveTask.class.getSimpleName();

  private Context mContext;

  public ImageGetAndSaveTask(Context context) {
    this.mContext = context;
  }

  @Override
  protected Boolean doInBackground(String... params) {
    boolean result = false;
    HttpURLConnection conn = null;
    DataOutputStream dataOutStream = null;
    try {
      URL url = new URL(params[0]);
      conn = (HttpURLConnection) url.openConnection();

      conn.setAllowUserInteraction(false);
      conn.setInstanceFollowRedirects(true);
      conn.setRequestMethod("GET");
      conn.connect();

      String type = conn.getContentType();
      Log.d(TAG, "Type:" + type);
      // Any status other than 200 throws, which skips the save. The exception is caught at the end
      // of this method.
      int httpStatusCode = conn.getResponseCode();
      if (httpStatusCode != HttpURLConnection.HTTP_OK) {
        throw new Exception();
      }
      //ファイル名の生成
      String filename = makeFileName(type, params[0]);
      Log.d(TAG, "filename:" + filename);
      // Only a jpeg, png or gif reply is saved.
      if (filename == null) {
        return result;
      }

      //ファイルの保存先定義（保存先：外部ストレージのMyPhotoフォルダ）
      File file = new File(Environment.getExternalStorageDirectory().getPath() + Constants.IMAGE_SAVE_DIR);
      //なければ作成
      if (!file.exists()) {
        file.mkdir();
      }
      //ファイル名定義
      String filePath = file.getAbsolutePath() + "/" + filename;

      DataInputStream dataInStream = new DataInputStream(conn.getInputStream());

      dataOutStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
      // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
      byte[] b = new byte[4096];
      int readByte = 0;
      while (-1 != (readByte = dataInStream.read(b))) {
        dataOutStream.write(b, 0, readByte);
      }
      dataInStream.close();
      // Flushing writes out any data still held by the buffered stream before it is closed.
      dataOutStream.flush();
      dataOutStream.close();

      // メディアへの登録処理
      ContentValues values = new ContentValues();
      ContentResolver contentResolver = mContext.getContentResolver();
      values.put(MediaStore.Images.Media.MIME_TYPE, type);
      values.put(MediaStore.Images.Media.TITLE, filename);
      // "_data" is the media store column for the file path, so the new row points at the file
      // just written.
      values.put("_data", filePath);
      contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      result = true;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The file and the connection are released on every path, including after exceptions.
      if (dataOutStream != null) {
        try {
          dataOutStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
    return result;
  }

  // ファイル名生成
  private String makeFileName(String type, String url) {
    // The extension is taken from the Content-Type, checked in the order jpeg, png, gif; for
    // example, "image/png" gives ".png". Any other type returns null. The name is the current time
    // as 17 digits from year to millisecond, so only two saves within the same millisecond would
    // get the same name.
    String extension = null;
    //--- 画像の形式(Content-Type)を取得
    if (type.contains("jpeg")){
      extension = ".jpeg";
    } else if (type.contains("png")) {
      extension = ".png";
    } else if (type.contains("gif")) {
      extension = ".gif";
    } else {
      return null;
    }
    //--- ファイル名の設定
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    return sdf.format(date) + extension;
  }
}
