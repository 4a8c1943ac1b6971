/*
 * Declares the subscription-side remote calls: creating physical, juridic or social users,
 * fetching payment data for a product, reading user info and sending a favourite team choice. Each
 * method is a suspend function that returns a Deferred, so the caller awaits the actual response
 * separately.
 */
package com.quamevan.authnossa.remote.subscript

import com.quamevan.authnossa.model.CreateUserJuridic
import com.quamevan.authnossa.model.CreateUserPhysical
import com.quamevan.authnossa.model.DataSubscribe
import com.quamevan.authnossa.model.ResponseGeneric
import com.quamevan.authnossa.model.ResponseGenericString
import com.quamevan.authnossa.model.TeamSelectedType
import com.quamevan.authnossa.remote.dto.UserInfoDTO
import kotlinx.coroutines.Deferred

interface SubscriptRepository {
    suspend fun createUserPhysicalAsync(createUserPhysical: CreateUserPhysical): Deferred<ResponseGenericString>
    suspend fun createUserJuridicAsync(createUserJuridic: CreateUserJuridic): Deferred<ResponseGenericString>
    /**
     * Social sign-up takes only a token and yields ResponseGeneric, unlike the two create calls
     * above, which yield ResponseGenericString.
     */
    suspend fun createUserSocialAsync(token: String): Deferred<ResponseGeneric>
    suspend fun getDataPaymentAsync(product: String): Deferred<DataSubscribe>
    suspend fun getUserInfoAsync(token: String): Deferred<UserInfoDTO>
    suspend fun sendSelectedTeamFavoriteAsync(token: String, teamSelectedType: TeamSelectedType, rivalNotice: Boolean): Deferred<ResponseGeneric>
}
