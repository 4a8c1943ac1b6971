/*
 * Extension helpers for the UI layer. They validate form fields by writing errors into a
 * TextInputLayout, show toasts, launch WebViewNossaActivity with its extras, pull a "message"
 * field out of JSON error bodies, and do small numeric and string conversions. urlLost relies on
 * openWebView, and validNames builds on validEmpty and keeps the error text it sets.
 */
package com.quamevan.authnossa.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.R
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.ui.webview.WebViewNossaActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.security.MessageDigest
import java.util.Locale
import java.util.StringTokenizer
import org.json.JSONObject
import retrofit2.HttpException

fun String.isValidEmail(): Boolean {
    return this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun EditText.toText(): String {
    val text = this.text.toString()
    return Mask.replaceChars(text)
}

fun EditText.addMask(mask: String) {
    addTextChangedListener(Mask.mask(mask, this))
}

fun Context.ToastKT(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * Returns true when the field is blank, meaning invalid, and shows the given string resource as
 * the layout error; otherwise it clears the error and returns false.
 */
fun Context.validEmpty(layout: TextInputLayout, edit: TextInputEditText, error: Int): Boolean {
    layout.error = null
    if (edit.text.isNullOrBlank()) {
        layout.error = this.getString(error)
        return true
    }
    layout.error = null
    return false
}

/**
 * Refreshes remote config first. Step 1 then reads "url_lost_email" and any other step reads
 * "url_lost". The "/nossa/" path segment is replaced with the current product slug before the page
 * opens.
 */
fun Activity.urlLost(step: Int) {
    if (step == 1) {
        NossaApplication.remoteConfig?.fetchAndActivate()
            ?.addOnCompleteListener(this) {
                NossaApplication.remoteConfig?.getString("url_lost_email")?.let {
                    this.openWebView(it.replace("/nossa/", "/${NossaApplication.product.slug}/"))
                }
            }
    } else {
        NossaApplication.remoteConfig?.fetchAndActivate()
            ?.addOnCompleteListener(this) {
                NossaApplication.remoteConfig?.getString("url_lost")?.let {
                    this.openWebView(it.replace("/nossa/", "/${NossaApplication.product.slug}/"))
                }
            }
    }

}

fun Activity.openWebView(
    url: String, payment: Boolean = false, isBilling: Boolean = false, codeResult: Int? = null,
    products: Products? = null
) {

    val intent = Intent(this, WebViewNossaActivity::class.java)
    intent.putExtra(WebViewNossaActivity.URL_WEBVIEW, url)
    intent.putExtra(WebViewNossaActivity.PRODUCT, products)
    intent.putExtra(WebViewNossaActivity.PAYMENT_WEBVIEW, payment)
    intent.putExtra(WebViewNossaActivity.IS_BILLING_WEBVIEW, isBilling)
    // Passing a request code switches to startActivityForResult, so the caller receives the web
    // view's result.
    if (codeResult != null) {
        startActivityForResult(intent, codeResult)
    } else {
        startActivity(intent)
    }
}

fun Context.validNames(
    layout: TextInputLayout,
    edit: TextInputEditText,
    error: Int,
    errorName: Int
): Boolean {
    // Unlike validEmpty, true here means valid. A single word such as "Ana" gives one token and
    // fails with errorName, while "Ana Souza" passes.
    if (this.validEmpty(layout, edit, error)) {
        return false
    } else if (StringTokenizer(edit.text.toString()).countTokens() < 2) {
        layout.error = this.getString(errorName)
        return false
    }
    layout.error = null
    return true
}

fun Double.toStringDecimal(): String {
    // Uses the default locale, so 3.5 may come out as "3.50" or "3,50".
    return String.format("%.2f", this)
}

fun String.parseError(context: Context) {
    // Any parse failure is ignored and no toast appears, including a body without "message".
    try {
        val message = JSONObject(this).getString("message")
        context.ToastKT(message)
    } catch (e: Exception) {
    }

}

fun String.parseError(): String? {
    return try {
        JSONObject(this).getString("message")
    } catch (e: Exception) {
        null
    }

}

/**
 * For HTTP errors this returns the raw error body text, which the parseError overloads can read;
 * any other failure gets a fixed generic message.
 */
fun getError(throwable: Throwable): String? {
    return if (throwable is HttpException) {
        throwable.response()?.errorBody()?.string()
    } else {
        "Ocorreu um erro"
    }
}

/**
 * Scales by the system display density and truncates, e.g. 8 at density 2.75 gives 22.
 */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Long.toSeconds(): Long = this / 1000

/**
 * Pads to six characters with 'A', then uppercases, so "ab1" becomes "AB1AAA"; passwords of six or
 * more characters are only uppercased.
 */
fun appendCharactersPasswordForLoginLegacy(password: String) = password.padEnd(6, 'A').uppercase(Locale.getDefault())

fun Context.toastError(message: CharSequence) {
    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view: View = inflater.inflate(R.layout.nossa_custom_toast, null)
    val text = view.findViewById<TextView>(R.id.txtTitle)
    text.text = message
    val toast = Toast(this)
    toast.setGravity(Gravity.FILL_HORIZONTAL or Gravity.TOP, 0, 8.dpToPx())
    toast.duration = Toast.LENGTH_LONG
    toast.view = view
    toast.show()
}
fun String.toSha256(): String {
    val bytes = this.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    // Each byte becomes two lowercase hex digits, so the result is a 64-character string.
    return digest.fold("") { acc, byte -> acc + "%02x".format(byte) }
}
