/*
 * Sends analytics events and the user identity to a ZemMetricsAPI client shared through the
 * companion object. Constructing ConfigTracking stores the context, app name and version in
 * companion fields. The client is created lazily from that context on first use, so an instance
 * must be constructed before track or the identity calls; otherwise reading the lateinit context
 * throws.
 */
package com.quamevan.authnossa.tracking

import android.content.Context
import android.util.Log
import com.quamevan.authnossa.InteractionNossa
import com.quamevan.authnossa.NossaApplication
import com.dallera.ZemMetricsAPI
import java.util.HashMap
import java.util.Locale

class ConfigTracking(ctx: Context, name: String, version: String) {

    init {
        context = ctx
        appName = name
        appVersion = version
    }

    companion object{
        lateinit var context: Context
        lateinit var appName: String
        lateinit var appVersion: String

        /**
         * Built once, with the endpoint chosen by isProd at that first access; if the result is
         * null, every later call is skipped.
         */
        private val zemMetrics : ZemMetricsAPI? by lazy {
            ZemMetricsAPI.sharedAPI(context, pickBasesTrackUrl())
        }

        private fun pickBasesTrackUrl(): String {
            return if(NossaApplication.isProd()) "https://us-central1-metrics-prd.cloudfunctions.net/trk"
            else "https://us-central1-metrics-hlg.cloudfunctions.net/trk"
        }

        fun track(event: String, properties: HashMap<String, String>){
            Log.d("-ConfigTracking", "evento:      ${event}")
            Log.d("-ConfigTracking", "propriedades: ${properties}")

            zemMetrics?.record(event.toLowerCase(Locale.getDefault()), properties)
        }

        fun checkForUserId() {
            if(NossaApplication.dataUser?.uid != null) {
                setIdentifier()
            }
        }

        fun clearIdentifier() {
            zemMetrics?.clearIdentity()
        }

        fun setIdentifier() {
            // The uid is sent only when analysis sharing is on and the product check passes;
            // otherwise the anonymous hash is sent, even when checkForUserId found a uid.
            val identifier = if (InteractionNossa.isSharingAnalysis() && NossaApplication.isGZHProduct()) NossaApplication.dataUser?.uid
            else InteractionNossa.getAnonymousHash()
            zemMetrics?.identify(identifier)
        }
    }
}
