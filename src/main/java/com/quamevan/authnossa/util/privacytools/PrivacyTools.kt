/*
 * Holds compile-time constants for the Privacy Tools integration: a reference date split into day,
 * month and year, the public API base address, and string keys for the authorization token, the
 * marketing, analysis, terms and policy hashes, and the terms and policy URLs.
 */
package com.quamevan.authnossa.util.privacytools

/***
 * Constants referring to the Privacy Tools lib
 */
object PrivacyTools {

    //PRIVACY REFERENCE DATE
    const val REFERENCE_DATE_DAY = 18
    const val REFERENCE_DATE_MONTH = 8
    const val REFERENCE_DATE_YEAR = 2020

    //INTEGRATION DATA
    const val BASE_URL = "https://dpo.privacytools.com.br/public_api/"
    /**
     * This is only the header name; the token is identified separately by
     * PUBLIC_AUTHORIZATION_KEY.
     */
    const val PUBLIC_AUTHORIZATION_HEADER_KEY = "publicAuthorization"
    const val PUBLIC_AUTHORIZATION_KEY = "token_privacytools"
    const val MARKETING_HASH_KEY = "hash_privacytools_marketing"
    const val ANALYSIS_HASH_KEY = "hash_privacytools_analysis"
    const val TERMS_HASH_KEY = "hash_privacytools_terms"
    const val POLICIES_HASH_KEY = "hash_privacytools_policy"
    /**
     * These hold keys for document addresses, not the addresses themselves; BASE_URL is the only
     * literal address here.
     */
    const val TERMS_URL_KEY = "url_terms_use"
    const val POLICIES_URL_KEY = "url_privacy_policy"
}
