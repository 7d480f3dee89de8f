/*
 * Keeps a separate stack of Bundles for each of four tabs, chosen by the int stored under
 * Constants.TABID. size, pop and clear ignore tab indexes outside 0–3.
 */
package com.ralvotro.creatore.common;

import android.os.Bundle;

import java.util.Stack;

public class BackStack {

	private static final String TAG = BackStack.class.getSimpleName();
	private Stack<Bundle>[] mStack;
	
	public BackStack() {
		mStack = new Stack[4];
		for (int i = 0; i < 4; i++) {
			mStack[i] = new Stack<Bundle>();
		}
	}
	
	/**
	 * A tab of -1 drops the bundle, and a Bundle without the key reads as tab 0. Any other value
	 * must be 0–3.
	 */
	public void push(Bundle bundle) {
		int tabId = bundle.getInt(Constants.TABID);
		if (tabId != -1) {
			mStack[tabId].push(bundle);
		}
	}

	public int size(int tabId) {
		if (tabId >= 0 && tabId < 4) {
			return mStack[tabId].size();
			
		}
		return 0;
	}
	
	/**
	 * Callers should check size first, because popping an empty tab's stack throws
	 * EmptyStackException.
	 */
	public Bundle pop(int tabId) {
		if (tabId >= 0 && tabId < 4) {
			return mStack[tabId].pop();
		}
		return null;
	}
	
	public void clear(int tabId) {
		if (tabId >= 0 && tabId < 4) {
			mStack[tabId].clear();
		}
	}

}
