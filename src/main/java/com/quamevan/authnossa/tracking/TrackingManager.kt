package com.quamevan.authnossa.tracking

import android.app.Activity
import android.os.Bundle

import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.model.DataSubscribe
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This is one shared state for the whole process. isSubscribe and the editorial fields stay on
 * every later event until a caller changes them.
 */
object TrackingManager {
    var isSubscribe = false
    var editorial: String? = null
    var subEditorial: String? = null
    var idNews: String? = null

    private var dataSubscribe: DataSubscribe? = null

    /**
     * trackOffer and the common properties read this value, and it is replaced on every call.
     */
    fun updateDataSubscribe(subscribe: DataSubscribe) {
        dataSubscribe = subscribe
    }

    /**
     * Firebase screen and event logging run before the ConfigTracking event is sent.
     */
    fun trackNossa(activity: Activity) {
        trackingLoginSubscript(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_NOSSA)
            .build()
        ConfigTracking.track("identificacao - nossa", properties)
    }

    fun trackNossaLogin(activity: Activity) {
        trackingLoginSubscript(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .build()
        ConfigTracking.track("realizou login - nossa", properties)
    }

    fun trackCreate(activity: Activity) {
        trackingCreateSubscript(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_CREATE)
            .build()
        ConfigTracking.track("criar nova conta - nossa", properties)
    }

    fun trackCreateSuccess(activity: Activity) {
        trackingCreateSubscriptFinish(activity)
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_CREATE_SUCCESS)
            .build()
        ConfigTracking.track("conta criada com sucesso - nossa", properties)
    }

    fun trackTermsAndPolicies() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .build()
        ConfigTracking.track("aceite de privacidade - nossa", properties)
    }

    fun directTrackingWebView(url: String) {
        // Paths with no branch here send no event. A path that is empty is reported as the CPF
        // recovery error event.
        when (url) {
            "recuperar-email" -> trackRecoverEmail()
            "recuperar-email/informar-o-codigo" -> trackRecoverEmailCod()
            "recuperar-email/informar-nova-senha" -> trackRecoverEmailNew()
            "recuperar-email/sucesso" -> trackRecoverEmailSuccess()
            "recuperar-cpf" -> trackRecoverAccount()
            "recuperar-cpf/informar-o-codigo" -> trackRecoverAccountCod()
            "recuperar-cpf/cpf-nao-encontrado" -> trackRecoverAccountNotFound()
            "recuperar-cpf/selecionar-conta" -> trackRecoverAccountSelect()
            "" -> trackRecoverAccountError()
            "recuperar-callcenter" -> trackRecoverCallCenter()
            "recuperar-cpf/informar-nova-senha" -> trackRecoverAccountNew()
            "recuperar-cpf/sucesso" -> trackRecoverAccountNewSuccess()
        }
    }

    private fun trackRecoverEmail() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_EMAIL)
            .build()
        ConfigTracking.track("recuperar via email: informe o email - nossa", properties)
    }

    private fun trackRecoverEmailCod() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_EMAIL_COD)
            .build()
        ConfigTracking.track("recuperar via email: informe o odigo - nossa", properties)
    }

    private fun trackRecoverEmailNew() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_EMAIL_NEW)
            .build()
        ConfigTracking.track("recuperar via email: informe nova senha - nossa", properties)
    }

    private fun trackRecoverEmailSuccess() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_EMAIL_NEW_SUCCESS)
            .build()
        ConfigTracking.track("recuperar via email: senha alterada com sucesso - nossa", properties)
    }

    private fun trackRecoverAccount() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT)
            .build()
        ConfigTracking.track("recuperar via cpf: informe o cpf - nossa", properties)
    }

    private fun trackRecoverAccountCod() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT_COD)
            .build()
        ConfigTracking.track("recuperar via cpf: informe o codigo - nossa", properties)
    }

    private fun trackRecoverAccountNotFound() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT_NOT_FOUND)
            .build()
        ConfigTracking.track("recuperar via cpf: cpf nao encontrado - nossa", properties)
    }

    private fun trackRecoverAccountSelect() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT_SELECT)
            .build()
        ConfigTracking.track("recuperar via cpf: selecionar conta - nossa", properties)
    }

    private fun trackRecoverAccountError() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT_ERROR)
            .build()
        ConfigTracking.track("recuperar via cpf: erro - informe o cpf - nossa", properties)
    }

    private fun trackRecoverAccountNew() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT_NEW)
            .build()
        ConfigTracking.track("recuperar via cpf: informe nova senha - nossa", properties)
    }

    private fun trackRecoverAccountNewSuccess() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_ACCOUNT_NEW_SUCCESS)
            .build()
        ConfigTracking.track("recuperar via cpf: senha alterada com sucesso - nossa", properties)
    }

    private fun trackRecoverCallCenter() {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", Constants.URL_RECOVER_CALL_CENTER)
            .build()
        ConfigTracking.track("recuperar via callcenter - nossa", properties)
    }

    fun trackOffer(tag: String) {
        val properties = PropertiesBuilder.create()
            .apply { addCommonProperties(this) }
            .add("url", "/${dataSubscribe?.modality?.modality}/${dataSubscribe?.altId}/$tag")
            .build()
        // The properties are built first, but an event is sent only when the tag maps to a name in
        // directTrackingEC. Other tags send nothing.
        directTrackingEC(tag)?.let { ConfigTracking.track(it, properties) }
    }

    /**
     * This lists the common keys inline instead of calling addCommonProperties. It leaves out the
     * paywall keys and "modalidade", and "id da oferta" comes from the url rather than from
     * dataSubscribe.
     */
    fun trackOfferNewBundle(url: String) {
        val properties = PropertiesBuilder.create()
            .add("tipo usuario", typeUser())
            .add("dispositivo", "mobile")
            .add("produto", ConfigTracking.appName)
            .add("versao app", ConfigTracking.appVersion)
            .add("plataforma", "app")
            .add("origem", "direto")
            .add("checkout", if (isSubscribe) "sim" else "nao")
            // offer id is the path segment right after /oferta/
            .add("id da oferta", url.substringAfter("https://pagamento-hlg.payments.example/oferta/").substringBefore("/"))
            .apply { setDataPropertiesEditorial(this) }
            .apply { loginTypeUser()?.let { add("tipo login", it) } }
            .apply { NossaApplication.dataUser?.uid?.let { add("uid", it) } }
            .add("url", url)
            .build()
        ConfigTracking.track("Revisão de pedido", properties)
    }

    /**
     * Both "pagamento/sucesso" and "pagamento/sucesso-pendente" report the same purchase-concluded
     * event name.
     */
    private fun directTrackingEC(keyword: String): String? =
        when (keyword) {
            "pagamento/sucesso" -> "compra concluida - easy checkout"
            "pagamento" -> "formulario pagamento - easy checkout"
            "pagamento/erro" -> "falha na compra -  easy checkout"
            "revisao" -> "revisao pedido -  easy checkout"
            "assinante" -> "ja e assinante - easy checkout"
            "cadastro/confirmar-dados" -> "confirmar dados - easy checkout"
            "pagamento/sucesso-pendente" -> "compra concluida - easy checkout"
            else -> null
        }

    /**
     * The optional keys "tipo login", "uid" and "modalidade" are added only when their source is
     * non-null. When a key is absent, it is left out rather than sent empty.
     */
    private fun addCommonProperties(builder: PropertiesBuilder) {
        builder
            .add("tipo usuario", typeUser())
            .add("dispositivo", "mobile")
            .add("produto", ConfigTracking.appName)
            .add("versao app", ConfigTracking.appVersion)
            .add("plataforma", "app")
            .add("origem", "direto")
            .add("checkout", if (isSubscribe) "sim" else "nao")
        setDataPropertiesPaywall(builder)
        setDataPropertiesEditorial(builder)
        loginTypeUser()?.let { builder.add("tipo login", it) }
        NossaApplication.dataUser?.uid?.let { builder.add("uid", it) }
        dataSubscribe?.modality?.let { builder.add("modalidade", it.modality) }
    }

    /**
     * Without a dataSubscribe, "preço" and "id da oferta" are sent as the string "null".
     */
    private fun setDataPropertiesPaywall(builder: PropertiesBuilder) {
        builder.add("campanha", "gaucha paywall")
            .add("preço", "${dataSubscribe?.priceTo}")
            .add("id da oferta", "${dataSubscribe?.altId}")
    }

    /**
     * Each editorial key is added only while its field is non-null.
     */
    private fun setDataPropertiesEditorial(builder: PropertiesBuilder) {
        editorial?.let { builder.add("editoria", it) }
        subEditorial?.let { builder.add("subeditoria", it) }
        idNews?.let { builder.add("id materia", it) }
    }

    private fun typeUser() =
        when {
            NossaApplication.dataUser == null -> "nao identificado"
            // A null subscribeGZH counts as "nao assinante", the same as false.
            NossaApplication.dataUser?.subscribeGZH != null && NossaApplication.dataUser?.subscribeGZH!! -> "assinante"
            else -> "nao assinante"
        }

    /**
     * A null user or provider gives null, so no "tipo login" is added. Any non-null provider
     * without "facebook" counts as email.
     */
    private fun loginTypeUser() =
        when (NossaApplication.dataUser?.provider?.contains("facebook")) {
            true -> "facebook"
            false -> "email"
            else -> null
        }

    fun trackingUserInfoError(uid: String) {
        val fbBundle = Bundle()
        fbBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "erro ao buscar informacoes do usuario")
        fbBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "identificacao")

        // The timestamp uses the device default locale and has millisecond precision.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val date = Date()
        fbBundle.putString(FirebaseAnalytics.Param.START_DATE, dateFormat.format(date))
        // The uid goes in VALUE so that the failed lookup can be traced to a user.
        fbBundle.putString(FirebaseAnalytics.Param.VALUE, uid)
        NossaApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }

    /**
     * This reads NossaApplication.dataSubscribe, not the dataSubscribe kept in this object, so the
     * two can differ. The screen name uses an "oferta" path, while the logged VALUE uses
     * "modalidade".
     */
    private fun trackingLoginSubscript(activity: Activity) {
        NossaApplication.firebaseAnalytics.setCurrentScreen(
            activity,
            "identificacao.accounts.example/oferta/${NossaApplication.dataSubscribe?.altId}/identifique-se",
            null
        )
        val fbBundle = Bundle()
        fbBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "login")
        fbBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "identificacao")
        fbBundle.putString(
            FirebaseAnalytics.Param.VALUE,
            "identificacao.accounts.example/modalidade/${NossaApplication.dataSubscribe?.altId}/identifique-se"
        )
        NossaApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }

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
