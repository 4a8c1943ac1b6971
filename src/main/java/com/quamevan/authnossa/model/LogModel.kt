/*
 * Immutable log entry whose level, body, code and date are plain strings.
 */
package com.quamevan.authnossa.model

data class LogModel(
    val level: String,
    val body: String,
    val code: String,
    val date: String
)
