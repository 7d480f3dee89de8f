/*
 * Holds the callbacks for a single API response: an object listener or an array listener, a
 * failure listener, and optionally an owner list in which the caller tracks pending handlers.
 * Every result path and cancel null all of these, so the listeners fire at most once. After a
 * listener that matches the result fires, the handler removes itself from the owner list.
 */
package com.ralvotro.creatore.network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler {

	public interface OnJsonObjectListener {
		void onJsonObject(JSONObject jsonObject);
	}

	public interface OnJsonArrayListener {
		void onJsonArray(JSONArray jsonArray);
	}

	public interface OnFailureListener {
		void onFailure();
	}

	private OnJsonObjectListener mOnJsonObjectListener = null;
	private OnJsonArrayListener mOnJsonArrayListener = null;
	private OnFailureListener mOnFailureListener = null;

	/**
	 * The handler is removed from this list after a delivered result. It never adds itself, so the
	 * caller must add it.
	 */
	private ArrayList<ApiResponseHandler> mOwner = null;

	public ApiResponseHandler() {
	}

	public ApiResponseHandler(OnJsonObjectListener onJsonObjectListener,
							  OnFailureListener onFailureListener) {
		mOnJsonObjectListener = onJsonObjectListener;
		mOnFailureListener = onFailureListener;
	}

	public ApiResponseHandler(OnJsonArrayListener onJsonArrayListener,
							  OnFailureListener onFailureListener) {
		mOnJsonArrayListener = onJsonArrayListener;
		mOnFailureListener = onFailureListener;
	}

	public ApiResponseHandler(OnJsonObjectListener onJsonObjectListener,
							  OnFailureListener onFailureListener, ArrayList<ApiResponseHandler> owner) {
		mOnJsonObjectListener = onJsonObjectListener;
		mOnFailureListener = onFailureListener;
		mOwner = owner;
	}

	public ApiResponseHandler(OnJsonArrayListener onJsonArrayListener,
							  OnFailureListener onFailureListener, ArrayList<ApiResponseHandler> owner) {
		mOnJsonArrayListener = onJsonArrayListener;
		mOnFailureListener = onFailureListener;
		mOwner = owner;
	}

	/**
	 * Nulling the listeners turns any later onSuccess or onFailure into a no-op. The request
	 * itself keeps running, and its callback simply finds nothing to call.
	 */
	public void cancel() {
		clear();
	}

	public void onSuccess(JSONObject jsonObject) {
		if (mOnJsonObjectListener != null) {
			mOnJsonObjectListener.onJsonObject(jsonObject);
			if (mOwner != null) {
				// Removal happens after the listener returns, so inside the callback the handler
				// is still in the owner list.
				mOwner.remove(this);
			}
		}
		// Runs even when no listener matched, for example a JSONArray delivered to an object-only
		// handler. The result is then dropped and the handler is spent.
		clear();
	}

	public void onSuccess(JSONArray jsonArray) {
		if (mOnJsonArrayListener != null) {
			mOnJsonArrayListener.onJsonArray(jsonArray);
			if (mOwner != null) {
				mOwner.remove(this);
			}
		}
		clear();
	}

	public void onFailure() {
		if (mOnFailureListener != null) {
			mOnFailureListener.onFailure();
			if (mOwner != null) {
				mOwner.remove(this);
			}
		}
		clear();
	}

	private void clear() {
		mOnJsonObjectListener = null;
		mOnJsonArrayListener = null;
		mOnFailureListener = null;
		mOwner = null;
	}
}
