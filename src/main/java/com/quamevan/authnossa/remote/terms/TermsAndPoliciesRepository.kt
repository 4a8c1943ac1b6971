/*
 * Declares the contract for saving and checking a user's terms opt-ins by token and email. Saving
 * takes a list of hashes and a list of Boolean values, while checking returns PrivacyOptInResult
 * entries.
 */
package com.quamevan.authnossa.remote.terms

import com.quamevan.authnossa.model.PrivacyOptInResult
import kotlinx.coroutines.Deferred

interface TermsAndPoliciesRepository {
    suspend fun saveTermsOptInAsync( token: String,
                                     userEmail: String,
                                     hashes: List<String>,
                                     values: List<Boolean>): Deferred<Array<String>>
    suspend fun checkTermsOptInAsync(token: String,
                                     userEmail: String): Deferred<List<PrivacyOptInResult>>
}
