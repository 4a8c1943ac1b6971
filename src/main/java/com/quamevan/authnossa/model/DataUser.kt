/*
 * Mutable record of one user's profile, subscription flags, uid, token and team choice; every
 * property is var.
 */
package com.quamevan.authnossa.model

import android.net.Uri

/**
 * Because uid and token follow the defaulted subscribeAcervo, positional calls must also pass
 * subscribeAcervo; named arguments avoid this.
 */
data class DataUser (
    var name: String,
    var email: String?,
    var photo: Uri?,
    var provider: String?,
    var subscribeGZH: Boolean?,
    var subscribeGrenal: Boolean?,
    var subscribeJD: Boolean?,
    var subscribeAcervo: Boolean? = false,
    var uid: String?,
    var token: String?,
    var isNonOverdue: Boolean? = true,
    var heartTeamEnum: TeamSelectedType? = TeamSelectedType.NEITHER,
    var rivalNews: Boolean? = false,
    var creationTimestamp: Long? = null,
    var hasZHpaper: Boolean? = false
)
