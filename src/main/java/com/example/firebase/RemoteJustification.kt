/*
 * Holds an id and texto under a companyId; observacaoPadrao defaults to an empty string.
 */
package com.example.firebase

data class RemoteJustification(
    val id: String,
    val texto: String,
    val companyId: String,
    val observacaoPadrao: String = ""
)
