/*
 * Named checklist of itens tied to a companyId. contractIds defaults to empty, and both photo
 * flags default to true.
 */
package com.example.firebase

data class RemoteChecklistModel(
    val id: String,
    val nome: String,
    val companyId: String,
    val contractIds: List<String> = emptyList(),
    val exigirFotoCheckIn: Boolean = true,
    val exigirFotoCheckOut: Boolean = true,
    val itens: List<RemoteChecklistItem>
)
