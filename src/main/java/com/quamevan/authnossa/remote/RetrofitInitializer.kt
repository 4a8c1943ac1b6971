/*
 * Builds two Retrofit instances that share the base URL, the Moshi converter and the coroutine
 * call adapter, and exposes one service interface from each. Their clients differ in one way: the
 * privacy-tools client also adds a publicAuthorization header taken from remote config. Below
 * Android M, each client is built on TLSSocketFactory and its trust manager. Because that path
 * runs while the properties initialize, the constructor can throw the declared security
 * exceptions. Each new instance builds new clients.
 */
package com.quamevan.authnossa.remote

import android.os.Build

import com.quamevan.authnossa.NossaApplication
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class RetrofitInitializer @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class
) constructor() {

    /**
     * This must stay declared above retrofit. Property initializers run in source order, so moving
     * it below would leave it null when retrofit calls client.build().
     */
    private val client: OkHttpClient.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) createOkHttpClient() else createOkHttpClientTLS()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(NossaApplication.baseUrl)
        .addConverterFactory(MoshiConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .client(client.build())
        .build()

    private val retrofitPrivacyTools: Retrofit = Retrofit.Builder()
        .baseUrl(NossaApplication.baseUrl)
        .addConverterFactory(MoshiConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .client(clientForPrivacyTools().build())
        .build()

    /**
     * Picks the same API-level branch as client, but passes true so that the interceptor also adds
     * the publicAuthorization header.
     */
    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
    private fun clientForPrivacyTools(): OkHttpClient.Builder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) createOkHttpClient(isRequestedForPrivacyTools = true)
        else createOkHttpClientTLS(isRequestedForPrivacyTools = true)
    }

    private fun createOkHttpClient(isRequestedForPrivacyTools: Boolean = false): OkHttpClient.Builder {
        val client: OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .addInterceptor {
                // header() replaces any existing User-Agent. Calling method() with the original
                // method and body keeps the request unchanged apart from its headers.
                var requestBuilder = it.request().newBuilder().header("User-Agent", NossaApplication.product.name)
                    .method(it.request().method(), it.request().body())
                if (isRequestedForPrivacyTools) {
                    requestBuilder = requestBuilder.header(
                        "publicAuthorization",
                        NossaApplication.remoteConfig?.getString("token_privacytools") ?: ""
                    )
                }
                // The request goes out from the interceptor chain, so every call made through this
                // client carries these headers.
                it.proceed(requestBuilder.build())
            }
        return client
    }

    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
    private fun createOkHttpClientTLS(isRequestedForPrivacyTools: Boolean = false): OkHttpClient.Builder {
        val tlsSocketFactory = TLSSocketFactory()
        // Unlike createOkHttpClient, this builder sets no connect timeout, so OkHttp's default
        // applies.
        val client = OkHttpClient.Builder()
            .sslSocketFactory(tlsSocketFactory, tlsSocketFactory.trustManager)
            .addInterceptor {
                var requestBuilder = it.request().newBuilder().header("User-Agent", NossaApplication.product.name)
                    .method(it.request().method(), it.request().body())
                if (isRequestedForPrivacyTools) {
                    requestBuilder = requestBuilder.header(
                        "publicAuthorization",
                        NossaApplication.remoteConfig?.getString("token_privacytools") ?: ""
                    )
                }
                it.proceed(requestBuilder.build())
            }
        return client
    }

    /**
     * Uses the client without the publicAuthorization header.
     */
    fun subscriptService(): NossaAPI {
        return retrofit.create(NossaAPI::class.java)
    }

    /**
     * Uses retrofitPrivacyTools, so every request from this service carries the
     * publicAuthorization header.
     */
    fun termsAndPoliciesService(): TermsAndPoliciesAPI {
        return retrofitPrivacyTools.create(TermsAndPoliciesAPI::class.java)
    }
}
