/*
 * The constructor puts the context, product, prod flag, base URL and the "data_user" preferences
 * into companion fields, so this state is global and is read through the class. setUpFirebase must
 * follow: it gets the Firebase services, starts tracking and a remote-config fetch, and for a user
 * already signed in builds the DataUser and starts the sync calls. An auth listener repeats part
 * of that for each later sign-in. The companion's bypass helpers check whether the current user's
 * e-mail is in a comma-separated remote-config list.
 */
package com.quamevan.authnossa

import android.content.Context
import android.content.SharedPreferences
import com.quamevan.authnossa.model.DataSubscribe
import com.quamevan.authnossa.model.DataUser
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.tracking.ConfigTracking
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Configuração do módulo: guarda o contexto, o produto e os serviços que o módulo usa
 */
class NossaApplication(context: Context, product: Products, private val versionApp: String, prod: Boolean) {

    init {
        // The application context is kept, not the caller's, so this static field does not hold an
        // Activity alive.
        cxt = context.applicationContext
        Companion.product = product
        Companion.prod = prod
        baseUrl = cxt.getString(R.string.nossa_base_url)
        commonPreferences = cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
        // O login do Facebook precisa do SDK iniciado; nada muda se o provedor do SDK já o iniciou
        FacebookSdk.sdkInitialize(cxt)
    }

    /**
     * Must run after the constructor, since it reads cxt and product; until it runs, reading
     * firebaseAuth, firebaseAnalytics or mCredentialsClient throws.
     */
    fun setUpFirebase() {
        firebaseAuth = FirebaseAuth.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(cxt)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        mCredentialsClient = Credentials.getClient(cxt)
        // An empty versionApp falls back to the installed package's versionName, or to an empty
        // string when that is null.
        ConfigTracking(cxt, product.nameMetrics, versionApp.ifEmpty {
            cxt.packageManager.getPackageInfo(cxt.packageName, 0).versionName.orEmpty()
        })
        // The fetch is asynchronous; reads made before it completes see the previously activated
        // values or the defaults.
        remoteConfig?.fetchAndActivate()
        NossaBehavior.setDayRefreshTime()
        NossaBehavior.apaPay()

        // Usuário já logado: dados salvos no aparelho, depois a sincronização
        firebaseAuth.currentUser?.let {
            setDataUser(it)
            NossaBehavior.getIsHasZHPaper()
            NossaBehavior.getDataTeam()
            NossaBehavior.getIsNonOverdue()
            NossaBehavior.getToken()
        }
        // Um novo login preenche os dados do usuário e sincroniza assinaturas e informações
        firebaseAuth.addAuthStateListener { auth ->
            auth.currentUser?.takeIf { it.uid != dataUser?.uid }?.let {
                // The listener is also called right after registration; the uid check skips the
                // user handled just above and any repeat for the same user, and a sign-out leaves
                // dataUser unchanged.
                setDataUser(it)
                NossaBehavior.getToken()
            }
        }
    }

    private fun setDataUser(user: FirebaseUser) {
        // provider is the first linked sign-in method other than the base "firebase" entry, or
        // "none" when there is no other. The subscription flags are copied from NossaBehavior at
        // this moment.
        dataUser = DataUser(
            name = user.displayName.orEmpty(),
            email = user.email,
            photo = null,
            provider = user.providerData.firstOrNull { it.providerId != "firebase" }?.providerId ?: "none",
            subscribeGZH = NossaBehavior.getSubscribeGZH(),
            subscribeGrenal = NossaBehavior.getSubscribeGrenal(),
            subscribeJD = NossaBehavior.getSubscribeJD(),
            subscribeAcervo = NossaBehavior.getSubscribeAcervo(),
            uid = user.uid,
            token = null
        )
        ConfigTracking.checkForUserId()
    }

    /**
     * The lateinit fields are set by the constructor or by setUpFirebase and throw if read
     * earlier; prod is true until the constructor runs.
     */
    companion object {
        lateinit var cxt: Context
        lateinit var product: Products
        lateinit var baseUrl: String
        lateinit var commonPreferences: SharedPreferences
        lateinit var firebaseAuth: FirebaseAuth
        lateinit var firebaseAnalytics: FirebaseAnalytics
        lateinit var mCredentialsClient: CredentialsClient
        var remoteConfig: FirebaseRemoteConfig? = null
        var dataUser: DataUser? = null
        var dataSubscribe: DataSubscribe? = null
        var byPass = false
        var byPassJD = false
        var byPassGrenal = false
        private var prod = true

        fun isProd() = prod

        fun isGZHProduct() = product == Products.APP_GZH

        /**
         * These three read the config as last activated without fetching, so their answers depend
         * on whether an earlier fetch has finished.
         */
        fun byPassSubscribe() {
            byPass = isUserListed("by_pass_subscribe")
        }

        fun byPassSubscribeJD() {
            byPassJD = isUserListed("by_pass_subscribe_jd")
        }

        fun byPassSubscribeGrenal() {
            byPassGrenal = isUserListed("by_pass_subscribe_grenal")
        }

        fun byPassBillingNotice(callback: (Boolean) -> Unit) {
            // The callback runs once the task completes, whether it succeeded or failed; after a
            // failure the list comes from the older values. With no remote config the answer is
            // false at once.
            remoteConfig?.fetchAndActivate()?.addOnCompleteListener {
                callback(isUserListed("by_pass_billing_notice"))
            } ?: callback(false)
        }

        fun selectedTeamFavoriteDefault(callback: (Boolean) -> Unit) {
            remoteConfig?.fetchAndActivate()?.addOnCompleteListener {
                // Follows the same fetch-then-answer order; only an explicit true from the config
                // gives true.
                callback(remoteConfig?.getBoolean("selected_team_favorite_default") == true)
            } ?: callback(false)
        }

        // Lista de e-mails separados por vírgula no remote config
        private fun isUserListed(key: String): Boolean {
            // With no user, or a user without an e-mail, the answer is false and the config is not
            // read.
            val email = dataUser?.email ?: return false
            // Entries are trimmed and compared ignoring case, so an entry with spaces after the
            // comma or written in capitals still matches.
            return remoteConfig?.getString(key).orEmpty().split(",").any { it.trim().equals(email, true) }
        }
    }
}
