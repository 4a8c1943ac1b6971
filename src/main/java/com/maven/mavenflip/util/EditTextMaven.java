/*
 * Subclass of AppCompatEditText that adds no behaviour. Its three constructors pass straight to
 * the superclass, so it can be built in code or inflated from layouts, with or without a default
 * style attribute.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The app's text field. */
public class EditTextMaven extends AppCompatEditText {

    public EditTextMaven(Context context) {
        super(context);
    }

    public EditTextMaven(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMaven(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
