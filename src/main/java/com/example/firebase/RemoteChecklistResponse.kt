/*
 * Holds an id, its texto and the fotoObrigatoria flag, compared by value as a data class.
 */
package com.example.firebase

data class RemoteChecklistResponse(
    val id: String,
    val texto: String,
    val fotoObrigatoria: Boolean
)
