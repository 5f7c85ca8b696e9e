/*
 * Immutable site value compared by content.
 */
package com.example.firebase

data class RemoteSite(
    val id: String,
    val name: String,
    val city: String,
    val state: String,
    val description: String,
    val contractId: String = "", // Vínculo com o contrato
    val latitude: String = "",
    val longitude: String = ""
)
