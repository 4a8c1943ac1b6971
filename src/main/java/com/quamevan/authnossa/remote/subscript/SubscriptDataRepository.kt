/*
 * Forwards subscription-related requests to a remote service client that is created once per
 * repository, and runs each request on the IO dispatcher. Every method places the service call and
 * its await inside an async block within withContext, and returns the resulting Deferred. Because
 * withContext waits for its child coroutines, that Deferred has already completed when the
 * function returns. A failing remote call makes the suspending function itself throw.
 */
package com.quamevan.authnossa.remote.subscript

import com.quamevan.authnossa.model.CreateUserJuridic
import com.quamevan.authnossa.model.CreateUserPhysical
import com.quamevan.authnossa.model.TeamSelectedType
import com.quamevan.authnossa.remote.RetrofitInitializer
import com.quamevan.authnossa.remote.dto.FavoriteTeamDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

class SubscriptDataRepository
@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
constructor() :
                SubscriptRepository {

    // This is built during construction, so any exception from creating the client surfaces when
    // the repository is created.
    private val api = RetrofitInitializer().subscriptService()

    override suspend fun getUserInfoAsync(token: String) = withContext(Dispatchers.IO) {
        async {
            api.getUserInfoAsync(token).await()
        }
    }

    override suspend fun sendSelectedTeamFavoriteAsync(
        token: String, teamSelectedType: TeamSelectedType,
        rivalNotice: Boolean
    ) =
        withContext(Dispatchers.IO) {
            async {
                // The DTO takes rivalNotice first, then the selected team.
                api.sendSelectedTeamFavoriteAsync(
                    token,
                    FavoriteTeamDTO(rivalNotice, teamSelectedType)
                ).await()
            }
        }

    override suspend fun createUserSocialAsync(token: String) = withContext(Dispatchers.IO) {
        async {
            api.createUserSocialAsync(token).await()
        }
    }

    override suspend fun getDataPaymentAsync(product: String) = withContext(Dispatchers.IO) {
        async { api.getDataPaymentAsync(product).await() }
    }

    override suspend fun createUserPhysicalAsync(createUserPhysical: CreateUserPhysical) =
            withContext(Dispatchers.IO) {
                async { api.createUserPhysicalAsync(createUserPhysical).await()}
            }
    override suspend fun createUserJuridicAsync(createUserJuridic: CreateUserJuridic) =
            withContext(Dispatchers.IO) {
                async { api.createUserJuridicAsync(createUserJuridic).await() }
            }
}
