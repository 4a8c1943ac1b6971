/*
 * Keeps the user's privacy consent choices (terms, policies, analysis, marketing) as a JSON list
 * in shared preferences, keyed by hash, and syncs that list with a remote repository. Local
 * changes go through updateLocalConsentOpt, which merges entries by hash, and then through
 * updateTermsOptInPrivacy, which gets a token and user id and pushes the whole local list from an
 * IO coroutine. checkUserPrivacyConsents fetches the network list only when the stored day-of-year
 * differs from today's. It reports whether analysis or marketing consent changed, merges the
 * fetched entries, and pushes back if local holds hashes the network lacks.
 */
package com.quamevan.authnossa.util.privacytools

import android.util.Log
import androidx.core.content.edit
import com.quamevan.authnossa.InteractionNossa
import com.quamevan.authnossa.NossaApplication.Companion.commonPreferences
import com.quamevan.authnossa.NossaApplication.Companion.dataUser
import com.quamevan.authnossa.NossaApplication.Companion.firebaseAuth
import com.quamevan.authnossa.model.PrivacyOptInResult
import com.quamevan.authnossa.remote.terms.TermsAndPoliciesDataRepository
import com.quamevan.authnossa.tracking.ConfigTracking
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PrivacyToolsHelper {

    private fun hasTermsConsent() = checkConsentStateByHash(PrivacyOptTypeEnum.TERMS.privacyHash) == PrivacyOptStateEnum.ACCEPTED

    private fun hasPoliciesConsent() = checkConsentStateByHash(PrivacyOptTypeEnum.POLICIES.privacyHash) == PrivacyOptStateEnum.ACCEPTED

    /**
     * Only a logged-in user sees the screen, and only when terms or policies lacks an ACCEPTED
     * entry; a missing entry (NOT_SELECTED) counts as not accepted.
     */
    fun shouldDisplayTermsAndPoliciesScreen() = (!hasTermsConsent() || !hasPoliciesConsent()) && InteractionNossa.userLogged()

    /**
     * Reads preferences again on every call, so a write made through setPrivacyOptListUser shows
     * up on the next read.
     */
    internal fun getPrivacyOptListUser(): List<PrivacyOptInResult> {
        val consentOptListJson = commonPreferences.getString("privacy_opt_list_user", "")

        return try {
            // Malformed or empty JSON falls back to an empty list.
            val type: Type = object : TypeToken<List<PrivacyOptInResult?>?>() {}.getType()
            Gson().fromJson(consentOptListJson, type) ?: listOf()
        } catch (e: Exception) {
            listOf()
        }
    }

    /**
     * Replaces the whole stored list; to change single entries without losing the others, go
     * through updateLocalConsentOpt.
     */
    fun setPrivacyOptListUser(list: List<PrivacyOptInResult>) {
        val consentOptListJson = Gson().toJson(list)
        commonPreferences.edit {
            putString("privacy_opt_list_user", consentOptListJson)
        }
    }

    /**
     * Returns an empty string when no hash has been stored.
     */
    fun getAnonymousHash(): String {
        return commonPreferences.getString("anonymous_hash", "").orEmpty()
    }

    fun setAnonymousHash(hash: String) {
        commonPreferences.edit {
            putString("anonymous_hash", hash)
        }
    }

    /**
     * Maps a hash's stored consent to a state: true gives ACCEPTED, false gives NOT_ACCEPTED, and
     * no entry gives NOT_SELECTED.
     */
    fun checkConsentStateByHash(hash: String) = checkConsentState(filterConsentValue(hash = hash))

    fun checkConsentState(consentValue: Boolean?) =
        when (consentValue) {
            true -> PrivacyOptStateEnum.ACCEPTED
            false -> PrivacyOptStateEnum.NOT_ACCEPTED
            else -> PrivacyOptStateEnum.NOT_SELECTED
        }

    /**
     * Returns the consent of the first entry whose hashTemplate matches, or null if none does; by
     * default it searches the stored list.
     */
    internal fun filterConsentValue(privacyOptInList: List<PrivacyOptInResult> = getPrivacyOptListUser(), hash: String): Boolean? {
        return privacyOptInList.firstOrNull { it.hashTemplate == hash }?.consent
    }

    /**
     * The value is saved locally first so that the sync that follows reads it from the stored
     * list.
     */
    fun updateAnalysisShareStatus(isSharing: Boolean) {
        val consentOpt = PrivacyOptInResult(PrivacyOptTypeEnum.ANALYSIS.privacyHash, isSharing)
        updateLocalConsentOpt(listOf(consentOpt))
        updateTermsOptInPrivacy()
    }

    fun updateMarketingShareStatus(isSharing: Boolean) {
        val consentOpt = PrivacyOptInResult(PrivacyOptTypeEnum.MARKETING.privacyHash, isSharing)
        updateLocalConsentOpt(listOf(consentOpt))
        updateTermsOptInPrivacy()
    }

    fun updateMarketingAndAnalysisShareStatus(isSharing: Boolean) {
        val consentOpts = listOf(
            PrivacyOptInResult(PrivacyOptTypeEnum.MARKETING.privacyHash, isSharing),
            PrivacyOptInResult(PrivacyOptTypeEnum.ANALYSIS.privacyHash, isSharing)
        )
        updateLocalConsentOpt(consentOpts)
        updateTermsOptInPrivacy()
    }

    /**
     * Upsert by hash, keeping existing order and appending new hashes: stored [A=true, B=false]
     * with input [B=true, C=false] gives [A=true, B=true, C=false].
     */
    fun updateLocalConsentOpt(consentOptList: List<PrivacyOptInResult>) {
        val localConsentOptList = getPrivacyOptListUser().toMutableList()
        for (consentOpt in consentOptList) {
            localConsentOptList.indexOfFirst { it.hashTemplate == consentOpt.hashTemplate }.takeIf { it != -1 }?.let { index ->
                localConsentOptList[index] = consentOpt
            } ?: localConsentOptList.add(consentOpt)
        }
        setPrivacyOptListUser(localConsentOptList)
    }

    /**
     * isUpdate runs on the IO dispatcher. It is not called when today's fetch has already
     * happened, when there is no token or uid, or when the request throws.
     */
    fun checkUserPrivacyConsents(isUpdate: (Boolean) -> Unit) {
        if (verifyGetPrivacy()) {
            launchIfHasTokenAndUser { token, remoteId ->
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val repository = TermsAndPoliciesDataRepository()
                        val networkConsentOptList = repository.checkTermsOptInAsync(token, remoteId).await()
                        // Must run before the merge below: afterwards, every hash present in the
                        // network list would compare equal to the local value.
                        isUpdate.invoke(isToShowUpdate(networkConsentOptList))
                        updateLocalConsentOpt(networkConsentOptList)

                        hasConsentToSave(networkConsentOptList)
                    } catch (e: Exception) {
                        Log.e("privacy", e.localizedMessage.orEmpty())
                    }
                }
            }
        }
    }

    /**
     * Example: local [ANALYSIS, MARKETING] against network [ANALYSIS] leaves MARKETING unmatched,
     * so the whole local list is pushed.
     */
    internal fun hasConsentToSave(networkConsentOptList: List<PrivacyOptInResult>) {
        val consentOptListToSave = getPrivacyOptListUser().filter { filterConsentValue(networkConsentOptList, it.hashTemplate) == null }
        if (consentOptListToSave.isNotEmpty()) {
            updateTermsOptInPrivacy()
        }
    }

    private fun verifyGetPrivacy(): Boolean {
        // The default of -1 never equals a real day, so the first call always fetches. Only
        // DAY_OF_YEAR is compared, not the year.
        dayYearPrivacy = commonPreferences.getInt("dateTimesDayPrivacy", -1)
        val currentDayPrivacy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        if (dayYearPrivacy != currentDayPrivacy) {
            dayYearPrivacy = currentDayPrivacy
            commonPreferences.edit().putInt("dateTimesDayPrivacy", dayYearPrivacy).apply()
            return true
        }
        return false
    }

    /**
     * True when analysis or marketing consent differs between local and network; a missing entry
     * (null) differs from both true and false.
     */
    internal fun isToShowUpdate(networkConsentOptList: List<PrivacyOptInResult>): Boolean {
        var isToShowUpdateSharing = filterConsentValue(hash = PrivacyOptTypeEnum.ANALYSIS.privacyHash) !=
            filterConsentValue(networkConsentOptList, PrivacyOptTypeEnum.ANALYSIS.privacyHash)
        isToShowUpdateSharing = isToShowUpdateSharing ||
            (filterConsentValue(hash = PrivacyOptTypeEnum.MARKETING.privacyHash) !=
                filterConsentValue(networkConsentOptList, PrivacyOptTypeEnum.MARKETING.privacyHash))

        return isToShowUpdateSharing
    }

    private fun updateTermsOptInPrivacy() {
        launchIfHasTokenAndUser { token, remoteId ->
            val consentOptListLocal = getPrivacyOptListUser()
            saveTermsOptIn(token, remoteId, consentOptListLocal)
        }
    }

    /**
     * Hashes and consents travel as two parallel lists in the same order. Errors are only logged,
     * and ConfigTracking.setIdentifier runs only after the save succeeds.
     */
    fun saveTermsOptIn(token: String, uid: String, list: List<PrivacyOptInResult>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = TermsAndPoliciesDataRepository()
                repository.saveTermsOptInAsync(
                    token,
                    uid,
                    list.map { it.hashTemplate },
                    list.map { it.consent }
                ).await()

                ConfigTracking.setIdentifier()
            } catch (e: Exception) {
                Log.e("privacy", e.cause?.message.orEmpty())
            }
        }
    }

    private var dayYearPrivacy = -1

    /**
     * The uid is read before the token step. success runs only when both the token and that uid
     * are non-null; otherwise nothing happens.
     */
    private fun launchIfHasTokenAndUser(success: (token: String, remoteId: String) -> Unit) {
        val userId = dataUser?.uid

        getToken {
            dataUser?.token?.let { token ->
                if (userId != null) success.invoke(token, userId)
            }
        }
    }

    /**
     * Forces a refresh only when the cached token is blank. success is still called when the
     * refresh fails, and the caller then finds no token. With no current Firebase user, success is
     * never called.
     */
    private fun getToken(success: () -> Unit) {
        if ((dataUser?.token).isNullOrBlank()) {
            firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.token?.let { dataUser?.token = it }
                }
                success.invoke()
            }
        } else {
            success.invoke()
        }
    }

    /**
     * Check if the banner for privacy has been displayed to the user
     * @return true if the banner was displayed, false otherwise
     * */
    fun displayedPrivacyBanner() = commonPreferences.getBoolean("privacy_banner_displayed", false)

    /**
     * Update the banner status. When the banner is called the first time, it will be updated to true.
     * But it returns false when it has never been shown
     * */
    fun updatePrivacyBannerStatus() {
        // Once set, the flag stays true, so displayedPrivacyBanner returns true from then on.
        commonPreferences.edit {
            putBoolean("privacy_banner_displayed", true)
        }
    }
}
