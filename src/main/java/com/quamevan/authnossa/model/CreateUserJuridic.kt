/*
 * Carries the fields needed to create a legal-entity user, identified by CNPJ.
 */
package com.quamevan.authnossa.model

data class CreateUserJuridic(
    val legalName: String,
    val legalResponsible: String,
    val password: String,
    val email: String,
    val phone: String,
    val cnpj: String
)
