/*
 * Pairs an id with an email, with equality and copy generated by the data class.
 */
package com.example.firebase

data class RemoteRecipient(
    val id: String,
    val email: String
)
