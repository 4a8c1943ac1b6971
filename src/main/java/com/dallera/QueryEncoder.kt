package com.dallera

import java.net.URLEncoder

/**
 * Builds the query strings that are queued for the tracking server: URL-encoded key=value pairs,
 * always led by the API key and the client type.
 */
class QueryEncoder(private val key: String, private val clientType: String) {

    fun createAliasQuery(alias: String, identity: String?): String =
        encode(linkedMapOf("_k" to key, "_c" to clientType, "_n" to alias, "_p" to identity))

    fun createEventQuery(name: String, properties: Map<String, String>?, identity: String?, timestampSeconds: Long): String =
        encode(linkedMapOf("_k" to key, "_c" to clientType, "_n" to name, "_p" to identity, "_t" to timestampSeconds.toString()), properties)

    fun createPropertiesQuery(properties: Map<String, String>, identity: String?, timestampSeconds: Long): String =
        encode(linkedMapOf("_k" to key, "_c" to clientType, "_p" to identity, "_t" to timestampSeconds.toString()), properties)

    private fun encode(fields: Map<String, String?>, properties: Map<String, String>? = null): String =
        (fields + (properties ?: emptyMap())).entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value ?: "", "UTF-8")
        }
}
