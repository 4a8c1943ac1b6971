/*
 * Keeps an analytics client's state on the device: a queue of encoded query strings waiting to be
 * sent, a settings map, the current identity, the names of events limited to once per install or
 * once per identity, and the last value of each distinct property. A single instance is created
 * through the companion's sharedArchiver(context). Its init block reads every store from
 * app-private files, and the identity from SharedPreferences, writing defaults back when a file is
 * missing or unreadable. Each archive method checks its input, updates the in-memory copy under a
 * lock on the instance and then rewrites the whole matching file with Java serialization.
 * Recording methods turn events, properties and aliases into query strings through QueryEncoder
 * and append them to the queue, which callers drain with getQueryString and removeQueryString.
 */
package com.dallera.archiver

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Log
import com.dallera.QueryEncoder
import com.dallera.ZemMetricsAPI
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ArchiverImpl private constructor(context: Context) : Archiver {
    /**
     * One encoder with fixed arguments builds the alias, event and property queries.
     */
    private val queryEncoder = QueryEncoder("mobile_app", "ZemMetrics-Android/3.0.0")
    /**
     * Assigned in the init block from the constructor parameter of the same name; reading it
     * before then throws.
     */
    private lateinit var context: Context
    private var identity: String? = null
    /**
     * Names of events recorded with RECORD_ONCE_PER_IDENTITY; emptied when archiveIdentity
     * replaces a non-generic identity.
     */
    private var savedIdEvents: MutableList<String>? = null
    /**
     * Names of events recorded with RECORD_ONCE_PER_INSTALL; nothing in this class clears it.
     */
    private var savedInstallEvents: MutableList<String>? = null
    /**
     * Last value archived for each distinct property, used by archiveDistinctProperty to skip
     * repeats.
     */
    private var savedProperties: HashMap<String, String>? = null
    /**
     * Pending queries in the order they were added, so index 0 is the oldest.
     */
    private var sendQueue: MutableList<String?>? = null
    /**
     * Keys used: appVersionKey, baseUrl, doSend, doTrack, hasGenericIdentity, installUuid and
     * verification_exp_date. This map and the four collections above are nullable, but each load
     * method assigns a fresh one when reading fails, and the !! accesses depend on that.
     */
    private var settings: HashMap<String, Any?>? = null

    /**
     * Rejects a null or empty value on either side. Otherwise it queues an alias query linking the
     * two values and leaves the stored identity unchanged.
     */
    override fun archiveAlias(alias: String?, identity: String?) {
        if (alias.isNullOrEmpty() || identity.isNullOrEmpty()) {
            Log.w("ZemMetricsAPI", "Attempted to use null or empty identities in alias ($alias and $identity). Ignoring.")
            return
        }

        val query = queryEncoder.createAliasQuery(alias, identity)
        synchronized(this) {
            sendQueue!!.add(query)
            saveSendQueue()
        }
    }

    /**
     * Returns null both when the key is absent and when null was archived.
     */
    override fun getAppVersion(): String? = if (settings!!.containsKey("appVersionKey")) settings!!["appVersionKey"] as String? else null

    override fun archiveAppVersion(appVersion: String?) {
        synchronized(this) {
            settings!!["appVersionKey"] = appVersion
            saveSettings()
        }
    }

    /**
     * The fallback URL applies only when the key is missing from a loaded map; loadSettings puts
     * the same URL into new settings.
     */
    override fun getBaseUrl(): String? = if (settings!!.containsKey("baseUrl")) settings!!["baseUrl"] as String? else "https://trc.analytics.example"

    /**
     * Null or empty URLs are refused, so the previous value stays in place.
     */
    fun archiveBaseUrl(baseUrl: String?) {
        if (baseUrl.isNullOrEmpty()) {
            Log.w("ZemMetricsAPI", "baseUrl not valid to save")
            return
        }

        synchronized(this) {
            settings!!["baseUrl"] = baseUrl
            saveSettings()
        }
    }

    /**
     * Queues a property only when its value changes. Example: if "plan" is stored as "free",
     * archiving "free" returns with nothing queued, while "pro" replaces the stored value,
     * rewrites the properties file and then queues a one-entry properties query.
     */
    override fun archiveDistinctProperty(name: String, value: String) {
        synchronized(this) {
            val property = savedProperties!![name]
            if (property == null || property != value) {
                savedProperties!![name] = value
            } else {
                // Returning inside synchronized leaves the whole method, so no query is queued.
                return
            }
            saveProperties()
        }
        // Runs after the lock is released; archiveProperties takes its own lock.
        archiveProperties(HashMap<String, String>().apply {
            this[name] = value
        })
    }

    /**
     * Defaults to false when absent; the cast expects a Boolean under this key.
     */
    override fun getDoSend(): Boolean = if (settings!!.containsKey("doSend")) settings!!["doSend"] as Boolean else false

    override fun archiveDoSend(doSend: Boolean) {
        synchronized(this) {
            settings!!["doSend"] = doSend
            saveSettings()
        }
    }

    /**
     * Defaults to true, the same value loadSettings writes for new settings.
     */
    override fun getDoTrack(): Boolean = if (settings!!.containsKey("doTrack")) settings!!["doTrack"] as Boolean else true

    override fun archiveDoTrack(doTrack: Boolean) {
        synchronized(this) {
            settings!!["doTrack"] = doTrack
            saveSettings()
        }
    }

    /**
     * Null or empty names are dropped. With a once-per-install or once-per-identity condition, a
     * name already in its list returns before any query is built, and a new name is added and
     * saved first. Any other condition, including null, queues every call.
     */
    override fun archiveEvent(name: String?, properties: Map<String, String>?, condition: ZemMetricsAPI.RecordCondition?) {
        if (name.isNullOrEmpty()) {
            Log.w("ZemMetricsAPI", "Attempted to record an event with null or empty event name. Ignoring")
            return
        }

        when (condition) {
            ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_INSTALL -> {
                synchronized(this) {
                    if (savedInstallEvents != null && savedInstallEvents!!.contains(name)) return
                    savedInstallEvents!!.add(name)
                    saveInstallEvents()
                }
            }
            ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_IDENTITY -> {
                synchronized(this) {
                    if (savedIdEvents != null && savedIdEvents!!.contains(name)) return
                    savedIdEvents!!.add(name)
                    saveIdEvents()
                }
            }
            else -> {}
        }

        synchronized(this) {
            val query = queryEncoder
                    .createEventQuery(name, properties, getIdentity(), System.currentTimeMillis() / 1000)
            sendQueue!!.add(query)
            saveSendQueue()
        }
    }

    /**
     * Sets the identity, marks it as generic so the next archiveIdentity queues an alias instead
     * of clearing per-identity state, and saves it with commit(), which writes to
     * SharedPreferences before returning.
     */
    override fun archiveFirstIdentity(identity: String?) {
        if (identity.isNullOrEmpty()) return

        synchronized(this) {
            setIdentity(identity)
            archiveHasGenericIdentity(true)
            context.getSharedPreferences("ZemMetricsIdentity", MODE_PRIVATE).edit().apply {
                putString("identity", getIdentity())
                commit()
            }
        }
    }

    override fun archiveHasGenericIdentity(hasGenericIdentity: Boolean) {
        synchronized(this) {
            settings!!["hasGenericIdentity"] = hasGenericIdentity
            saveSettings()
        }
    }

    /**
     * Ignores null, empty or unchanged identities.
     */
    override fun archiveIdentity(identity: String?) {
        if (identity.isNullOrEmpty() || identity == getIdentity()) {
            Log.w("ZemMetricsAPI", "Attempted to use null, empty or existing identity. Ignoring")
            return
        }
        // Built before setIdentity, so it pairs the new identity with the previous one; it is
        // queued only in the generic branch.
        val query = queryEncoder.createAliasQuery(identity, getIdentity())
        synchronized(this) {
            setIdentity(identity)
            context.getSharedPreferences("ZemMetricsIdentity", MODE_PRIVATE).edit().apply {
                putString("identity", getIdentity())
                // apply() writes in the background, unlike commit() in archiveFirstIdentity.
                apply()
            }

            // A generic identity is replaced by clearing the flag and queueing the alias, which
            // keeps saved events and properties. Otherwise once-per-identity events and distinct
            // property values are reset, so they are recorded again for the new identity.
            if (hasGenericIdentity()) {
                archiveHasGenericIdentity(false)
                sendQueue!!.add(query)
                saveSendQueue()
            } else {
                clearSavedIdEvents()
                clearSavedProperties()
            }
        }
    }

    override fun getIdentity(): String? = identity

    /**
     * Returns an empty string rather than null when no install UUID is stored.
     */
    override fun getInstallUuid(): String = settings!!["installUuid"] as String? ?: ""

    /**
     * Write-once: a non-empty value is saved only while none is stored, and later calls are logged
     * and ignored.
     */
    override fun archiveInstallUuid(installUuid: String?) {
        if (installUuid.isNullOrEmpty() || settings!!["installUuid"] != null) {
            Log.w("ZemMetricsAPI", "installUuid not valid to save")
            return
        }

        synchronized(this) {
            settings!!["installUuid"] = installUuid
            saveSettings()
        }
    }

    /**
     * Null or empty maps are ignored. Otherwise all entries go into one timestamped query for the
     * current identity.
     */
    override fun archiveProperties(properties: Map<String, String>?) {
        if (properties == null || properties.isEmpty()) {
            Log.w("ZemMetricsAPI", "Attempted to set properties with no properties in it. Ignoring")
            return
        }

        synchronized(this) {
            val query = queryEncoder.createPropertiesQuery(properties,
                    getIdentity(), System.currentTimeMillis() / 1000)
            sendQueue!!.add(query)
            saveSendQueue()
        }
    }

    /**
     * Returns null on an empty queue. Otherwise index must lie in 0 until getQueueCount(), or the
     * list access throws.
     */
    override fun getQueryString(index: Int): String? {
        synchronized(this) { return if (sendQueue!!.isEmpty()) null else sendQueue!![index] }
    }

    override fun getQueueCount(): Int {
        synchronized(this) { return sendQueue?.size ?: 0 }
    }

    /**
     * Stored as a Long; 0 when absent, the same value loadSettings writes as its default.
     */
    override fun getVerificationExpDate(): Long {
        return if (settings!!.containsKey("verification_exp_date")) {
            settings!!["verification_exp_date"] as Long
        } else {
            0L
        }
    }

    override fun archiveVerificationExpDate(expDate: Long) {
        synchronized(this) {
            settings!!["verification_exp_date"] = expDate
            saveSettings()
        }
    }

    override fun hasGenericIdentity(): Boolean {
        return if (settings!!.containsKey("hasGenericIdentity")) {
            settings!!["hasGenericIdentity"] as Boolean
        } else {
            false
        }
    }

    /**
     * Replacing the list lets once-per-identity events be recorded again; the empty list is
     * written to disk at once.
     */
    override fun clearSavedIdEvents() {
        synchronized(this) {
            savedIdEvents = mutableListOf()
            saveIdEvents()
        }
    }

    override fun clearSavedProperties() {
        synchronized(this) {
            savedProperties = HashMap()
            saveProperties()
        }
    }

    override fun clearSendQueue() {
        synchronized(this) {
            sendQueue = mutableListOf()
            saveSendQueue()
        }
    }

    /**
     * Does nothing on an empty queue. Otherwise the same index rule as getQueryString applies, and
     * the shortened queue is rewritten.
     */
    override fun removeQueryString(index: Int) {
        synchronized(this) {
            sendQueue!!.let { queue ->
                if (queue.size > 0) {
                    queue.removeAt(index)
                    saveSendQueue()
                }
            }
        }
    }

    /**
     * Every load method follows the same pattern: read the file, log any failure (such as the
     * missing file on first run or a failed cast), then create and save an empty store if nothing
     * was read.
     */
    private fun loadIdEvents() {
        try {
            context.openFileInput("ZemMetricsSavedEvents").use {
                val objectInput = ObjectInputStream(it)
                @Suppress("UNCHECKED_CAST")
                savedIdEvents = objectInput.readObject() as MutableList<String>
                objectInput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to unarchive saved identity events", exception)
        }
        // Saving the new store here means the file exists after the first run.
        if (savedIdEvents == null) {
            savedIdEvents = mutableListOf()
            saveIdEvents()
        }
    }

    private fun loadInstallEvents() {
        try {
            context.openFileInput("ZemMetricsSavedInstallEvents").use {
                val objectInput = ObjectInputStream(it)
                @Suppress("UNCHECKED_CAST")
                savedInstallEvents = objectInput.readObject() as MutableList<String>?
                objectInput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to unarchive saved install events", exception)
        }
        if (savedInstallEvents == null) {
            savedInstallEvents = mutableListOf()
            saveInstallEvents()
        }
    }

    private fun loadProperties() {
        try {
            context.openFileInput("ZemMetricsSavedProperties").use {
                val objectInput = ObjectInputStream(it)
                @Suppress("UNCHECKED_CAST")
                savedProperties = objectInput.readObject() as HashMap<String, String>
                objectInput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to unarchive saved properties", exception)
        }
        if (savedProperties == null) {
            savedProperties = HashMap()
            saveProperties()
        }
    }

    private fun loadSendQueue() {
        try {
            context.openFileInput("ZemMetricsActions").use {
                val objectInput = ObjectInputStream(it)
                @Suppress("UNCHECKED_CAST")
                sendQueue = objectInput.readObject() as MutableList<String?>
                objectInput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to unarchive data", exception)
        }

        if (sendQueue == null) {
            sendQueue = mutableListOf()
            saveSendQueue()
        }
    }

    /**
     * New settings start with tracking on, sending off, the default base URL, an expiry of 0 and
     * no generic identity. appVersionKey and installUuid stay absent until archived.
     */
    private fun loadSettings() {
        try {
            context.openFileInput("ZemMetricsSettings").use {
                val objectInput = ObjectInputStream(it)
                @Suppress("UNCHECKED_CAST")
                settings = objectInput.readObject() as HashMap<String, Any?>?
                objectInput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to unarchive saved settings", exception)
        }

        if (settings == null) {
            settings = hashMapOf(
                    "doTrack" to true,
                    "doSend" to false,
                    "baseUrl" to "https://trc.analytics.example",
                    "verification_exp_date" to 0L,
                    "hasGenericIdentity" to false
            )

            saveSettings()
        }
    }

    /**
     * Each save replaces the file with the full collection. Failures are only logged, so memory
     * can be ahead of disk until the next successful save.
     */
    private fun saveIdEvents() {
        try {
            context.openFileOutput("ZemMetricsSavedEvents", MODE_PRIVATE).use {
                val objectOutput = ObjectOutputStream(it)
                objectOutput.writeObject(savedIdEvents)
                objectOutput.flush()
                objectOutput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to archive saved identity events", exception)
        }
    }

    private fun saveInstallEvents() {
        try {
            context.openFileOutput("ZemMetricsSavedInstallEvents", MODE_PRIVATE).use {
                val objectOutput = ObjectOutputStream(it)
                objectOutput.writeObject(savedInstallEvents)
                objectOutput.flush()
                objectOutput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to archive saved install events", exception)
        }
    }

    private fun saveProperties() {
        try {
            context.openFileOutput("ZemMetricsSavedProperties", MODE_PRIVATE).use {
                val objectOutput = ObjectOutputStream(it)
                objectOutput.writeObject(savedProperties)
                objectOutput.flush()
                objectOutput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to archive saved properties", exception)
        }
    }

    /**
     * Runs after every add or remove, so the whole queue is serialized again each time.
     */
    private fun saveSendQueue() {
        try {
            context.openFileOutput("ZemMetricsActions", MODE_PRIVATE).use {
                val objectOutput = ObjectOutputStream(it)
                objectOutput.writeObject(sendQueue)
                objectOutput.flush()
                objectOutput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to archive data", exception)
        }
    }

    private fun saveSettings() {
        try {
            context.openFileOutput("ZemMetricsSettings", MODE_PRIVATE).use {
                val objectOutput = ObjectOutputStream(it)
                objectOutput.writeObject(settings)
                objectOutput.flush()
                objectOutput.close()
            }
        } catch (exception: Exception) {
            Log.w("ZemMetricsAPI", "Unable to archive settings", exception)
        }
    }

    /**
     * Changes only the in-memory identity; callers write it to SharedPreferences themselves.
     */
    fun setIdentity(identity: String?) {
        this.identity = identity
    }

    /**
     * Reads the same preferences file and key that archiveFirstIdentity and archiveIdentity write.
     */
    private fun loadIdentity() {
        context.getSharedPreferences("ZemMetricsIdentity", MODE_PRIVATE).apply {
            setIdentity(getString("identity", ""))
        }
    }

    companion object {
        /**
         * Set once by the context overload; nothing here clears it.
         */
        private var sharedInstance: ArchiverImpl? = null

        @Synchronized
        fun sharedArchiver(): ArchiverImpl? {
            if (sharedInstance == null) Log.w("ZemMetricsAPI", "ZemMetricsAPI: WARNING - Returning null object in sharedAPI as sharedArchiver(<API_KEY>, <Context>): has not been called.")
            return sharedInstance
        }

        @Synchronized
        fun sharedArchiver(applicationContext: Context): ArchiverImpl? {
            if (sharedInstance == null) sharedInstance = ArchiverImpl(applicationContext)
            return sharedInstance
        }
    }

    /**
     * Placed after every property declaration because Kotlin runs initializers in textual order.
     * Moved higher, the null initializers would overwrite the stores loaded here.
     */
    init {
        synchronized(this) {
            // Must come before the loads, since each one opens files through context.
            this.context = context
            loadSettings()
            loadIdentity()
            loadSendQueue()
            loadInstallEvents()
            loadIdEvents()
            loadProperties()
        }
    }
}
