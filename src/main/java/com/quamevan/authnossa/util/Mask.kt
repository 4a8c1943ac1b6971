/*
 * Strips separator characters from text and builds TextWatchers that rewrite an EditText into a
 * pattern as the user types, keeping the cursor at the end.
 */
package com.quamevan.authnossa.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object Mask {

    fun replaceChars(text: String) = text.replace(Regex("[.\\-/() ]"), "")

    /**
     * Formata o texto digitado pelo padrão, onde '#' é um caractere do usuário: "###.###" -> "123.456"
     */
    fun mask(mask: String, editText: EditText): TextWatcher = object : TextWatcher {
        // Set just before setText, whose nested onTextChanged call sees it, clears it and returns,
        // so the rewrite does not loop.
        private var isUpdating = false

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (isUpdating) {
                isUpdating = false
                return
            }
            val text = replaceChars(s.toString())
            val masked = StringBuilder()
            var i = 0
            // With mask "###.###" and input "1234", the loop emits 1, 2, 3, the dot, then 4,
            // giving "123.4"; input past the end of the mask is dropped.
            for (m in mask) {
                if (i >= text.length) break
                masked.append(if (m == '#') text[i++] else m)
            }
            isUpdating = true
            editText.setText(masked)
            editText.setSelection(masked.length)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {}
    }
}
