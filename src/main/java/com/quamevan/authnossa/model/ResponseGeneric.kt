/*
 * Wraps a single Boolean result in an immutable value field.
 */
package com.quamevan.authnossa.model

data class ResponseGeneric(
    val value: Boolean
)
