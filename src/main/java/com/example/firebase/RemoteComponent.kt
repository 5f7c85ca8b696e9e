/*
 * Holds a component's id and nome under its companyId; descricao defaults to an empty string.
 */
package com.example.firebase

data class RemoteComponent(
    val id: String,
    val nome: String,
    val companyId: String,
    val descricao: String = ""
)
