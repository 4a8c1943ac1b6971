/*
 * Drives the sign-up screen: it creates either an individual (CPF) or a company (CNPJ) account
 * through the subscription repository and exposes the outcome as LiveData. Each creation runs in a
 * coroutine added to the inherited jobs list. loading is raised before the request and cleared in
 * finally, so it is cleared on both success and failure. Consent to terms and policies is stored
 * locally only after the server call succeeds. checkEmailExist answers separately through Firebase
 * Auth, and server errors for an already registered document go to actionExtraDocument instead of
 * error.
 */
package com.quamevan.authnossa.ui.create

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.model.CreateUserJuridic
import com.quamevan.authnossa.model.CreateUserPhysical
import com.quamevan.authnossa.model.PrivacyOptInResult
import com.quamevan.authnossa.remote.subscript.SubscriptDataRepository
import com.quamevan.authnossa.ui.util.CoroutineViewModel
import com.quamevan.authnossa.util.getError
import com.quamevan.authnossa.util.parseError
import com.quamevan.authnossa.util.privacytools.PrivacyOptTypeEnum
import com.quamevan.authnossa.util.privacytools.PrivacyToolsHelper
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.SignInMethodQueryResult
import kotlinx.coroutines.launch

class CreateViewModel : CoroutineViewModel() {
    private val subscriptRepository = SubscriptDataRepository()

    private val _createUser = MutableLiveData<Boolean>()
    /**
     * Only setError writes this value: true means the CPF is already registered and false means
     * the CNPJ is, so observers must read the value, not just react to a change.
     */
    private val _actionExtraDocument = MutableLiveData<Boolean>()
    /**
     * true when Firebase reports no sign-in methods for the email, meaning the address is free to
     * use.
     */
    private val _actionExtra = MutableLiveData<Boolean>()
    private val _loading = MutableLiveData<Boolean>()
    private val _error = MutableLiveData<String>()

    fun createUser(): LiveData<Boolean> = _createUser
    fun actionExtra(): LiveData<Boolean> = _actionExtra
    fun actionExtraDocument(): LiveData<Boolean> = _actionExtraDocument
    fun loading(): LiveData<Boolean> = _loading
    fun error(): LiveData<String> = _error

    fun createUserPhysical(
        fullName: String,
        email: String,
        password: String,
        phone: String,
        cpf: String
    ) {
        // Assigning LiveData.value must happen on the main thread, so these writes rely on the
        // coroutine running there.
        jobs.add(launch {
            _loading.value = true
            try {
                subscriptRepository
                    .createUserPhysicalAsync(
                        CreateUserPhysical(
                            fullName = fullName,
                            password = password,
                            email = email,
                            phone = phone,
                            cpf = cpf
                        )
                    ).await()

                // Reached only if await returned without throwing; if saving consent throws,
                // control goes to setError and createUser is never set.
                saveTermsPoliciesLocal()
                _createUser.value = true
            } catch (th: Throwable) {
                setError(th)
            } finally {
                _loading.value = false
            }
        })
    }

    fun createUserJuridic(
        nameJuridic: String,
        socialJuridic: String,
        email: String,
        phone: String,
        password: String,
        cnpj: String
    ) {
        jobs.add(launch {
            _loading.value = true
            try {
                subscriptRepository.createUserJuridicAsync(
                    CreateUserJuridic(
                        legalResponsible = nameJuridic,
                        legalName = socialJuridic,
                        password = password,
                        email = email,
                        phone = phone,
                        cnpj = cnpj
                    )
                ).await()

                saveTermsPoliciesLocal()
                _createUser.value = true
            } catch (th: Throwable) {
                setError(th)
            } finally {
                _loading.value = false
            }
        })
    }

    fun checkEmailExist(email: String) {
        // This call is not added to jobs; its result arrives through the Task listener.
        NossaApplication.firebaseAuth.fetchSignInMethodsForEmail(email)
            .addOnCompleteListener { task: Task<SignInMethodQueryResult> ->
                if (task.isSuccessful) {
                    // true when no account is registered with this email
                    _actionExtra.value =
                        task.result?.signInMethods.isNullOrEmpty()
                } else {
                    // A failed task with an exception gets the validation message; a failure
                    // without one gets the generic message.
                    if (task.exception != null)
                        _error.value = "Não conseguimos validar seu email, favor tente novamente"
                    else
                        _error.value = "Ops, correu um erro, tente novamente "
                }
            }
    }

    private fun setError(errorTh: Throwable) {
        // getError can return null, and then the else branch posts null to error.
        val errorString = getError(errorTh)?.parseError()

        when {
            // Exact text comparison with the server message, so any change in wording falls
            // through to the generic error path.
            errorString == "CPF já cadastrado na base." ->
                _actionExtraDocument.value = true
            errorString == "CNPJ já cadastrado na base." ->
                _actionExtraDocument.value = false
            else ->
                _error.value = errorString
        }
    }

    private fun saveTermsPoliciesLocal() {
        // Both entries mark consent as given; the account was just created on the user's
        // submission.
        val opts = listOf(
            PrivacyOptInResult(PrivacyOptTypeEnum.TERMS.privacyHash, true),
            PrivacyOptInResult(PrivacyOptTypeEnum.POLICIES.privacyHash, true)
        )
        PrivacyToolsHelper.updateLocalConsentOpt(opts)
    }

}
