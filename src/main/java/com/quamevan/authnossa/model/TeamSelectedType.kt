/*
 * Three constants share the title esportes; only TRICOLOR and COLORADO differ.
 */
package com.quamevan.authnossa.model

enum class TeamSelectedType(val title: String) {

    NOT_SELECTED("esportes"),
    NEITHER("esportes"),
    USE_REMOTE_CONFIG("esportes"),
    TRICOLOR("tricolor"),
    COLORADO("colorado")
}
