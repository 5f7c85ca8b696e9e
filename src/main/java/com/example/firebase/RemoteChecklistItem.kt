/*
 * Checklist entry holding titulo, the obrigatorio and exigeDialogo flags, and its respostas.
 */
package com.example.firebase

data class RemoteChecklistItem(
    val id: String,
    val titulo: String,
    val obrigatorio: Boolean,
    val exigeDialogo: Boolean,
    val respostas: List<RemoteChecklistResponse>
)
