/*
 * Small text helpers: one underlines a view's whole text, and a builder DSL joins plain and link
 * pieces into one SpannableString.
 */
package br.com.privarel.lgpd.util.extensions

import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.widget.TextView

fun TextView.setUnderlineText() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun spannable(build: SpannableBuilder.() -> SpannableString): SpannableString = SpannableBuilder().build()

class SpannableBuilder {
    fun normal(text: CharSequence) = SpannableString(text)

    fun url(text: CharSequence, url: String) = SpannableString(text).apply {
        setSpan(URLSpan(url), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // TextUtils.concat keeps the spans of both sides, so a piece built with url stays a link after
    // plus.
    operator fun SpannableString.plus(other: CharSequence) = SpannableString(TextUtils.concat(this, other))
}
