/*
 * Singleton front for ArchiverImpl. sharedAPI seeds the stored install UUID, first identity and
 * base URL. After that, record and identify pass work to the archiver only while its track flag is
 * on, and clearIdentity acts whatever that flag is.
 */
package com.dallera

import android.content.Context
import com.dallera.archiver.ArchiverImpl
import java.util.UUID

/**
 * Records events, identities and aliases into ArchiverImpl's saved queue while tracking is on.
 */
class ZemMetricsAPI private constructor(private val archiver: ArchiverImpl) {

    enum class RecordCondition { RECORD_ONCE_PER_INSTALL, RECORD_ONCE_PER_IDENTITY }

    @JvmOverloads
    fun record(event: String?, properties: Map<String, String>?, condition: RecordCondition? = null) {
        if (archiver.getDoTrack()) archiver.archiveEvent(event, properties, condition)
    }

    fun identify(identity: String?) {
        if (archiver.getDoTrack()) archiver.archiveIdentity(identity)
    }

    /** Goes back to a new generic identity, forgetting what belonged to the previous one. */
    fun clearIdentity() {
        archiver.archiveFirstIdentity(UUID.randomUUID().toString())
        archiver.clearSavedIdEvents()
        archiver.clearSavedProperties()
    }

    companion object {
        private var sharedInstance: ZemMetricsAPI? = null

        @Synchronized
        fun sharedAPI(context: Context, url: String): ZemMetricsAPI {
            val archiver = ArchiverImpl.sharedArchiver(context.applicationContext)!!
            // On a first run one UUID serves as both install id and first identity, so the two
            // start equal.
            val installUuid = archiver.getInstallUuid().ifEmpty { UUID.randomUUID().toString() }
            if (archiver.getIdentity().isNullOrEmpty()) archiver.archiveFirstIdentity(installUuid)
            if (archiver.getInstallUuid().isEmpty()) archiver.archiveInstallUuid(installUuid)
            if (archiver.getBaseUrl() != url) archiver.archiveBaseUrl(url)
            // The first call's archiver is kept. Later calls still update stored settings, such as
            // a new url, but return the same instance.
            return sharedInstance ?: ZemMetricsAPI(archiver).also { sharedInstance = it }
        }
    }
}
