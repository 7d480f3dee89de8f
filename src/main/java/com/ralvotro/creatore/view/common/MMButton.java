/*
 * A Button subclass that adds nothing: all three constructors pass straight to Button, so it
 * behaves as a plain Button and can be declared in layout XML.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * アプリ共通のボタン。色は呼び出し側で設定する。
 */
public class MMButton extends Button {

	public MMButton(Context context) {
		super(context);
	}

	public MMButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MMButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
