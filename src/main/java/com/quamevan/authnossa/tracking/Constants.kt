/*
 * Holds the fixed strings of the tracking layer: event names passed to ConfigTracking.track,
 * property keys and values put into PropertiesBuilder, path fragments for the recovery and
 * checkout screens, and identification page addresses built from them. The const members are
 * compile-time text inlined at each use. The URL_ values are ordinary properties, filled when the
 * object first initializes from the product and subscription that NossaApplication holds then.
 */
package com.quamevan.authnossa.tracking

import com.quamevan.authnossa.NossaApplication

/**
 * Being an object, it has one instance per process, and its non-const properties are set once, in
 * declaration order, on first access to any of them.
 */
object Constants {

    //events
    const val EVENT_OPEN_NOSSA = "identificacao - nossa"
    /**
     * Event names reach ConfigTracking.track, which lowercases them before recording; because they
     * are already lowercase, the recorded name equals the constant as written.
     */
    const val EVENT_LOGIN = "realizou login - nossa"
    const val EVENT_OPEN_CREATE = "criar nova conta - nossa"
    const val EVENT_OPEN_CREATE_SUCCESS = "conta criada com sucesso - nossa"
    const val EVENT_ACCOUNT_LOST = "recuperar via cpf: informe o cpf - nossa"
    const val EVENT_ACCOUNT_NOT_FOUND = "recuperar via cpf: cpf nao encontrado - nossa"
    const val EVENT_ACCOUNT_SELECT = "recuperar via cpf: selecionar conta - nossa"
    const val EVENT_ACCOUNT_ERROR = "recuperar via cpf: erro - informe o cpf - nossa"
    const val EVENT_ACCOUNT_COD = "recuperar via cpf: informe o codigo - nossa"
    const val EVENT_ACCOUNT_NEW = "recuperar via cpf: informe nova senha - nossa"
    const val EVENT_ACCOUNT_NEW_SUCCESS = "recuperar via cpf: senha alterada com sucesso - nossa"
    const val EVENT_ACCOUNT_CALL_CENTER = "recuperar via callcenter - nossa"
    const val EVENT_EMAIL_LOST = "recuperar via email: informe o email - nossa"
    const val EVENT_EMAIL_COD = "recuperar via email: informe o odigo - nossa"
    const val EVENT_EMAIL_NEW = "recuperar via email: informe nova senha - nossa"
    const val EVENT_EMAIL_NEW_SUCCESS = "recuperar via email: senha alterada com sucesso - nossa"

    /**
     * The checkout events end in easy checkout instead of nossa, which keeps the two flows apart
     * in the recorded names.
     */
    const val EVENT_DATA_EC = "confirmar dados - easy checkout"
    const val EVENT_REVIEW_EC = "revisao pedido -  easy checkout"
    const val EVENT_PAYMENT_EC = "formulario pagamento - easy checkout"
    const val EVENT_BUY_EC = "compra concluida - easy checkout"
    const val EVENT_ERROR_BUY_EC = "falha na compra -  easy checkout"
    const val EVENT_SUBSCRIBE_EC = "ja e assinante - easy checkout"
    const val EVENT_TERMS_POLICIES = "aceite de privacidade - nossa"

    //-----------------------PROPORITIES
    const val PROP_PRODUCT = "produto"
    /**
     * PropertiesBuilder.add stores keys unchanged and lowercases only the value, so these key
     * texts are recorded exactly as written, spaces and accents included.
     */
    const val PROP_CONTENT_ID = "id materia"
    const val PROP_APP_VERSION = "versao app"
    const val PROP_PLATFORM = "plataforma"
    const val PROP_EDITORIA = "editoria"
    const val PROP_SUBEDITORIA = "subeditoria"
    const val PROP_PRICE = "pre\u00e7o"
    const val PROP_OFFER_ID = "id da oferta"
    const val PROP_CHECKOUT = "checkout"
    const val PROP_ORIGIN = "origem"
    const val PROP_URL = "url"
    const val PROP_LOGIN_TYPE = "tipo login" // facebook/email
    const val PROP_DEVICE = "dispositivo"
    const val PROP_USER_TYPE = "tipo usuario" // assinante/nao assinante/nao identificado
    const val PROP_CAMPAING = "campanha"

    /**
     * Property values. PropertiesBuilder.add lowercases every value, so these already-lowercase
     * texts are recorded unchanged.
     */
    const val NO = "nao"
    const val YES = "sim"
    const val MODALITY = "modalidade"
    const val PLATFORM = "app"
    const val ORIGIN = "direto"
    const val LOGIN_TYPE_FACEBOOK = "facebook"
    const val LOGIN_TYPE_WRS = "email"
    const val TYPE_USER_SUBSCRIBE = "assinante"
    const val TYPE_USER_NOT_SUBSCRIBE = "nao assinante"
    const val TYPE_USER_UNDENTIFIED = "nao identificado"
    const val DEVICE = "mobile"
    const val CAMPAING = "gaucha paywall"
    const val ERROR_USER_INFO = "erro ao buscar informacoes do usuario"


    const val RECOVER_ACCOUNT_ERROR = ""
    /**
     * Path fragments for the recovery screens. Several URL_ properties below interpolate them, so
     * editing one changes those addresses too; for example, RECOVER_ACCOUNT_NEW feeds
     * URL_RECOVER_ACCOUNT_NEW.
     */
    const val RECOVER_ACCOUNT_COD = "recuperar-cpf/informar-o-codigo"
    const val RECOVER_ACCOUNT_NEW = "recuperar-cpf/informar-nova-senha"
    const val RECOVER_ACCOUNT_NEW_SUCCESS = "recuperar-cpf/sucesso"
    const val RECOVER_EMAIL = "recuperar-email"
    const val RECOVER_EMAIL_COD = "recuperar-email/informar-o-codigo"
    const val RECOVER_EMAIL_NEW = "recuperar-email/informar-nova-senha"
    const val RECOVER_EMAIL_NEW_SUCCESS = "recuperar-email/sucesso"
    const val RECOVER_ACCOUNT = "recuperar-cpf"
    const val RECOVER_ACCOUNT_NOT_FOUND = "recuperar-cpf/cpf-nao-encontrado"
    const val RECOVER_ACCOUNT_SELECT = "recuperar-cpf/selecionar-conta"
    const val RECOVER_ACCOUNT_CALL_CENTER = "recuperar-callcenter"

    /**
     * Path fragments for the checkout steps; none of the URL_ properties in this object uses them.
     */
    const val DATA_EC = "cadastro/confirmar-dados"
    const val REVIEW_EC = "revisao"
    const val PAYMENT_EC = "pagamento"
    const val BUY_EC = "pagamento/sucesso"
    const val BUY_PENDEN_EC = "pagamento/sucesso-pendente"
    const val ERROR_BUY_EC = "pagamento/erro"
    const val SUBSCRIBE_EC = "assinante"


    /**
     * Key text uid, the same name as the user id field that ConfigTracking checks before
     * identifying.
     */
    const val LOGIN_USERID = "uid"

    /**
     * Unlike the const values, these are computed once, when this object is first initialized,
     * from the product and subscription at that moment. Later changes are not picked up. Reading
     * only const members does not trigger that initialization, since those are inlined. A null
     * dataSubscribe puts the text "null" into the path. Example: nameKissmetrics "x" and altId
     * "42" give "identificacao.quamevan.com.br/x/42/identifique-se".
     */
    val URL_NOSSA = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/identifique-se"
    val URL_CREATE = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/cadastro"
    val URL_CREATE_SUCCESS = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/cadastro/sucesso"
    /**
     * With nameKissmetrics x and altId 42, this gives
     * identificacao.quamevan.com.br/x/42/recuperar-email.
     */
    val URL_RECOVER_EMAIL = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_EMAIL"
    /**
     * Appends its own informar-codigo suffix to RECOVER_EMAIL instead of using RECOVER_EMAIL_COD,
     * so changing that constant leaves this address unchanged; the account-code address is built
     * the same way from RECOVER_ACCOUNT.
     */
    val URL_RECOVER_EMAIL_COD = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_EMAIL/informar-codigo"
    val URL_RECOVER_EMAIL_NEW = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_EMAIL_NEW"
    val URL_RECOVER_EMAIL_NEW_SUCCESS = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_EMAIL/sucesso"
    val URL_RECOVER_ACCOUNT = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT"
    val URL_RECOVER_ACCOUNT_NOT_FOUND = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT_NOT_FOUND"
    val URL_RECOVER_ACCOUNT_SELECT = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT_SELECT"
    val URL_RECOVER_ACCOUNT_ERROR = "identificacao.quamevan.com.br/$MODALITY/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT"
    val URL_RECOVER_ACCOUNT_COD = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT/informar-codigo"
    val URL_RECOVER_ACCOUNT_NEW = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT_NEW"
    val URL_RECOVER_ACCOUNT_NEW_SUCCESS = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT/sucesso"
    /**
     * Nests the call-center fragment under the account fragment, so with x and 42 the address ends
     * in /x/42/recuperar-cpf/recuperar-callcenter.
     */
    val URL_RECOVER_CALL_CENTER = "identificacao.quamevan.com.br/${NossaApplication.product.nameKissmetrics}/${NossaApplication.dataSubscribe?.altId}/$RECOVER_ACCOUNT/$RECOVER_ACCOUNT_CALL_CENTER"
}
