/*
 * Response body of getUserInfoAsync, which Moshi decodes. Most fields are nullable and have
 * defaults, for example NEITHER for the team.
 */
package com.quamevan.authnossa.remote.dto

import com.quamevan.authnossa.model.TeamSelectedType

data class UserInfoDTO(
    var nonOverdue: Boolean? = true,
    var heartTeamEnum: TeamSelectedType? = TeamSelectedType.NEITHER,
    var rivalNews: Boolean? = false,
    var creationTimestamp: Long? = 0L,
    var hasZHPaper: Boolean = false,
    var hasAcervo: Boolean = false
)
