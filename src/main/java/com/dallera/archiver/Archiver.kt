/*
 * Declares what a store behind ZemMetricsAPI provides: getters and archive setters for flags,
 * identity and settings, plus access by position to a queue of saved query strings.
 */
package com.dallera.archiver

import com.dallera.ZemMetricsAPI

/**
 * What ZemMetricsAPI keeps between runs: settings, identity, the queue of queries to send,
 * once-only event names and the last value of each distinct property.
 */
interface Archiver {
    fun archiveAlias(alias: String?, identity: String?)
    fun getAppVersion(): String?
    fun archiveAppVersion(appVersion: String?)
    fun getBaseUrl(): String?
    fun archiveDistinctProperty(name: String, value: String)
    fun getDoSend(): Boolean
    fun archiveDoSend(doSend: Boolean)
    fun getDoTrack(): Boolean
    fun archiveDoTrack(doTrack: Boolean)
    fun archiveEvent(name: String?, properties: Map<String, String>?, condition: ZemMetricsAPI.RecordCondition?)
    /**
     * ZemMetricsAPI calls this on a first run and in clearIdentity, while identify goes through
     * archiveIdentity.
     */
    fun archiveFirstIdentity(identity: String?)
    fun archiveHasGenericIdentity(hasGenericIdentity: Boolean)
    fun archiveIdentity(identity: String?)
    fun getIdentity(): String?
    fun getInstallUuid(): String
    fun archiveInstallUuid(installUuid: String?)
    fun archiveProperties(properties: Map<String, String>?)
    /**
     * getQueryString and removeQueryString address the queue by index, and getQueueCount gives its
     * size.
     */
    fun getQueryString(index: Int): String?
    fun getQueueCount(): Int
    fun getVerificationExpDate(): Long
    fun archiveVerificationExpDate(expDate: Long)
    fun hasGenericIdentity(): Boolean
    fun clearSavedIdEvents()
    fun clearSavedProperties()
    fun clearSendQueue()
    fun removeQueryString(index: Int)
}
