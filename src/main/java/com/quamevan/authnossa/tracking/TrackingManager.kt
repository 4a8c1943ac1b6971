/*
 * Builds analytics events for login, account creation, account recovery and offer screens, and
 * sends them through ConfigTracking; a few screens are also logged straight to Firebase Analytics.
 * Most public track calls fill a PropertiesBuilder via addCommonProperties. That method reads the
 * mutable state on this object (isSubscribe, editorial, subEditorial, idNews, dataSubscribe) and
 * NossaApplication.dataUser at the moment of the call. Callers therefore set that state, and call
 * updateDataSubscribe, before tracking. WebView URLs and offer tags are turned into event names by
 * exact-match lookups, and values that match nothing send no event.
 */
package com.quamevan.authnossa.tracking

import android.app.Activity
import android.os.Bundle

import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.model.DataSubscribe
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TrackingManager {
    /**
     * Read on every tracking call to set the checkout property to YES or NO. It lives on a
     * singleton, so a value set for one screen stays in later events until it is changed.
     */
    var isSubscribe = false
    /**
     * editorial, subEditorial and idNews are sent only when non-null, by
     * setDataPropertiesEditorial.
     */
    var editorial: String? = null
    var subEditorial: String? = null
    var idNews: String? = null

    /**
     * Set only through updateDataSubscribe. While it is null, price and offer id are sent as the
     * text "null", modality is skipped, and trackOffer builds a URL of "/null/null/tag".
     */
    private var dataSubscribe: DataSubscribe? = null

    fun updateDataSubscribe(subscribe: DataSubscribe) {
        dataSubscribe = subscribe
    }

    /**
     * Logs the Firebase login screen and event first, then sends the open event with the common
     * properties plus a URL property.
     */
    fun trackNossa(activity: Activity) {
        trackingLoginSubscript(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_NOSSA)
            .build()
        ConfigTracking.track(Constants.EVENT_OPEN_NOSSA, properties)
    }

    /**
     * Does the same Firebase login logging as trackNossa, but its event carries no URL property.
     */
    fun trackNossaLogin(activity: Activity) {
        trackingLoginSubscript(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .build()
        ConfigTracking.track(Constants.EVENT_LOGIN, properties)
    }

    /**
     * Logs the Firebase account-creation screen before sending the open event.
     */
    fun trackCreate(activity: Activity) {
        trackingCreateSubscript(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_CREATE)
            .build()
        ConfigTracking.track(Constants.EVENT_OPEN_CREATE, properties)
    }

    /**
     * Logs the Firebase creation-success screen, then sends the success event.
     */
    fun trackCreateSuccess(activity: Activity) {
        trackingCreateSubscriptFinish(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_CREATE_SUCCESS)
            .build()
        ConfigTracking.track(Constants.EVENT_OPEN_CREATE_SUCCESS, properties)
    }

    /**
     * Unlike the other public calls here, it needs no Activity and logs nothing to Firebase
     * directly.
     */
    fun trackTermsAndPolicies() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .build()
        ConfigTracking.track(Constants.EVENT_TERMS_POLICIES, properties)
    }

    /**
     * Compares the whole URL with each constant by equality, so a URL with extra query text or a
     * trailing slash matches no branch and nothing is tracked.
     */
    fun directTrackingWebView(url: String) {
        when (url) {
            Constants.RECOVER_EMAIL -> trackRecoverEmail()
            Constants.RECOVER_EMAIL_COD -> trackRecoverEmailCod()
            Constants.RECOVER_EMAIL_NEW -> trackRecoverEmailNew()
            Constants.RECOVER_EMAIL_NEW_SUCCESS -> trackRecoverEmailSuccess()
            Constants.RECOVER_ACCOUNT -> trackRecoverAccount()
            Constants.RECOVER_ACCOUNT_COD -> trackRecoverAccountCod()
            Constants.RECOVER_ACCOUNT_NOT_FOUND -> trackRecoverAccountNotFound()
            Constants.RECOVER_ACCOUNT_SELECT -> trackRecoverAccountSelect()
            Constants.RECOVER_ACCOUNT_ERROR -> trackRecoverAccountError()
            Constants.RECOVER_ACCOUNT_CALL_CENTER -> trackRecoverCallCenter()
            Constants.RECOVER_ACCOUNT_NEW -> trackRecoverAccountNew()
            Constants.RECOVER_ACCOUNT_NEW_SUCCESS -> trackRecoverAccountNewSuccess()
        }
    }

    /**
     * Each private recover method follows one pattern: common properties, a fixed URL constant,
     * and its own event name.
     */
    private fun trackRecoverEmail() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_EMAIL)
            .build()
        ConfigTracking.track(Constants.EVENT_EMAIL_LOST, properties)
    }

    private fun trackRecoverEmailCod() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_EMAIL_COD)
            .build()
        ConfigTracking.track(Constants.EVENT_EMAIL_COD, properties)
    }

    private fun trackRecoverEmailNew() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_EMAIL_NEW)
            .build()
        ConfigTracking.track(Constants.EVENT_EMAIL_NEW, properties)
    }

    private fun trackRecoverEmailSuccess() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_EMAIL_NEW_SUCCESS)
            .build()
        ConfigTracking.track(Constants.EVENT_EMAIL_NEW_SUCCESS, properties)
    }

    private fun trackRecoverAccount() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_LOST, properties)
    }

    private fun trackRecoverAccountCod() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT_COD)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_COD, properties)
    }

    private fun trackRecoverAccountNotFound() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT_NOT_FOUND)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_NOT_FOUND, properties)
    }

    private fun trackRecoverAccountSelect() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT_SELECT)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_SELECT, properties)
    }

    private fun trackRecoverAccountError() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT_ERROR)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_ERROR, properties)
    }

    private fun trackRecoverAccountNew() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT_NEW)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_NEW, properties)
    }

    private fun trackRecoverAccountNewSuccess() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_ACCOUNT_NEW_SUCCESS)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_NEW_SUCCESS, properties)
    }

    private fun trackRecoverCallCenter() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, Constants.URL_RECOVER_CALL_CENTER)
            .build()
        ConfigTracking.track(Constants.EVENT_ACCOUNT_CALL_CENTER, properties)
    }

    /**
     * The URL property is "/modality/altId/tag"; for modality "m", altId "7" and tag "t" it is
     * "/m/7/t". Properties are built even when directTrackingEC returns null, and in that case no
     * event is sent.
     */
    fun trackOffer(tag: String) {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add(Constants.PROP_URL, "/${dataSubscribe?.modality?.modality}/${dataSubscribe?.altId}/$tag")
            .build()
        directTrackingEC(tag)?.let { ConfigTracking.track(it, properties) }
    }

    /**
     * Does not call addCommonProperties. It repeats those fields but leaves out the paywall fields
     * and modality, and takes the offer id from the url. A url whose part after the oferta prefix
     * is "abc/pagamento" gives offer id "abc". If the prefix is absent, substringAfter returns the
     * whole url, so the offer id becomes everything before its first slash. The event name is a
     * literal, not a constant.
     */
    fun trackOfferNewBundle(url: String) {
        val properties = PropertiesBuilder.create()
            .add(Constants.PROP_USER_TYPE, typeUser())
            .add(Constants.PROP_DEVICE, Constants.DEVICE)
            .add(Constants.PROP_PRODUCT, ConfigTracking.appName)
            .add(Constants.PROP_APP_VERSION, ConfigTracking.appVersion)
            .add(Constants.PROP_PLATFORM, Constants.PLATFORM)
            .add(Constants.PROP_ORIGIN, Constants.ORIGIN)
            .add(Constants.PROP_CHECKOUT, if (isSubscribe) Constants.YES else Constants.NO)
            // offer id is the path segment right after /oferta/
            .add(Constants.PROP_OFFER_ID, url.substringAfter("https://pagamento-hlg.payments.example/oferta/").substringBefore("/"))
            .apply { setDataPropertiesEditorial(this) }
            .apply { loginTypeUser()?.let { add(Constants.PROP_LOGIN_TYPE, it) } }
            .apply { NossaApplication.dataUser?.uid?.let { add(Constants.LOGIN_USERID, it) } }
            .add(Constants.PROP_URL, url)
            .build()
        ConfigTracking.track("Revisão de pedido", properties)
    }

    /**
     * Maps an offer tag to an event name. BUY_PENDEN_EC shares EVENT_BUY_EC with BUY_EC, and
     * unknown tags give null.
     */
    private fun directTrackingEC(keyword: String): String? =
        when (keyword) {
            Constants.BUY_EC -> Constants.EVENT_BUY_EC
            Constants.PAYMENT_EC -> Constants.EVENT_PAYMENT_EC
            Constants.ERROR_BUY_EC -> Constants.EVENT_ERROR_BUY_EC
            Constants.REVIEW_EC -> Constants.EVENT_REVIEW_EC
            Constants.SUBSCRIBE_EC -> Constants.EVENT_SUBSCRIBE_EC
            Constants.DATA_EC -> Constants.EVENT_DATA_EC
            Constants.BUY_PENDEN_EC -> Constants.EVENT_BUY_EC
            else -> null
        }

    /**
     * Appends in a fixed order: user type, device and app fields, checkout flag, paywall fields,
     * editorial fields, then login type, user id and modality only when each is present.
     */
    private fun addCommonProperties(builder: PropertiesBuilder) {
        builder
            .add(Constants.PROP_USER_TYPE, typeUser())
            .add(Constants.PROP_DEVICE, Constants.DEVICE)
            .add(Constants.PROP_PRODUCT, ConfigTracking.appName)
            .add(Constants.PROP_APP_VERSION, ConfigTracking.appVersion)
            .add(Constants.PROP_PLATFORM, Constants.PLATFORM)
            .add(Constants.PROP_ORIGIN, Constants.ORIGIN)
            .add(Constants.PROP_CHECKOUT, if (isSubscribe) Constants.YES else Constants.NO)
        setDataPropertiesPaywall(builder)
        setDataPropertiesEditorial(builder)
        loginTypeUser()?.let { builder.add(Constants.PROP_LOGIN_TYPE, it) }
        NossaApplication.dataUser?.uid?.let { builder.add(Constants.LOGIN_USERID, it) }
        dataSubscribe?.modality?.let { builder.add(Constants.MODALITY, it.modality) }
    }

    /**
     * Always adds all three keys. Price and offer id go through string templates, so a null
     * dataSubscribe or field yields the text "null" rather than omitting the key.
     */
    private fun setDataPropertiesPaywall(builder: PropertiesBuilder) {
        builder.add(Constants.PROP_CAMPAING, Constants.CAMPAING)
            .add(Constants.PROP_PRICE, "${dataSubscribe?.priceTo}")
            .add(Constants.PROP_OFFER_ID, "${dataSubscribe?.altId}")
    }

    private fun setDataPropertiesEditorial(builder: PropertiesBuilder) {
        editorial?.let { builder.add(Constants.PROP_EDITORIA, it) }
        subEditorial?.let { builder.add(Constants.PROP_SUBEDITORIA, it) }
        idNews?.let { builder.add(Constants.PROP_CONTENT_ID, it) }
    }

    /**
     * No user gives the unidentified type. A user whose subscribeGZH is exactly true is a
     * subscriber. A false or null subscribeGZH falls through to not-subscriber.
     */
    private fun typeUser() =
        when {
            NossaApplication.dataUser == null -> Constants.TYPE_USER_UNDENTIFIED
            NossaApplication.dataUser?.subscribeGZH == true -> Constants.TYPE_USER_SUBSCRIBE
            else -> Constants.TYPE_USER_NOT_SUBSCRIBE
        }

    /**
     * A provider containing "facebook" (case-sensitive) gives the Facebook type, and any other
     * provider gives the other type. With no user or no provider the result is null, and callers
     * then omit the login-type property.
     */
    private fun loginTypeUser() =
        when (NossaApplication.dataUser?.provider?.contains("facebook")) {
            true -> Constants.LOGIN_TYPE_FACEBOOK
            false -> Constants.LOGIN_TYPE_WRS
            else -> null
        }

    /**
     * Goes straight to Firebase Analytics as a select-content event, bypassing ConfigTracking and
     * the common properties. The uid is carried in the value parameter.
     */
    fun trackingUserInfoError(uid: String) {
        val fbBundle = Bundle()
        fbBundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.ERROR_USER_INFO)
        fbBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "identificacao")

        // Produces a 23-character timestamp to the millisecond, in the device's default locale and
        // time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val date = Date()
        fbBundle.putString(FirebaseAnalytics.Param.START_DATE, dateFormat.format(date))
        fbBundle.putString(FirebaseAnalytics.Param.VALUE, uid)
        NossaApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }

    /**
     * Reads altId from NossaApplication.dataSubscribe, not from this object's dataSubscribe field.
     * A null there appears as "null" inside the screen name.
     */
    private fun trackingLoginSubscript(activity: Activity) {
        NossaApplication.firebaseAnalytics.setCurrentScreen(
            activity,
            "identificacao.accounts.example/oferta/${NossaApplication.dataSubscribe?.altId}/identifique-se",
            null
        )
        // The screen name uses an oferta path, while the logged value uses a modalidade path; both
        // end with the same step segment.
        val fbBundle = Bundle()
        fbBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "login")
        fbBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "identificacao")
        fbBundle.putString(
            FirebaseAnalytics.Param.VALUE,
            "identificacao.accounts.example/modalidade/${NossaApplication.dataSubscribe?.altId}/identifique-se"
        )
        NossaApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }

    /**
     * Follows the same pattern as trackingLoginSubscript, for the cadastro step.
     */
    private fun trackingCreateSubscript(activity: Activity) {
        NossaApplication.firebaseAnalytics.setCurrentScreen(
            activity,
            "identificacao.accounts.example/oferta/${NossaApplication.dataSubscribe?.altId}/cadastro",
            null
        )
        val fbBundle = Bundle()
        fbBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Criar nova conta - nossa")
        fbBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "identificacao")
        fbBundle.putString(
            FirebaseAnalytics.Param.VALUE,
            "identificacao.accounts.example/modalidade/${NossaApplication.dataSubscribe?.altId}/cadastro"
        )
        NossaApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }

    /**
     * Follows the same pattern for the success step, except that the path goes in ITEM_NAME
     * instead of VALUE.
     */
    private fun trackingCreateSubscriptFinish(activity: Activity) {
        NossaApplication.firebaseAnalytics.setCurrentScreen(
            activity,
            "identificacao.accounts.example/oferta/${NossaApplication.dataSubscribe?.altId}/cadastro/sucesso",
            null
        )
        val fbBundle = Bundle()
        fbBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Conta criada com sucesso - nossa")
        fbBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "identificacao")
        fbBundle.putString(
            FirebaseAnalytics.Param.ITEM_NAME,
            "identificacao.accounts.example/modalidade/${NossaApplication.dataSubscribe?.altId}/cadastro/sucesso"
        )
        NossaApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }
}
