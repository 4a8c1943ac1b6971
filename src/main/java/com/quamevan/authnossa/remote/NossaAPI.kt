/*
 * Declares the Retrofit endpoints for payment offers, favorite-team data, user info and person
 * creation. RetrofitInitializer.subscriptService() builds this interface on a client with a
 * coroutine call adapter. Each call therefore returns a Deferred, which the caller must await to
 * run the request and get its result or its exception.
 */
package com.quamevan.authnossa.remote

import com.quamevan.authnossa.model.CreateUserJuridic
import com.quamevan.authnossa.model.CreateUserPhysical
import com.quamevan.authnossa.model.DataSubscribe
import com.quamevan.authnossa.model.ResponseGeneric
import com.quamevan.authnossa.model.ResponseGenericString
import com.quamevan.authnossa.remote.dto.FavoriteTeamDTO
import com.quamevan.authnossa.remote.dto.UserInfoDTO

import kotlinx.coroutines.Deferred

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface NossaAPI {

    /**
     * Retrofit URL-encodes the product argument into the {product} segment, relative to
     * NossaApplication.baseUrl.
     */
    @GET("app-proxy/api/apa/app-offer/{product}")
    fun getDataPaymentAsync(@Path("product") product: String) : Deferred<DataSubscribe>

    /**
     * The token is sent as the Authorization header exactly as passed, so the caller must include
     * any scheme prefix.
     */
    @POST("authorization/v1/user-info/heart-team-data")
    fun sendSelectedTeamFavoriteAsync(
        @Header("Authorization")token: String,
        @Body favoriteTeamDTO: FavoriteTeamDTO
    ): Deferred<ResponseGeneric>

    /**
     * The trailing slash is part of the relative path that is resolved against the base URL.
     */
    @GET("authorization/v1/user-info/")
    fun getUserInfoAsync(@Header("Authorization") token: String): Deferred<UserInfoDTO>

    @POST("authorization/v1/person/legal")
    fun createUserJuridicAsync(@Body createUserJuridic: CreateUserJuridic): Deferred<ResponseGenericString>

    @POST("authorization/v1/person/individual")
    fun createUserPhysicalAsync(@Body createUserPhysical: CreateUserPhysical): Deferred<ResponseGenericString>

    /**
     * This request has no body, so the only input it sends is the Authorization header.
     */
    @POST("authorization/v1/person/sync")
    fun createUserSocialAsync(@Header("Authorization") token: String) : Deferred<ResponseGeneric>

}
