/*
 * Collects event properties into a map for ConfigTracking.track and lowercases each value as it is
 * added. A repeated key keeps the last value, and build returns the builder's own map.
 */
package com.quamevan.authnossa.tracking

import java.util.HashMap

class PropertiesBuilder private constructor() {

    private val mProperties: HashMap<String, String> = HashMap()

    fun add(property: String, value: String): PropertiesBuilder {
        mProperties[property] = value.toLowerCase()
        return this
    }

    fun build(): HashMap<String, String> = mProperties


    companion object{
        fun create() = PropertiesBuilder()
    }

}
