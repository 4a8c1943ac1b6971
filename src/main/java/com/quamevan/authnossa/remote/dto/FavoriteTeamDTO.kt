/*
 * Request body for sendSelectedTeamFavoriteAsync, which Moshi serializes to JSON.
 */
package com.quamevan.authnossa.remote.dto

import com.quamevan.authnossa.model.TeamSelectedType

data class FavoriteTeamDTO(
    var rivalNews: Boolean,
    var heartTeam: TeamSelectedType
)
