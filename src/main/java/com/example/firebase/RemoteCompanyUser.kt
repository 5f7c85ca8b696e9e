/*
 * Holds a user's id, email, name and role; contractId defaults to an empty string when not given.
 */
package com.example.firebase

data class RemoteCompanyUser(
    val id: String,
    val email: String,
    val name: String,
    val role: String,
    val contractId: String = ""
)
