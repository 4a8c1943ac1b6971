/*
 * Pairs a hashTemplate string with a consent flag, both immutable.
 */
package com.quamevan.authnossa.model

data class PrivacyOptInResult(val hashTemplate: String, val consent: Boolean)
