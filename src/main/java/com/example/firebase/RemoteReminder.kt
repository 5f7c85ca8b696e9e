/*
 * Immutable reminder value with its time kept as text and its days as integers.
 */
package com.example.firebase

data class RemoteReminder(
    val id: String,
    val message: String,
    val time: String,
    val days: List<Int>,
    val active: Boolean
)
