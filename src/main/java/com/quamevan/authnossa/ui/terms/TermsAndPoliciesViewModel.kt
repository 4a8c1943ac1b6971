/*
 * Holds the user's uid and token and sends acceptance of both terms and policies on an IO
 * coroutine. It reports progress through read-only LiveData backed by private mutable fields.
 * setUserCredentials must run before acceptTermsAndPolicies. If it has not, reading the lateinit
 * fields throws inside the try, and the failure is posted to error.
 */
package com.quamevan.authnossa.ui.terms

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quamevan.authnossa.model.PrivacyOptInResult
import com.quamevan.authnossa.remote.terms.TermsAndPoliciesDataRepository
import com.quamevan.authnossa.tracking.ConfigTracking
import com.quamevan.authnossa.ui.util.CoroutineViewModel
import com.quamevan.authnossa.util.privacytools.PrivacyOptTypeEnum
import com.quamevan.authnossa.util.privacytools.PrivacyToolsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TermsAndPoliciesViewModel : CoroutineViewModel() {
    private lateinit var uid: String
    private lateinit var token: String
    private val mLoading = MutableLiveData<Boolean>()
    private val mError = MutableLiveData<String>()
    private val mSuccess = MutableLiveData<Boolean>()

    val loading : LiveData<Boolean>
        get() = mLoading

    val error : LiveData<String>
        get() = mError

    val success : LiveData<Boolean>
        get() = mSuccess

    fun setUserCredentials(uid : String, token : String){
        this.uid = uid
        this.token = token
    }

    fun acceptTermsAndPolicies(){
        CoroutineScope(Dispatchers.IO).launch {
            // postValue is used instead of setting the value directly because this block runs off
            // the main thread.
            mLoading.postValue(true)
            // Both consents are true. Hashes and consents are sent as two parallel lists mapped
            // from this one list, so index i in each list refers to the same item.
            val listPrivacyOptInResult = listOf(
                PrivacyOptInResult(PrivacyOptTypeEnum.TERMS.privacyHash, true),
                PrivacyOptInResult(PrivacyOptTypeEnum.POLICIES.privacyHash, true))
            try{
                TermsAndPoliciesDataRepository().saveTermsOptInAsync(
                    token,
                    uid,
                    listPrivacyOptInResult.map { it.hashTemplate },
                    listPrivacyOptInResult.map { it.consent }
                ).await()
                ConfigTracking.setIdentifier()
                mSuccess.postValue(true)
                // The local consent copy is written only after the remote save has completed.
                PrivacyToolsHelper.updateLocalConsentOpt(listPrivacyOptInResult)
            }catch (e : Exception){
                Log.e("privacy", e.cause?.message ?: "")
                mError.postValue(e.message)
            }finally {
                // Runs on both the success path and the failure path, so loading is reset to false
                // either way.
                mLoading.postValue(false)
            }
        }
    }
}
