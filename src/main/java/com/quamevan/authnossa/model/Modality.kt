/*
 * Moshi reads and writes each constant by its @Json name, and modality holds the mapped string.
 */
package com.quamevan.authnossa.model

import com.squareup.moshi.Json

enum class Modality(var modality: String) {

    /**
     * Codes may share a modality: three of them give digital-light.
     */
    @Json(name = "DIG BASICA") DIG_BASICA("digital-light"),
    @Json(name = "DIG COMPLE") DIG_COMPLE("digital-total"),
    @Json(name = "DIG GRENAB") DIG_GRENAB("digital-light"),
    @Json(name = "DIG GRENAL") DIG_GRENAL("digital-light"),
    @Json(name = "DIG ENTRAD") DIG_ENTRAD("gzh-entrada"),
    @Json(name = "DIG UPSELL") DIG_UPSELL("gzh-plus")
}
