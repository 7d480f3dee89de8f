/*
 * Catches a touch release over a URLSpan in a TextView and hands the link's URI to a listener
 * instead of to the span's own click. Any other touch follows normal LinkMovementMethod handling,
 * as does any touch while no listener is set.
 */
package com.ralvotro.creatore.fragments.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクのタップをブラウザではなくリスナーに渡すMovementMethod
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

	public interface OnUrlClickListener {
		void onUrlClick(TextView widget, Uri uri);
	}

	private OnUrlClickListener mOnUrlClickListener;

	public void setOnUrlClickListener(OnUrlClickListener onUrlClickListener) {
		mOnUrlClickListener = onUrlClickListener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mOnUrlClickListener != null) {
			// タップ位置の文字のURLSpanを探す
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

			// x and y are now in layout coordinates, with the padding removed and the scroll
			// added. The layout turns y into a line, then x into the nearest character offset on
			// that line.
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
			if (links.length != 0) {
				// Only the first span at that offset is reported. Returning true consumes the
				// event, so the span's own onClick never runs.
				mOnUrlClickListener.onUrlClick(widget, Uri.parse(links[0].getURL()));
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
