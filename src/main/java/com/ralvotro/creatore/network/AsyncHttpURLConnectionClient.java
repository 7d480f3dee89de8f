/*
 * Runs GET and POST requests on AsyncTask background threads and hands the result to an
 * ApiResponseHandler on the main thread. Each call makes a new task, sets its handler and params,
 * and executes it with the URL. doInBackground returns the body text only for HTTP 200, and null
 * for other codes or I/O errors. onPostExecute picks JSONObject or JSONArray by the body's first
 * character, and calls onFailure when neither was parsed.
 */
package com.ralvotro.creatore.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpURLConnectionClient {
	/**
	 * Milliseconds: 30 seconds to connect, and again 30 seconds for each read.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int READ_TIMEOUT = 30000;

	public void get(String url, RequestParams params,
					ApiResponseHandler responseHandler) {
		// A new task per call is needed because an AsyncTask instance can be executed only once.
		GetTask task = new GetTask();
		task.setApiResponseHandler(responseHandler);
		task.setRequestParams(params);
		task.execute(url);
	}

	public void post(String url, RequestParams params,
					 ApiResponseHandler responseHandler) {
		PostTask task = new PostTask();
		task.setApiResponseHandler(responseHandler);
		task.setRequestParams(params);
		task.execute(url);
	}

	public static class GetTask extends AsyncTask<String, Void, String> {
		private ApiResponseHandler mHandler;
		private RequestParams mParams;

		public void setApiResponseHandler(ApiResponseHandler handler) {
			mHandler = handler;
		}

		public void setRequestParams(RequestParams params) {
			mParams = params;
		}

		@Override
		protected String doInBackground(String... strings) {
			String result = null;
			HttpURLConnection conn = null;
			try {
				String urlStr = strings[0];
				// The string form of the params becomes the query string, and an empty string adds
				// no '?'. Example: "a=1" gives url?a=1. mParams must not be null.
				String params = mParams.toString();
				if (params.length() > 0) {
					urlStr += "?" + params;
				}
				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setRequestMethod("GET");
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					InputStream in = conn.getInputStream();
					InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
					BufferedReader bufferedReader = new BufferedReader(inReader);
					String s;
					// readLine strips line breaks, so the lines are joined without newlines; JSON
					// parsing does not need them.
					while ((s = bufferedReader.readLine()) != null) {
						sb.append(s);
					}
					bufferedReader.close();
					inReader.close();
					in.close();
					result = sb.toString();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs after success and after caught exceptions alike, so the connection is
				// released either way.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			JSONObject jsonObject = null;
			JSONArray jsonArray = null;
			if (result != null) {
				try {
					// Only the first character decides. A body with leading whitespace, any other
					// text, or a parse error leaves both values null, which leads to onFailure.
					if (result.startsWith("{")) {
						jsonObject = new JSONObject(result);
					} else if (result.startsWith("[")) {
						jsonArray = new JSONArray(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// With no handler set, the result is dropped silently.
			if (mHandler != null) {
				if (jsonObject != null) {
					mHandler.onSuccess(jsonObject);
				} else {
					if (jsonArray != null) {
						mHandler.onSuccess(jsonArray);
					} else {
						mHandler.onFailure();
					}
				}
			}
		}
	}

	public static class PostTask extends AsyncTask<String, Void, String> {
		private ApiResponseHandler mHandler;
		private RequestParams mParams;

		public void setApiResponseHandler(ApiResponseHandler handler) {
			mHandler = handler;
		}

		public void setRequestParams(RequestParams params) {
			mParams = params;
		}

		@Override
		protected String doInBackground(String... strings) {
			String result = null;
			boolean isClosed = false;
			DataOutputStream os = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(strings[0]);
				conn = (HttpURLConnection) url.openConnection();
				// Enabling output makes HttpURLConnection send the request as POST.
				conn.setDoOutput(true);
				// A chunk length of 0 selects the default chunk size, so the body is sent without
				// a Content-Length header.
				conn.setChunkedStreamingMode(0);
				conn.connect();
				OutputStream out = null;
				try {
					out = conn.getOutputStream();
					// The body is the same string form of the params that GET puts in the query,
					// encoded as UTF-8.
					out.write(mParams.toString().getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						out.close();
					}
				}

				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					InputStream in = conn.getInputStream();
					InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
					BufferedReader bufferedReader = new BufferedReader(inReader);
					String s;
					while ((s = bufferedReader.readLine()) != null) {
						sb.append(s);
					}
					bufferedReader.close();
					inReader.close();
					in.close();
					result = sb.toString();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (isClosed) {
						os.flush();
						os.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			JSONObject jsonObject = null;
			JSONArray jsonArray = null;
			if (result != null) {
				try {
					if (result.startsWith("{")) {
						jsonObject = new JSONObject(result);
					} else if (result.startsWith("[")) {
						jsonArray = new JSONArray(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (mHandler != null) {
				if (jsonObject != null) {
					mHandler.onSuccess(jsonObject);
				} else {
					if (jsonArray != null) {
						mHandler.onSuccess(jsonArray);
					} else {
						mHandler.onFailure();
					}
				}
			}
		}
	}

}
