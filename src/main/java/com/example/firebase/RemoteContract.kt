/*
 * Holds a contract's id, name and description under its companyId, with every field required.
 */
package com.example.firebase

data class RemoteContract(
    val id: String,
    val name: String,
    val companyId: String,
    val description: String
)
