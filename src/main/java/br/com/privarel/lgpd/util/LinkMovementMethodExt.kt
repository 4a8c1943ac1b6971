/*
 * Intercepts touches on links inside a TextView. Down and up events that land on a URLSpan are
 * consumed, and the widget is flagged when it is a TextViewFixTouchConsume.
 */
package br.com.privarel.lgpd.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import br.com.privarel.lgpd.util.widget.TextViewFixTouchConsume

/**
 * Hands the URL of a tapped link to [onClickUrl] instead of opening it.
 */
class LinkMovementMethodExt(private val onClickUrl: (String) -> Unit) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(widget, buffer, event)
        }
        // Turns the touch point into layout coordinates by removing padding and adding scroll, so
        // a tap at x=50 with left padding 10 and scrollX 0 hits layout x=40.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = widget.layout.getLineForVertical(y)
        val offset = widget.layout.getOffsetForHorizontal(line, x.toFloat())
        // With no URLSpan at that offset, the event goes to the base class unchanged.
        val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            ?: return super.onTouchEvent(widget, buffer, event)
        (widget as? TextViewFixTouchConsume)?.linkHit = true
        // The down event is consumed with no callback, so a link fires once per tap, on release.
        if (action == MotionEvent.ACTION_UP) onClickUrl(link.url)
        return true
    }
}
