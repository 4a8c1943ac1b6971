package com.quamevan.authnossa

import android.app.Activity
import android.content.Intent
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.quamevan.authnossa.model.DataSubscribe
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.model.TeamSelectedType
import com.quamevan.authnossa.tracking.ConfigTracking
import com.quamevan.authnossa.ui.billing.BillingNoticeDialog
import com.quamevan.authnossa.ui.login.LoginActivity
import com.quamevan.authnossa.util.privacytools.PrivacyOptStateEnum
import com.quamevan.authnossa.util.privacytools.PrivacyOptTypeEnum
import com.quamevan.authnossa.util.privacytools.PrivacyToolsHelper
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.credentials.Credential

/**
 * Classe inicial, responsável por se conectar com os módulos externos
 */
object InteractionNossa {

    /**
     * Função responsável por trazer os dados do usuário
     */
    val user get() = NossaApplication.dataUser

    /**
     * Função responsável por trazer o token do usuário atualizado
     */
    fun getRefreshToken(onGetToken: (String?) -> Unit) {
        // The token arrives asynchronously through onGetToken and may be null, so callers must
        // handle the null case.
        NossaBehavior.newTokenRefresh(onGetToken)
    }

    /**
     * Função responsável por trazer as informações do paywall
     */
    val infoPaywall get() = NossaApplication.dataSubscribe

    /**
     * Função responsável por deslogar o usuário
     */
    fun singOut() = NossaApplication.firebaseAuth.signOut()

    /**
     * Função responsável por informar se a conta de usuário pode ignorar a obrigatoriadade do paywall
     */
    fun byPassSubscrebe() = NossaBehavior.byPassSubscribe()

    /**
     * Função responsável por informar se a conta de usuário pode ignorar obrigatoriadade do paywall para o JD
     */
    fun byPassSubscribeJD() = NossaBehavior.byPassSubscribeJD()

    /**
     * Função responsável por informar se a conta de usuário pode ignorar obrigatoriadade do paywall para o Grenal
     */
    fun byPassSubscribeGrenal() = NossaBehavior.byPassSubscribeGrenal()

    /**
     * Função que consulta o status isNonOverdue do usuário, sem retornar o resultado
     */
    fun byPassBillingNotice() {
        // getIsNonOverdue loads the status into dataUser rather than returning it.
        NossaBehavior.getIsNonOverdue()
    }

    /**
     * Função responsável por limpar todas as informações do usuário salvas no dispositivo
     */
    fun clearDataUser() {
        // The keys are overwritten with fixed values, not removed, so later reads get these values
        // rather than the reader's own defaults. edit from core-ktx applies the changes
        // asynchronously by default.
        NossaApplication.commonPreferences.edit {
            putBoolean("subscribe_gzh", false)
            putBoolean("subscribe_grenal", false)
            putBoolean("subscribe_jd", false)
            putBoolean("rivalNotice", false)
            // Unlike the subscription and rivalNotice flags, isNonOverdue goes back to true after
            // clearing.
            putBoolean("isNonOverdue", true)
            putString("privacy_opt_list_user", "")
            putString("anonymous_hash", "")
            putInt("dateTimesDay", -1)
            putInt("dateTimesDayPrivacy", -1)
        }
        // After this, getUser returns null until dataUser is set again.
        NossaApplication.dataUser = null
        // This does not sign out of firebaseAuth, so userLogged can still return true; call
        // singOut as well to end the session.
        ConfigTracking.clearIdentifier()
    }

    /**
     * Função para verificar se o usuário está logado
     */
    fun userLogged(): Boolean = NossaApplication.firebaseAuth.currentUser != null

    /**
     * Função responsável por pegar os dados do usuário logado
     */
    fun smartLock(
        activity: Activity,
        callbackManager: CallbackManager,
        idResult: Int,
        onFinish: () -> Unit
    ) {
        //Verificando se o user está logado.
        if (!userLogged()) NossaBehavior.setupSmartLock(
            activity,
            callbackManager,
            idResult,
            onFinish
        )
        else onFinish.invoke()
    }

    /**
     * Função responsável por disparar o processo de login pelo smartLock
     */
    fun onCredentialRetrieved(
        activity: Activity,
        callbackManager: CallbackManager,
        credential: Credential
    ) {
        // This passes callbackManager along with the credential so the smart lock login can report
        // through it.
        NossaBehavior.onCredentialRetrieved(activity, callbackManager, credential)
    }

    /**
     * Função responsável por fazer as chamadas para o Nossa Auth
     */
    fun newInstance(
        activity: Activity,
        idResult: Int,
        isSubscript: Boolean = true,
        editorial: String? = null,
        subEditorial: String? = null,
        idNews: String? = null,
        product: Products? = null
    ) {
        // also runs after the Intent is built and before the activity starts, so dataUserObserver
        // is false by the time LoginActivity opens. The result comes back to the caller's
        // onActivityResult under idResult.
        activity.startActivityForResult(
            Intent(activity, LoginActivity::class.java).apply {
                putExtra("is_subscript", isSubscript)
                putExtra("product", product)
                putExtra("editoria", editorial)
                putExtra("subeditoria", subEditorial)
                // These extra keys must match the keys LoginActivity reads, character for
                // character, including the space in "id materia".
                putExtra("id materia", idNews)
            }.also { NossaBehavior.dataUserObserver.value = false },
            idResult
        )
    }

    /**
     * Função responsável por exibir o alerta para os usuários autenticados
     */
    fun showBillingNotice(activity: FragmentActivity, onEvent: ((String) -> Unit)) =  BillingNoticeDialog.show(activity, onEvent)

    /**
     * Função responsável para atualização do time de favoritos do usuário
     */
    fun sendSelectedFavoriteTeam(
        teamSelectedType: TeamSelectedType,
        rivalNotice: Boolean,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // Exactly one of success or failure is expected to run, and neither receives any data.
        NossaBehavior.sendSelectedTeamFavorite(
            teamSelectedType,
            rivalNotice,
            success,
            failure
        )
    }

    /**
     * Função responsável por trazer os dados do Paywall de acordo com o teu produto
     */
    fun getDataOfferByProduct(
        product: Products,
        success: (DataSubscribe) -> Unit,
        failure: () -> Unit
    ) {
        // The failure callback gives no error detail, so callers can only tell that the lookup did
        // not succeed.
        NossaBehavior.apaPayByProduct(product, success, failure)
    }

    /* *********************************** */
    /* ******** Privacy Fuctions ********* */
    /* *********************************** */

    /**
     * Funcão responsável por testar se o usuário visualizou o banner de consentimentos
     */
    fun displayedPrivacyBanner() = PrivacyToolsHelper.displayedPrivacyBanner()

    /**
     * Funcão responsável por verificar se o usuário autorizou o compartilhamento de análise
     */
    fun isSharingAnalysis() =
        PrivacyToolsHelper.checkConsentStateByHash(PrivacyOptTypeEnum.ANALYSIS.privacyHash) == PrivacyOptStateEnum.ACCEPTED

    /**
     * Funcão responsável por verificar se o usuário autorizou o compartilhamento de marketing
     */
    fun isSharingMarketing() =
        PrivacyToolsHelper.checkConsentStateByHash(PrivacyOptTypeEnum.MARKETING.privacyHash) == PrivacyOptStateEnum.ACCEPTED

    /**
     * Funcão responsável por obter a chave de análise do usuário
     */
    fun getAnonymousHash(): String = PrivacyToolsHelper.getAnonymousHash()

    /**
     * Funcão responsável por configurar a chave de análise para o usuário
     */
    fun setAnonymousHash(hash: String) = PrivacyToolsHelper.setAnonymousHash(hash)

    /**
     * Funcão responsável por atualizar o status banner em relação ao Consentimento
     */
    fun updatePrivacyBannerStatus() = PrivacyToolsHelper.updatePrivacyBannerStatus()

    /**
     * Funcão responsável por atulizar o consentimento de análise
     */
    fun updateAnalysisShareStatus(isSharing: Boolean) =
        PrivacyToolsHelper.updateAnalysisShareStatus(isSharing)

    /**
     * Funcão responsável por atulizar o consentimento de marketing
     */
    fun updateMarketingShareStatus(isSharing: Boolean) =
        PrivacyToolsHelper.updateMarketingShareStatus(isSharing)

    /**
     * Funcão responsável por atulizar o consentimento de marketing e análise
     */
    fun updateMarketingAndAnalysisShareStatus(isSharing: Boolean) =
        PrivacyToolsHelper.updateMarketingAndAnalysisShareStatus(isSharing)

    /**
     * Funcão responsável por verificar quais são os consentimentos que já foram atualizados
     */
    fun checkUserPrivacyConsents(isUpdate: (Boolean) -> Unit) {
        // isUpdate receives the result asynchronously rather than as a return value.
        PrivacyToolsHelper.checkUserPrivacyConsents(isUpdate)
    }

    /**
     * Funcão responsável por verificar todos os Consentimentos que já foram atualizados
     * independente de atualizações
     */
    fun shouldDisplayTermsAndPoliciesScreen() =
        PrivacyToolsHelper.shouldDisplayTermsAndPoliciesScreen()
}
