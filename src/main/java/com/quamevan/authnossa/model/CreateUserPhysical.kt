/*
 * Carries the fields needed to create an individual user, identified by CPF.
 */
package com.quamevan.authnossa.model

data class CreateUserPhysical(
    val fullName: String,
    val password: String,
    val email: String,
    val phone: String,
    val cpf: String
)
