/*
 * Checks that a touch release on a TextView whose whole text is one URLSpan reaches
 * MutableLinkMovementMethod's listener with that URL, and that the event is reported as handled.
 */
package com.ralvotro.creatore.fragments.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MutableLinkMovementMethodTest {

    @Test
    public void tapOnUrlGoesToListener() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        SpannableString text = new SpannableString("http://127.0.0.1/news");
        text.setSpan(new URLSpan("http://127.0.0.1/news"), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A one-element array lets the anonymous listener record the Uri, since it can capture
        // only effectively final locals.
        final Uri[] clicked = new Uri[1];
        MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {
                clicked[0] = uri;
            }
        });
        // With a movement method set, the TextView stores its text as a Spannable, which the cast
        // below relies on.
        textView.setMovementMethod(method);
        textView.setText(text);
        // Measuring and laying out gives the TextView a Layout, which onTouchEvent needs to map
        // the tap to a character.
        textView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, 600, 100);

        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at (5, 5), near the start of the first line and inside the
        // link.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0);
        // True means the listener took the tap instead of LinkMovementMethod.
        assertTrue(method.onTouchEvent(textView, (Spannable) textView.getText(), up));
        assertEquals(Uri.parse("http://127.0.0.1/news"), clicked[0]);
    }
}
