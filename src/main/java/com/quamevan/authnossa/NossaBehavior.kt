/*
 * Keeps the signed-in user's subscription, billing and favourite-team state in
 * NossaApplication.dataUser and mirrors it into the "data_user" shared preferences. A forced
 * ID-token refresh in getToken reaches setInfoUser, which stores the token and calls getDataInfo.
 * getDataInfo fetches user info off the main thread and, on success or failure, runs
 * setIsNonOverdue, then setDataTeam, then verifyCredentialUser, which finally posts true to
 * dataUserObserver. The get* methods restore saved values at startup, and getIsNonOverdue
 * reschedules itself hourly; other methods sign in from stored credentials, fetch payment offers
 * and send the favourite team to the server.
 */
package com.quamevan.authnossa

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quamevan.authnossa.model.DataSubscribe
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.model.TeamSelectedType
import com.quamevan.authnossa.model.TeamSelectedTypeUtil
import com.quamevan.authnossa.remote.subscript.SubscriptDataRepository
import com.quamevan.authnossa.tracking.TrackingManager
import com.quamevan.authnossa.util.ConnectivityHelper
import com.quamevan.authnossa.util.ToastKT
import com.quamevan.authnossa.util.appendCharactersPasswordForLoginLegacy
import com.quamevan.authnossa.util.toastError
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.GoogleAuthProvider
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object NossaBehavior {

    private const val TAG = "NossaBehavior"
    /**
     * Set with postValue because verifyCredentialUser runs inside the Dispatchers.Default
     * coroutine of getDataInfo, not on the main thread; this object posts only true.
     */
    val dataUserObserver = MutableLiveData<Boolean>()
    fun dataUserObserver(): LiveData<Boolean> {
        return dataUserObserver
    }

    /**
     * Epoch milliseconds captured when the object is first initialised; refreshTimeToken measures
     * elapsed time from this value.
     */
    private var hourTimeRequestToken = Date().time

    /**
     * Day of the year that the daily user-info pull last used; -1 means setDayRefreshTime has not
     * loaded it yet, and it never equals a real Calendar.DAY_OF_YEAR, which starts at 1.
     */
    private var dayYear = -1

    // Atualiza as assinaturas do usuario a partir das claims do token
    private fun verifyCredentialUser(tokenResult: GetTokenResult) {
        NossaApplication.dataUser?.subscribeGZH = verifySubscribeProduct(tokenResult, Products.APP_GZH)
        NossaApplication.dataUser?.subscribeGrenal = verifySubscribeProduct(tokenResult, Products.APP_GREMIO)
        NossaApplication.dataUser?.subscribeJD = verifySubscribeProduct(tokenResult, Products.ZH_FLIP)
        // Flags are persisted before the observer fires, so readers of getSubscribeGZH and the
        // like already see the new values; setSubscribe skips null flags.
        setSubscribe()
        dataUserObserver.postValue(true)
    }

    /**
     * Only claim keys matter, not their values. Example: claims {"a": false} with "a" in
     * product.listClains gives true; an empty claims map gives false; null claims give null, which
     * leaves the stored flag unchanged.
     */
    private fun verifySubscribeProduct(getTokenResult: GetTokenResult, product: Products): Boolean? {
        val featureClaims = getTokenResult.claims ?: return null
        return if (featureClaims.isNotEmpty()) {
            featureClaims.any { product.listClains.contains(it.key) }
        } else {
            false
        }
    }

    /**
     * A payment call skips the once-a-day limit of verifyPullCredential. When the limit blocks the
     * call, nothing here runs and dataUserObserver is not posted. A null token makes the !! throw
     * inside the try, so it takes the fallback path.
     */
    private fun getDataInfo(getTokenResult: GetTokenResult, payment: Boolean = false) {

        if (payment || verifyPullCredential()) {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    val user = SubscriptDataRepository().getUserInfoAsync(getTokenResult.token!!).await()
                    NossaApplication.dataUser?.isNonOverdue = user.nonOverdue
                    NossaApplication.dataUser?.rivalNews = user.rivalNews
                    NossaApplication.dataUser?.heartTeamEnum = user.heartTeamEnum
                    NossaApplication.dataUser?.creationTimestamp = user.creationTimestamp
                    NossaApplication.dataUser?.hasZHpaper = user.hasZHPaper
                    NossaApplication.dataUser?.subscribeAcervo = user.hasAcervo
                    savePreferencesHasZHPaper()
                    savePreferencesSubscribeAcervo()
                } catch (e: Throwable) {
                    NossaApplication.dataUser?.uid?.let { TrackingManager.trackingUserInfoError(it) }
                    NossaApplication.dataUser?.isNonOverdue = true
                    NossaApplication.dataUser?.rivalNews = false
                    val preferences =
                        NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)

                    val teamSelected = TeamSelectedTypeUtil.getTeamSelected(preferences)
                    // The locally saved team wins; with nothing chosen the team becomes NEITHER,
                    // so heartTeamEnum is never left as NOT_SELECTED by this branch.
                    if (teamSelected != TeamSelectedType.NOT_SELECTED) {
                        NossaApplication.dataUser?.heartTeamEnum = teamSelected
                    } else {
                        NossaApplication.dataUser?.heartTeamEnum = TeamSelectedType.NEITHER
                    }
                } finally {
                    // Runs after both success and failure. Each step calls the next only from its
                    // own callback, so the billing flag is saved before the team, and the team
                    // before the subscription flags and the observer post.
                    setIsNonOverdue {
                        setDataTeam {
                            verifyCredentialUser(getTokenResult)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the offer for NossaApplication.product and forwards it to tracking. Because the
     * assignment follows await, a failure leaves the previous dataSubscribe in place and is only
     * logged.
     */
    fun apaPay() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NossaApplication.dataSubscribe = SubscriptDataRepository().getDataPaymentAsync(NossaApplication.product.name).await()
                NossaApplication.dataSubscribe?.let { TrackingManager.updateDataSubscribe(it) }
            } catch (e: Throwable) {
                Log.d(TAG, e.message ?: "error appa offer")
            }
        }
    }

    /**
     * Both callbacks run on a Dispatchers.IO thread, not the main thread. An exception thrown by
     * success itself also lands in the catch and triggers failure.
     */
    fun apaPayByProduct(product: Products, success: (data: DataSubscribe) -> Unit, failure: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                success(SubscriptDataRepository().getDataPaymentAsync(product.name).await())
            } catch (e: Throwable) {
                failure()
                Log.d(TAG, e.message ?: "error appa offer")
            }
        }
    }

    /**
     * With no signed-in user the callback gets the cached token at once. A failed refresh or a
     * null new token keeps the cached one.
     */
    fun newTokenRefresh(onGetToken:(token: String?)->Unit) {
        NossaApplication.firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
            if(task.isSuccessful && task.result?.token!=null)
                NossaApplication.dataUser?.token = task.result?.token
            onGetToken(NossaApplication.dataUser?.token)
        }
            ?: kotlin.run {
                onGetToken(NossaApplication.dataUser?.token)
            }
    }

    /**
     * Forces a fresh ID token. With no signed-in user, a failed task or a null result nothing
     * happens. payment is passed through to bypass the daily limit in getDataInfo.
     */
    fun getToken(payment: Boolean = false) {
        val user = NossaApplication.firebaseAuth.currentUser
        user?.getIdToken(true)
            ?.addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result?.let { result ->
                        setInfoUser(result, payment)
                    }
                }
            }
    }

    private fun setInfoUser(getTokenResult: GetTokenResult, payment: Boolean = false) {
        // A null token stops the chain here, so user info, flags and the observer are left
        // untouched.
        getTokenResult.token?.let { token ->
            NossaApplication.dataUser?.token = token
            Log.d("setInfoUserToken", "->> token updated")
            getDataInfo(getTokenResult, payment)
        }
    }

    /**
     * abs lets a clock moved backwards still count as elapsed time. convert truncates: 59 minutes
     * gives 0 and no refresh, 61 minutes gives 1 and calls getToken.
     */
    private fun refreshTimeToken() {
        val dateNow = Date().time
        val time = abs(hourTimeRequestToken - dateNow)

        if (TimeUnit.HOURS.convert(time, TimeUnit.MILLISECONDS) >= 1) {
            getToken()
        }
    }

    private fun refreshToken() {
        val user = NossaApplication.firebaseAuth.currentUser ?: return
        // Picks the first provider that is not "firebase". "facebook.com" builds a Facebook
        // credential from the uid; any other id, or the empty string when no such provider exists,
        // builds a Google credential from the uid.
        when (user.providerData.firstOrNull { it.providerId != "firebase" }?.providerId ?: "") {
            "facebook.com" -> {
                FacebookAuthProvider.getCredential(user.uid)
            }
            else -> {
                GoogleAuthProvider.getCredential(user.uid, null)
            }
        }.run {
            user.reauthenticateAndRetrieveData(this)
                .addOnCompleteListener {
                    // Only a failed reauthentication falls back to a plain forced token refresh
                    // through getToken.
                    if (!it.isSuccessful) {
                        getToken()
                    }
                }
        }
    }

    // Credential Manager
    fun setupSmartLock(activity: Activity, callbackManager: CallbackManager, idResult: Int, onFinish: () -> Unit) {
        // Asks for saved password credentials and Facebook accounts.
        val credentialRequest = CredentialRequest.Builder().setPasswordLoginSupported(true)
            .setAccountTypes(IdentityProviders.FACEBOOK).build()

        NossaApplication.mCredentialsClient.request(credentialRequest)
            .addOnCompleteListener { task: Task<CredentialRequestResponse> ->
                if (task.isSuccessful) {
                    // A successful response without a credential returns here without calling
                    // onFinish.
                    task.result?.credential?.let { credential ->
                        onCredentialRetrieved(activity, callbackManager, credential)
                    }
                    return@addOnCompleteListener
                }
                // A resolvable error opens the system picker; its result comes back to the
                // activity under idResult, and onFinish is not called on this path.
                if (task.exception is ResolvableApiException) {
                    (task.exception as ResolvableApiException).startResolutionForResult(activity, idResult)
                } else {
                    onFinish()
                }
            }
    }

    /**
     * Facebook accounts go through a Facebook login whose token is exchanged for a Firebase
     * credential. A null account type means a password credential, signed in with the password
     * passed through appendCharactersPasswordForLoginLegacy. Any other type is ignored.
     */
    fun onCredentialRetrieved(activity: Activity, callbackManager: CallbackManager, credential: Credential) {
        when (credential.accountType) {
            IdentityProviders.FACEBOOK -> {
                val loginManager = LoginManager.getInstance()
                loginManager.logInWithReadPermissions(activity, listOf("email", "public_profile"))
                // The login result reaches this callback through callbackManager, so the activity
                // has to forward its activity results to it. Cancel and error do nothing: no toast
                // and no sendLogin.
                loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        val authCredential = FacebookAuthProvider.getCredential(loginResult.accessToken.token)
                        NossaApplication.firebaseAuth.signInWithCredential(authCredential)
                            .addOnCompleteListener {
                                finishLoginCredential(it, activity)
                            }
                    }

                    override fun onCancel() {

                    }

                    override fun onError(exception: FacebookException) {
                    }
                })
            }
            null -> {
                credential.password?.let {
                    NossaApplication.firebaseAuth.signInWithEmailAndPassword(credential.id, appendCharactersPasswordForLoginLegacy(it))
                        .addOnCompleteListener {
                            finishLoginCredential(it, activity)
                        }
                } ?: run {
                    // A credential without a password shows the error toast and opens the login
                    // screen.
                    activity.ToastKT(activity.getString(R.string.nossa_credential_error))
                    sendLogin(activity)
                }
            }
        }

    }

    /**
     * Either outcome shows its own toast and then opens the login screen through sendLogin.
     */
    private fun finishLoginCredential(task: Task<AuthResult>, activity: Activity) {
        if (task.isSuccessful) {
            activity.ToastKT(activity.getString(R.string.nossa_credential_save))
        } else {
            activity.ToastKT(activity.getString(R.string.nossa_credential_unsave))
        }
        sendLogin(activity)
    }

    /**
     * Each byPass method asks NossaApplication to update its flag and then returns that flag as it
     * stands right after the call.
     */
    fun byPassSubscribe(): Boolean {
        NossaApplication.byPassSubscribe()
        return NossaApplication.byPass
    }

    fun byPassSubscribeJD(): Boolean {
        NossaApplication.byPassSubscribeJD()
        return NossaApplication.byPassJD
    }

    fun byPassSubscribeGrenal(): Boolean {
        NossaApplication.byPassSubscribeGrenal()
        return NossaApplication.byPassGrenal
    }

    private fun sendLogin(activity: Activity) {
        InteractionNossa.newInstance(activity, 100, false)
    }

    // Planos
    private fun setSubscribe() {
        // Three separate edits, each written only when its flag is non-null, so a product whose
        // claims were missing keeps its previously stored value.
        NossaApplication.dataUser?.subscribeGZH?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("subscribe_gzh", it).apply()
        }
        NossaApplication.dataUser?.subscribeGrenal?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("subscribe_grenal", it).apply()
        }
        NossaApplication.dataUser?.subscribeJD?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("subscribe_jd", it).apply()
        }
    }

    /**
     * Read back what setSubscribe stored; each defaults to false when never saved.
     */
    fun getSubscribeGZH(): Boolean {
        return NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
            .getBoolean("subscribe_gzh", false)
    }

    fun getSubscribeGrenal(): Boolean {
        return NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
            .getBoolean("subscribe_grenal", false)
    }

    fun getSubscribeJD(): Boolean {
        return NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
            .getBoolean("subscribe_jd", false)
    }

    /**
     * An active billing-notice bypass forces isNonOverdue to true; otherwise the fetched or
     * fallback value stays. onFinish runs only after the value is saved.
     */
    private fun setIsNonOverdue(onFinish: () -> Unit) {
        NossaApplication.byPassBillingNotice {
            if (it) {
                NossaApplication.dataUser?.isNonOverdue = it
            }
            savePreferencesOverdue()
            Log.d("setIsNonOverdue", "->> ${NossaApplication.dataUser?.isNonOverdue}")
            onFinish()
        }
    }

    private fun savePreferencesOverdue() {
        NossaApplication.dataUser?.isNonOverdue?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("isNonOverdue", it).apply()
        }
    }

    /**
     * getIsHasZHPaper reads the same "hasZHPapper" key, so both places must use the identical
     * spelling.
     */
    fun savePreferencesHasZHPaper() {
        NossaApplication.dataUser?.hasZHpaper?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("hasZHPapper", it).apply()
        }
    }

    /**
     * Returns nothing; it loads the stored value into dataUser and uses false when none was saved.
     */
    fun getIsHasZHPaper() {
        NossaApplication.dataUser?.hasZHpaper =
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
                .getBoolean("hasZHPapper", false)
    }

    fun savePreferencesSubscribeAcervo() {
        NossaApplication.dataUser?.subscribeAcervo?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("subscribe_acervo", it).apply()
        }
    }

    fun getSubscribeAcervo(): Boolean {
        return NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
            .getBoolean("subscribe_acervo", false)

    }

    /**
     * With no saved value the user counts as not overdue (default true), and an active bypass
     * overrides a saved false.
     */
    fun getIsNonOverdue() {
        NossaApplication.byPassBillingNotice {
            NossaApplication.dataUser?.isNonOverdue = it ||
                NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
                    .getBoolean("isNonOverdue", true)
            Log.d("getIsNonOverdue", "->> ${NossaApplication.dataUser?.isNonOverdue}")
        }

        // Waits an hour, may refresh the token, then calls itself, which schedules the next wait,
        // so this repeats hourly for the life of the process. Each outside call starts one more
        // such loop.
        GlobalScope.launch {
            delay(DateUtils.HOUR_IN_MILLIS)
            refreshTimeToken()
            getIsNonOverdue()
        }
    }

    /**
     * Persists rivalNews under "rivalNotice", then the team; onFinish waits for the team step.
     */
    private fun setDataTeam(onFinish: () -> Unit) {
        NossaApplication.dataUser?.rivalNews?.let {
            NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putBoolean("rivalNotice", it).apply()
        }

        setFavoriteTeamSelectedOrRemote {
            onFinish()
        }
    }

    private fun setFavoriteTeamSelectedOrRemote(onFinish: () -> Unit) {
        NossaApplication.selectedTeamFavoriteDefault {
            // When the remote default flag is on, USE_REMOTE_CONFIG replaces the fetched or chosen
            // team before it is saved.
            if (it) NossaApplication.dataUser?.heartTeamEnum = TeamSelectedType.USE_REMOTE_CONFIG

            NossaApplication.dataUser?.heartTeamEnum?.let { teamType ->
                TeamSelectedTypeUtil.setTeamSelected(
                    NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE),
                    teamType
                )
            }

            Log.d(
                "setHeartTeam",
                "->> ${NossaApplication.dataUser?.heartTeamEnum}"
            )

            onFinish()
        }
    }

    fun getDataTeam() {
        NossaApplication.selectedTeamFavoriteDefault {
            // Defaults to true when never saved, unlike the false set by the getDataInfo fallback.
            NossaApplication.dataUser?.rivalNews =
                NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
                    .getBoolean("rivalNotice", true)

            // verify remote or local config
            val teamSelected = if (it) {
                TeamSelectedType.USE_REMOTE_CONFIG

            } else {
                TeamSelectedTypeUtil.getTeamSelected(
                    NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
                )
            }

            NossaApplication.dataUser?.heartTeamEnum = teamSelected

            Log.d(
                "getHeartTeam",
                "->> ${NossaApplication.dataUser?.heartTeamEnum}"
            )
        }
    }

    /**
     * The first run stores today's day; later runs load the stored one. Example: first launch on
     * day 40 stores 40, so a GZH subscriber's pull on day 40 is skipped.
     */
    fun setDayRefreshTime() {
        val preferences = NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE)
        val day = preferences.getInt("dateTimesDay", -1)

        if (day == -1) {
            dayYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            preferences.edit().putInt("dateTimesDay", dayYear).apply()
        } else {
            dayYear = day
        }
    }

    /**
     * Users without a GZH subscription, false or null, are always refreshed. Subscribers are
     * refreshed once per day number: stored 40 and today 41 returns true and stores 41, and a
     * second call that day returns false. Only the day number is compared, so day 40 of the next
     * year also returns false.
     */
    private fun verifyPullCredential(): Boolean {

        // Verify subscribe GZH
        if (NossaApplication.dataUser?.subscribeGZH == true) {
            val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            return if (dayYear != day) {
                dayYear = day
                NossaApplication.cxt.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                    .putInt("dateTimesDay", dayYear).apply()

                true

            } else {
                false
            }
        }

        return true
    }

    fun sendSelectedTeamFavorite(
        teamSelectedType: TeamSelectedType,
        rivalNotice: Boolean,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // A failed token refresh does not stop the request; it goes out with whatever token
        // dataUser holds, and a null one throws inside the try and ends in failure.
        NossaApplication.firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.token?.let { token ->
                    InteractionNossa.user?.token = token
                }
            }

            // Calls failure when there is no signed-in user or no dataUser. Both callbacks run on
            // a Dispatchers.IO thread.
            NossaApplication.dataUser?.let { dataUser ->
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        SubscriptDataRepository().sendSelectedTeamFavoriteAsync(
                            dataUser.token!!,
                            teamSelectedType,
                            rivalNotice
                        ).await().also { sendReturn ->
                            if (sendReturn.value) {
                                dataUser.heartTeamEnum = teamSelectedType
                                dataUser.rivalNews = rivalNotice
                                setDataTeam {
                                    success()
                                }
                            } else {
                                failure()
                            }
                        }
                    } catch (e: Throwable) {
                        failure()
                        Log.d(TAG, e.message ?: "error sendSelectedTeamFavoriteAsync")
                    }
                }
            } ?: failure()
        } ?: failure()
    }

    /**
     * Only shows a toast when offline; the caller gets no result to act on.
     */
    fun verifyNetwork(context: Context) {
        if (!ConnectivityHelper.isConnectedToNetwork(context)) showErrorNetwork(context)
    }

    // eventos de exibicao de erro
    private fun showErrorNetwork(context: Context) {
        context.toastError(context.getString(R.string.nossa_error_internet))
    }
}
