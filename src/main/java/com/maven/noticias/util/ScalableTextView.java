/*
 * Subclasses the AppCompat text view with no added behavior; its two constructors allow creating
 * it in code or inflating it from XML.
 */
package com.maven.noticias.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ScalableTextView extends AppCompatTextView {

    public ScalableTextView(Context context) {
        super(context);
    }

    public ScalableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
