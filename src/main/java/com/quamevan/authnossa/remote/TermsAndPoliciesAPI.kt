/*
 * Declares the consent endpoints used to read and save a user's terms opt-ins by email.
 * RetrofitInitializer.termsAndPoliciesService() builds these endpoints on the privacy-tools
 * client, which adds the publicAuthorization header.
 */
package com.quamevan.authnossa.remote

import com.quamevan.authnossa.model.PrivacyOptInResult

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TermsAndPoliciesAPI {

    @GET("lgpdConsent/public_api/consent/getConsentsUser/{email}")
    fun checkTermsOptInAsync(
        @Header("Authorization") token: String,
        @Path("email") userEmail: String
    ): Deferred<List<PrivacyOptInResult>>

    @POST("lgpdConsent/public_api/consent/multiple/{email}")
    fun saveTermsOptInAsync(
        @Header("Authorization") token: String,
        @Path("email") userEmail: String,
        @Query("encryptedTemplate") hashes: List<String>,
        @Query("value") status: List<Boolean>
    ): Deferred<Array<String>>
}
