package com.quamevan.authnossa.util.privacytools

import com.quamevan.authnossa.NossaApplication

/**
 * Tipos de consentimento; o hash de cada um vem do remote config
 */
enum class PrivacyOptTypeEnum(private val hashKey: String) {
    TERMS(PrivacyTools.TERMS_HASH_KEY),
    POLICIES(PrivacyTools.POLICIES_HASH_KEY),
    ANALYSIS(PrivacyTools.ANALYSIS_HASH_KEY),
    MARKETING(PrivacyTools.MARKETING_HASH_KEY);

    val privacyHash: String
        get() = NossaApplication.remoteConfig?.getString(hashKey).orEmpty()
}
