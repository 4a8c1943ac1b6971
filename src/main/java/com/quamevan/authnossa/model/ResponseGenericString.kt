/*
 * Wraps a single String result in an immutable value field.
 */
package com.quamevan.authnossa.model

data class ResponseGenericString(
    val value: String
)
