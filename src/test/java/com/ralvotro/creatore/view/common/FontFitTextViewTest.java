/*
 * Checks that FontFitTextView keeps the text size set in its attributes when the text fits, lowers
 * it when the text is too wide, and goes back to the set size when short text returns, so
 * shrinking never carries over from one text to the next.
 */
package com.ralvotro.creatore.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// LEGACY graphics on every machine (no native graphics runtime for Linux Arm): there
// measureText gives one pixel per character at any text size.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FontFitTextViewTest {

    @Test
    public void longTextShrinksButNeverAboveTheSizeSet() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px").build();
        FontFitTextView view = new FontFitTextView(RuntimeEnvironment.getApplication(), attrs);
        // A width of 20 px is the bound that the text sizes below are judged against.
        view.layout(0, 0, 20, 60);

        // At one pixel per character, "Shop" measures 4 px and fits.
        view.setText("Shop");
        assertEquals(40f, view.getTextSize(), 0.01f);

        // This label is 40 characters, so it measures 40 px against a width of 20.
        view.setText("A menu label far too long for its button");
        float shrunk = view.getTextSize();
        assertTrue("shrunk to " + shrunk, shrunk < 40f && shrunk > 0f);

        view.setText("Shop");
        assertEquals(40f, view.getTextSize(), 0.01f);
    }
}
