/*
 * Implements the terms-and-policies repository by forwarding each call to a TermsAndPoliciesAPI
 * service obtained from RetrofitInitializer. Both methods switch to the IO dispatcher, start an
 * async child that awaits the API's own Deferred, and hand that child back to the caller.
 */
package com.quamevan.authnossa.remote.terms

import com.quamevan.authnossa.model.PrivacyOptInResult
import com.quamevan.authnossa.remote.RetrofitInitializer
import com.quamevan.authnossa.remote.TermsAndPoliciesAPI
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

class TermsAndPoliciesDataRepository @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class
) constructor() : TermsAndPoliciesRepository {
    /**
     * The service is created once, when the repository is constructed, and the constructor
     * declares the KeyManagement, KeyStore and NoSuchAlgorithm exceptions for callers to handle.
     */
    private val api: TermsAndPoliciesAPI = RetrofitInitializer().termsAndPoliciesService()

    override suspend fun saveTermsOptInAsync(
        token: String,
        userEmail: String,
        hashes: List<String>,
        values: List<Boolean>
    ): Deferred<Array<String>> =
        withContext(Dispatchers.IO) {
            // Because withContext waits for all its children, this Deferred has already completed
            // by the time the function returns.
            async {
                api.saveTermsOptInAsync(token, userEmail, hashes, values).await()
            }
        }

    override suspend fun checkTermsOptInAsync(token: String, userEmail: String): Deferred<List<PrivacyOptInResult>> =
        withContext(Dispatchers.IO) {
            // The check call follows the same pattern and yields the PrivacyOptInResult list from
            // the API.
            async { api.checkTermsOptInAsync(token, userEmail).await() }
        }
}
