/*
 * Shrinks the text size until the text, measured as a single line, fits between the paddings. The
 * size never goes above the size read at construction and never below 8sp. A refit runs when the
 * width changes and on every text change, and each refit starts again from the construction size.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 幅に収まるまで文字サイズを小さくするTextView。XMLで設定したサイズより大きくはしない。
 */
public class FontFitTextView extends TextView {

	// 最小の文字サイズ(sp)
	private static final float MIN_TEXT_SIZE_SP = 8;

	private float mMaxTextSize;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Captured once as the upper limit, because refitText overwrites the current size.
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Changes to height alone skip the refit, since only the width is measured against.
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(text.toString(), getWidth());
	}

	/**
	 * 文字列が幅に収まる文字サイズを設定する
	 * @param text
	 * @param viewWidth
	 */
	private void refitText(String text, int viewWidth) {
		// コンストラクタ内のsetTextやレイアウト前は何もしない
		if (viewWidth <= 0 || mMaxTextSize <= 0) {
			return;
		}
		int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());

		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		// The loop measures on a copy of the paint, so the view's own paint is left alone. It
		// steps down one pixel at a time. For example, at density 2 minSize is 16px; a size of
		// 16.5 steps to 15.5 and the loop stops because the size is no longer above the minimum.
		paint.setTextSize(size);
		while (size > minSize && paint.measureText(text) > availableWidth) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Clamps back up to minSize when the last step went below it (15.5 becomes 16). Text still
		// too wide at the minimum is left that wide.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
	}
}
