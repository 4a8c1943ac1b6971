/*
 * Changes the text view's touch result so that, by default, a touch counts as consumed only when a
 * link was hit. Any touch elsewhere passes on to the views behind it.
 */
package br.com.privarel.lgpd.util.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

class TextViewFixTouchConsume : AppCompatTextView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    var linkHit = false

    // Set default property only use linked clicks, if click are
    // outside links text not consume touch.
    private var dontConsumeNonUrlClicks = true

    /**
     * linkHit is cleared before each event. Only something that sets it during super.onTouchEvent
     * can make the return value true.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        linkHit = false
        val res = super.onTouchEvent(event)
        return if (dontConsumeNonUrlClicks) linkHit else res
    }

}
