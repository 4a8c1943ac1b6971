/*
 * Saves the selected team in SharedPreferences as a string under one key and reads it back. A
 * missing key reads as NOT_SELECTED, and a value that does not parse reads as NEITHER.
 */
package com.quamevan.authnossa.model

import android.content.SharedPreferences

object TeamSelectedTypeUtil {

    fun setTeamSelected(sharedPreferences: SharedPreferences, teamSelectedType: TeamSelectedType) {
        sharedPreferences.edit().apply {
            // The value is stored with toString() and read back with valueOf(), so the round trip
            // works only while toString() returns the constant's name.
            putString("team_selected_type_data", teamSelectedType.toString())
            apply()
        }
    }

    fun getTeamSelected(sharedPreferences: SharedPreferences): TeamSelectedType {
        return toTeamSelectedType(
            teamSelectedEnumString = sharedPreferences.getString(
                "team_selected_type_data",
                TeamSelectedType.NOT_SELECTED.toString()
            )
        )
    }

    // Unknown stored values fall back to NEITHER
    private fun toTeamSelectedType(teamSelectedEnumString: String?): TeamSelectedType {
        return try {
            TeamSelectedType.valueOf(teamSelectedEnumString ?: TeamSelectedType.NOT_SELECTED.toString())
        } catch (e: Exception) {
            TeamSelectedType.NEITHER
        }
    }
}
