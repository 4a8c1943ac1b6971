/*
 * Three-state privacy consent, with a mapper that keeps an unanswered choice apart from a refusal.
 */
package com.quamevan.authnossa.util.privacytools

enum class PrivacyOptStateEnum {
    ACCEPTED,
    NOT_ACCEPTED,
    NOT_SELECTED;

    companion object {
        /**
         * Example: true gives ACCEPTED, false gives NOT_ACCEPTED and null gives NOT_SELECTED.
         */
        fun privacyOptToPrivacyOptStateEnum(isAccept: Boolean?): PrivacyOptStateEnum {
            return if (isAccept == true) ACCEPTED
            else if (isAccept == false) NOT_ACCEPTED
            else NOT_SELECTED
        }
    }
}
