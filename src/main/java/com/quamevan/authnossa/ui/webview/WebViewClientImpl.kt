/*
 * Watches navigation in the WebView, showing a progress bar while a page loads and reporting
 * visited routes to TrackingManager. Payment URLs are tracked as offer steps. The review step and
 * new-bundle offers are throttled by counters in the companion object, and the activity reads and
 * resets the review counter. Any other URL is tracked as a sign-in route.
 */
package com.quamevan.authnossa.ui.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.tracking.TrackingManager

class WebViewClientImpl(private val progress: ProgressBar) : WebViewClient() {

    /**
     * Holds the route suffixes already reported, so visiting a route again reports nothing.
     */
    private var trackedRoutes = hashSetOf<String>()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progress.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        progress.visibility = View.GONE
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        url?.also { originUrl ->
            if (originUrl.contains("pagamento")) {
                if (originUrl.contains("originOffer")) {
                    // The pre-increment counts every originOffer visit, so only the 3rd, 6th, 9th
                    // and later multiples of three are tracked.
                    if (++reviewFlagNewBundle % 3 == 0) {
                        TrackingManager.trackOfferNewBundle(originUrl)
                    }
                } else if (!originUrl.contains("&utm_medium=App")) {
                    // Keeps the part after the subscription's offer path, so .../oferta/ID/revisao
                    // gives revisao. If that path is absent, the whole URL is kept.
                    val trackingUrl = originUrl.substringAfter("/oferta/${NossaApplication.dataSubscribe?.altId}/")

                    // The review step is only tracked on its third visit; every route is tracked once
                    if (trackingUrl != REVIEW || ++reviewFlag == 3) {

                        // trackedRoutes is per instance, so each route is tracked at most once per
                        // WebView client.
                        if (!trackedRoutes.contains(trackingUrl)) {
                            trackedRoutes.add(trackingUrl)
                            TrackingManager.trackOffer(trackingUrl)
                        }
                    }
                }
            } else {
                // For example, .../identifique-se/login#mobileEmbed is tracked as login.
                TrackingManager.directTrackingWebView(
                    originUrl.substringAfter("/identifique-se/").replace("#mobileEmbed", "")
                )
            }
        }
    }

    companion object {

        /**
         * These counters live in the companion object, so every client instance and
         * WebViewNossaActivity share them.
         */
        var reviewFlag = 0
        var reviewFlagNewBundle = 0
        const val REVIEW = "revisao"
    }
}
