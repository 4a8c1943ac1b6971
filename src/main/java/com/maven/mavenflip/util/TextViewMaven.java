/*
 * Subclasses the AppCompat text view with no added behavior; the three constructors let it be
 * built in code, inflated from XML, or inflated with a default style attribute.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's text view. */
public class TextViewMaven extends AppCompatTextView {

    public TextViewMaven(Context context) {
        super(context);
    }

    public TextViewMaven(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewMaven(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
