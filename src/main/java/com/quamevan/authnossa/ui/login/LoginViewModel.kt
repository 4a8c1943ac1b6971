/*
 * Runs the login screen's flows: it checks which sign-in methods an email already has, signs in
 * through Firebase with email and password, Facebook or Google, saves the account to the
 * credentials client, registers social users with the backend and loads paywall data and remote
 * config values. Coroutine work goes through the repository, and Firebase work through Task
 * completion listeners. Both report only by setting the private LiveData fields, which the screen
 * observes through the getter functions. Most flows set loading to true before starting and clear
 * it on their finishing or failure paths. remoteConfigUrlEasy reads dataSubscribe, so
 * getDataPayment or remoteDataPayment should have filled it first.
 */
package com.quamevan.authnossa.ui.login

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quamevan.authnossa.InteractionNossa
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.R
import com.quamevan.authnossa.model.DataSubscribe
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.remote.subscript.SubscriptDataRepository
import com.quamevan.authnossa.ui.util.CoroutineViewModel
import com.quamevan.authnossa.util.appendCharactersPasswordForLoginLegacy
import com.quamevan.authnossa.util.getError
import com.facebook.AccessToken
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

/**
 * A ViewModel whose results all reach the UI through LiveData. Values are set with .value from
 * coroutines and Task listeners, so every write must run on the main thread.
 */
class LoginViewModel @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class
) constructor() : CoroutineViewModel() {

    /**
     * The backend source for paywall payment data and for registering social sign-in users.
     */
    private val repository = SubscriptDataRepository()

    /**
     * Holds the paywall data. It is also read later to supply altId for the checkout URL.
     */
    private val dataSubscribe = MutableLiveData<DataSubscribe>()
    private val createUser = MutableLiveData<Boolean>()
    /**
     * Both carry a string resource ID for an error message, or null when sign-in succeeded.
     */
    private val authUserWRS = MutableLiveData<Int>()
    private val authSocialUser = MutableLiveData<Int>()
    private val showGoogle = MutableLiveData<Boolean>()
    private val urlEasyCheckout = MutableLiveData<String>()
    private val saveCredential = MutableLiveData<ResolvableApiException>()
    private val loading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<String>()
    /**
     * The screen step code. 0 is initial, 1 means the email has a password account, 2 means it has
     * no account, 3 a non-Google provider, 4 Google only, and 5 both Facebook and Google.
     */
    private val steps = MutableLiveData<Int>()

    /**
     * Returns the mutable field so the screen can set a step itself. steps() exposes the same
     * object read-only.
     */
    fun getSteps(): MutableLiveData<Int> = steps
    fun dataSubscript(): LiveData<DataSubscribe> = dataSubscribe
    fun createUser(): LiveData<Boolean> = createUser
    fun authUserWRS(): LiveData<Int> = authUserWRS
    fun steps(): LiveData<Int> = steps
    fun showGoogle(): LiveData<Boolean> = showGoogle
    fun saveCredential(): LiveData<ResolvableApiException> = saveCredential
    fun authSocialUser(): LiveData<Int> = authSocialUser
    fun urlEasyCheckout(): LiveData<String> = urlEasyCheckout
    fun loading(): LiveData<Boolean> = loading
    fun error(): LiveData<String> = error

    fun setupInit() {
        steps.value = 0
        remoteConfigShowGoogle()
    }

    /**
     * Uses the cached InteractionNossa.infoPaywall first and asks the backend only when that is
     * null.
     */
    fun getDataPayment() {
        dataSubscribe.value = InteractionNossa.infoPaywall
        if (dataSubscribe.value == null) {
            remoteDataPayment(NossaApplication.product)
        }
    }

    fun remoteDataPayment(products: Products) {
        // The launched job is handed to add with jobs. loading is cleared in finally, so it resets
        // whether the request succeeds or throws.
        add(jobs, launch {
            loading.value = true
            try {
                dataSubscribe.value = repository.getDataPaymentAsync(products.name).await()
            } catch (
                ex: Throwable
            ) {
                error.value = getError(ex)
            } finally {
                loading.value = false
            }
        })
    }

    /**
     * Registers a social user with the backend from a Firebase ID token. On failure it also clears
     * the app's user data and signs out, so the user is not left signed in to Firebase without a
     * backend account.
     */
    private fun createUser(token: String) {
        add(jobs, launch {
            loading.value = true
            try {
                repository.createUserSocialAsync(token).await()
                createUser.value = true
            } catch (
                ex: Throwable
            ) {
                error.value = getError(ex)
                createUser.value = false
                NossaApplication.dataUser = null
                InteractionNossa.singOut()
                InteractionNossa.clearDataUser()
            } finally {
                loading.value = false
            }
        })
    }

    /**
     * showGoogle is only updated when the fetch succeeds. After a failed fetch it keeps its
     * previous value, which starts as null.
     */
    private fun remoteConfigShowGoogle() {
        NossaApplication.remoteConfig
            ?.fetchAndActivate()
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    showGoogle.value = NossaApplication.remoteConfig?.getBoolean(SHOW_GOOGLE)
                }
            }

    }

    /**
     * The listener ignores whether the fetch succeeded and reads whatever url_easy value is
     * active. For example, base "B", altId "X" and nameMetrics "M" give
     * "BX?utm_source=M&utm_medium=App".
     */
    fun remoteConfigUrlEasy(products: Products) {
        NossaApplication.remoteConfig
            ?.fetchAndActivate()
            ?.addOnCompleteListener {
                NossaApplication.remoteConfig?.getString("url_easy")?.let {
                    urlEasyCheckout.value =
                        it + dataSubscribe.value?.altId + "?utm_source=" + products.nameMetrics +
                                "&utm_medium=App"
                }
            }
    }

    fun sendCreateUser() {
        // Users without a password provider are registered through the social token
        if (NossaApplication.firebaseAuth.currentUser?.providerData?.any {
                it.providerId == "password"
            } == false
        ) {
            // The true argument forces a token refresh rather than using a cached one. Posting ""
            // clears any earlier error. If the token is null, nothing is emitted; a failed refresh
            // posts its error and a false createUser.
            NossaApplication.firebaseAuth.currentUser?.getIdToken(true)
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        task.result?.token?.let {
                            createUser(it)
                            error.postValue("")
                        }
                    } else {
                        error.postValue(task.exception?.let { getError(it) } ?: "")
                        createUser.value = false
                    }
                }
        } else {
            createUser.value = true
        }
    }

    /**
     * Maps the email's existing sign-in methods to a step value. If the lookup task fails, steps
     * is left unchanged and only loading is cleared.
     */
    fun flowValidEmailFirebase(email: String) {
        loading.value = true

        NossaApplication.firebaseAuth
            .fetchSignInMethodsForEmail(email)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    when {
                        task.result?.signInMethods.isNullOrEmpty() -> {
                            steps.value = 2
                        }
                        // Matching uses contains on the method ID, so any method string containing
                        // "password" counts. A password account wins over any social methods also
                        // present.
                        task.result?.signInMethods?.any { it.contains("password") } == true -> {
                            steps.value = 1
                            loading.value = false
                            // Returns early because loading was already cleared here. The other
                            // branches fall through to the shared reset below.
                            return@addOnCompleteListener
                        }
                        else -> {
                            // For example, ["google.com", "facebook.com"] gives 5, ["google.com"]
                            // gives 4 and ["facebook.com"] gives 3.
                            when {
                                (task.result?.signInMethods?.any { it.contains("facebook") } == true &&
                                        task.result?.signInMethods?.any { it.contains("google") } == true) -> {
                                    steps.value = 5
                                }
                                task.result?.signInMethods?.any { it.contains("google") } == true -> {
                                    steps.value = 4
                                }
                                else -> {
                                    steps.value = 3
                                }
                            }
                        }
                    }
                }
                loading.value = false
            }
    }

    /**
     * The password passes through appendCharactersPasswordForLoginLegacy before sign-in.
     * checkWrsAuthentication receives the raw password and applies the same function again before
     * saving the credential.
     */
    fun authWRS(email: String, password: String) {
        loading.value = true

        NossaApplication.firebaseAuth
            .signInWithEmailAndPassword(
                email, appendCharactersPasswordForLoginLegacy(
                    password
                )
            )
            .addOnCompleteListener { task -> checkWrsAuthentication(task, email, password) }
    }

    fun handleFacebookAccessToken(token: AccessToken) {
        loading.value = true

        // Exchanges the Facebook access token for a Firebase credential. A failure here is mapped
        // with isFacebook true.
        val credential = FacebookAuthProvider.getCredential(token.token)
        NossaApplication.firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    checkFacebookAuthentication(task, token)
                } else {
                    displayAuthError(authSocialUser, task, true)
                }
            }
    }

    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        loading.value = true

        // Google sign-in passes only the ID token. The access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        NossaApplication.firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener { task -> checkGoogleAuthentication(task) }
    }

    /**
     * On success, this saves a credential holding the Facebook user ID and account type, with no
     * password. authSocialUser is set to null only once the save completes, so success waits on
     * the save.
     */
    private fun checkFacebookAuthentication(
        task: Task<AuthResult>,
        token: AccessToken
    ) {
        if (task.exception == null) {
            val credential =
                Credential.Builder(token.userId)
                    .setAccountType("https://www.facebook.com")
                    .build()

            NossaApplication.mCredentialsClient.save(credential)
                .addOnCompleteListener {
                    authSocialUser.value = null
                    when {
                        // A resolvable failure is posted so the UI can start its resolution, for
                        // example a user prompt. Other API failures are only logged and do not
                        // block the login.
                        it.exception is ResolvableApiException -> {
                            saveCredential.value = it.exception as ResolvableApiException
                        }
                        it.exception is ApiException -> {
                            Log.e(
                                "Login",
                                "Unsuccessful credential request.",
                                it.exception
                            )
                        }
                    }
                }
        } else {
            displayAuthError(authSocialUser, task, true)
        }
    }

    /**
     * Google success is reported at once and saves no credential.
     */
    private fun checkGoogleAuthentication(task: Task<AuthResult>) {
        if (task.exception == null) {
            authSocialUser.value = null
        } else {
            displayAuthError(authSocialUser, task, false)
        }
    }

    private fun checkWrsAuthentication(
        task: Task<AuthResult>,
        email: String,
        password: String
    ) {
        // Success is reported before the credential save starts, unlike the Facebook path, so a
        // save failure does not affect the login result.
        if (task.exception == null) {
            authUserWRS.value = null

            val credential = Credential.Builder(email)
                .setPassword(appendCharactersPasswordForLoginLegacy(password))
                .build()

            NossaApplication.mCredentialsClient.save(credential)
                .addOnCompleteListener {
                    when {
                        it.exception is ResolvableApiException -> {
                            saveCredential.value = it.exception as ResolvableApiException
                        }
                        it.exception is ApiException -> {
                            Log.e(
                                "Login",
                                "Unsuccessful credential request.",
                                it.exception
                            )
                        }
                    }
                }
        } else {
            displayAuthError(authUserWRS, task, null)
        }
    }

    /**
     * Turns a failed sign-in into a message resource on the given LiveData. isFacebook is true for
     * Facebook, false for Google and null for email and password. Exceptions matching none of
     * these branches set nothing and leave loading unchanged.
     */
    private fun displayAuthError(
        auth: MutableLiveData<Int>,
        resultAuth: Task<AuthResult>,
        isFacebook: Boolean?
    ) {
        when (resultAuth.exception) {
            is FirebaseAuthInvalidCredentialsException -> {
                auth.value = R.string.nossa_pass_error_credential
                loading.value = false
            }
            is FirebaseTooManyRequestsException -> {
                auth.value = R.string.nossa_pass_error_to_many
                loading.value = false
            }
            is FirebaseAuthException, is FirebaseAuthUserCollisionException -> {
                // Only a user-collision exception carries the clashing email. For other auth
                // exceptions this is null, so the fallback message is used without a lookup.
                val emailCollision =
                    (resultAuth.exception as? FirebaseAuthUserCollisionException)?.email
                // A failed Google sign-in (false) picks the _facebook resources, and a failed
                // Facebook sign-in (true) picks the _google ones.
                when (isFacebook) {
                    false -> {
                        emailCollision?.let {
                            NossaApplication.firebaseAuth.fetchSignInMethodsForEmail(it)
                                .addOnCompleteListener {
                                    auth.value = when {
                                        // The variant without "only" is chosen when the colliding
                                        // email also has a password method. A failed lookup counts
                                        // as having none.
                                        it.isSuccessful && it.result?.signInMethods?.any { it.contains("password") } == true -> {
                                            R.string.nossa_pass_error_with_different_facebook
                                        }
                                        else -> {
                                            R.string.nossa_pass_error_with_different_only_facebook
                                        }
                                    }
                                }
                        } ?: kotlin.run {
                            auth.value = R.string.nossa_pass_error_with_different_only_facebook
                        }
                    }
                    true -> {
                        emailCollision?.let {
                            NossaApplication.firebaseAuth.fetchSignInMethodsForEmail(it)
                                .addOnCompleteListener {
                                    auth.value = when {
                                        it.isSuccessful && it.result?.signInMethods?.any { it.contains("password") } == true -> {
                                            R.string.nossa_pass_error_with_different_google
                                        }
                                        else -> {
                                            R.string.nossa_pass_error_with_different_only_google
                                        }
                                    }
                                }
                        } ?: kotlin.run {
                            auth.value = R.string.nossa_pass_error_with_different_only_google
                        }
                    }
                    else -> {
                        auth.value = R.string.nossa_pass_error_with_different_credential
                    }
                }
                // loading is cleared right away, while the message from the collision lookup
                // arrives later from its own listener.
                loading.value = false
            }
        }
    }

    companion object {
        /**
         * The remote config key read for the Google button flag.
         */
        private const val SHOW_GOOGLE = "show_google"
    }
}
