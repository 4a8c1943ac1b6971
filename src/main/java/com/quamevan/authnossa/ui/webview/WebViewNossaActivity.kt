/*
 * Hosts a WebView that opens a URL from the intent after refreshing the signed-in user's ID token
 * and setting it as a cookie. If the URL holds the text null, it is loaded only after remote
 * config supplies an offer id to put in its place. A user-data observer closes the screen for
 * billing payments. onDestroy settles the review-step counter it shares with WebViewClientImpl.
 */
package com.quamevan.authnossa.ui.webview

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.quamevan.authnossa.InteractionNossa
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.NossaBehavior
import com.quamevan.authnossa.R
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.tracking.TrackingManager
import java.io.Serializable

class WebViewNossaActivity : AppCompatActivity() {

    private val url: String? by lazy {
        intent?.extras?.getString(URL_WEBVIEW)
    }

    private val payment by lazy {
        intent?.extras?.getBoolean(PAYMENT_WEBVIEW, false) ?: false
    }

    private val isBilling by lazy {
        intent?.extras?.getBoolean(IS_BILLING_WEBVIEW, false) ?: false
    }

    /**
     * Falls back to the application's product when the intent carries none. getRemote compares
     * this value with Products entries to choose the offer key.
     */
    private val product: Serializable? by lazy {
        intent?.extras?.getSerializable(PRODUCT) ?: NossaApplication.product
    }

    /**
     * Kept in a field so onDestroy can remove the same instance that setObserver registered.
     */
    private lateinit var credentialObserver: Observer<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nossa_web_view)

        // The WebView client and settings must be in place before refreshTokenBeforeOpenWebView,
        // because that call can load the page at once when no user is signed in.
        setupWebView()
        refreshTokenBeforeOpenWebView()
        setObserver()
        setupListener()

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupWebView() {
        findViewById<WebView>(R.id.webview).webViewClient =
            WebViewClientImpl(findViewById<ProgressBar>(R.id.progressWebview))
        findViewById<WebView>(R.id.webview).settings.apply {
            builtInZoomControls = false
            javaScriptEnabled = true
            useWideViewPort = true
            domStorageEnabled = true
            loadWithOverviewMode = true
        }
    }

    private fun setupListener() {
        // Retry reruns the whole token-refresh-and-load path and shows the spinner while it runs.
        findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
            findViewById<ProgressBar>(R.id.progressWebview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutError).visibility = View.GONE
            refreshTokenBeforeOpenWebView()
        }
    }

    private fun loadPage() {
        findViewById<WebView>(R.id.webview).visibility = View.VISIBLE

        // The cookie is set before loadUrl so the first request can carry the token.
        cookie()

        // A URL containing the text null goes to getRemote to have it replaced. A missing URL also
        // reaches getRemote, which then loads nothing.
        url?.takeUnless {
            it.contains("null")
        }?.run {
            findViewById<WebView>(R.id.webview).loadUrl(this)
        } ?: getRemote()
    }

    private fun setObserver() {
        credentialObserver = Observer {
            // Closes only when the emitted value is true and the intent set both the billing and
            // payment flags; otherwise it just hides the spinner.
            if (it && isBilling && payment) {
                finish()
            } else {
                findViewById<ProgressBar>(R.id.progressWebview).visibility = View.GONE
            }
        }

        NossaBehavior.dataUserObserver().observe(this, credentialObserver)
    }

    private fun refreshTokenBeforeOpenWebView() {
        // getIdToken(true) forces a fresh token, and the elvis branch calls loadPage directly when
        // no user is signed in. If the refresh fails, the error layout replaces the WebView.
        NossaApplication.firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.token?.let {
                    InteractionNossa.user?.token = it
                }
                loadPage()
            } else {
                findViewById<LinearLayout>(R.id.layoutError).visibility = View.VISIBLE
                findViewById<WebView>(R.id.webview).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressWebview).visibility = View.GONE
            }
        } ?: loadPage()
    }

    private fun cookie() {
        val token = InteractionNossa.user?.token

        // Without a token no cookie is set, and the page loads without one.
        token?.let {
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            val cookie = "nossaWebView=$token; path=/;"
            // The leading dot lets the cookie apply to subdomains of this domain too.
            val domain = ".newsportal.example"

            cookieManager.setCookie(domain, cookie)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through the WebView history first and leaves the screen only when there is no
        // history left.
        return if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Tracks the review step once on close if it was visited but its third visit, which
        // WebViewClientImpl would have tracked, never happened; the next checkout counts anew.
        if (WebViewClientImpl.reviewFlag in 1..2) {
            TrackingManager.trackOffer(WebViewClientImpl.REVIEW)
        }
        WebViewClientImpl.reviewFlag = 0

        NossaBehavior.dataUserObserver().removeObserver(credentialObserver)
    }

    private fun getRemote() {
        // Nothing loads if remote config is absent. The listener runs whether the fetch succeeds
        // or fails, and it reads whatever values are active.
        NossaApplication.remoteConfig?.run {
            fetchAndActivate()?.addOnCompleteListener {
                val idBase =
                    if (product == Products.APP_GREMIO || product == Products.APP_INTER) {
                        NossaApplication.remoteConfig?.getString(REMOTE_OFFER_GRENAL)
                    } else if (product == Products.ZH_FLIP) {
                        NossaApplication.remoteConfig?.getString(REMOTE_OFFER_FLIP)
                    } else {
                        NossaApplication.remoteConfig?.getString(REMOTE_OFFER)
                    }

                idBase?.let {
                    url?.let {
                        // Every occurrence of null in the URL is replaced, so .../oferta/null/
                        // with id 42 becomes .../oferta/42/.
                        findViewById<WebView>(R.id.webview).loadUrl(
                            it.replace("null", idBase)
                        )
                    }
                }
            }
        }
    }

    companion object {

        const val URL_WEBVIEW = "url"
        const val URL_EASY = "url_easy"
        const val REMOTE_OFFER = "offer_id"
        const val REMOTE_OFFER_GRENAL = "offer_grenal"
        const val REMOTE_OFFER_FLIP = "offer_flip"
        const val PAYMENT_WEBVIEW = "payment"
        const val IS_BILLING_WEBVIEW = "isBilling"
        const val PRODUCT = "product"
    }
}
