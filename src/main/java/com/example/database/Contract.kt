/*
 * Room entity for a contract, keyed by its remote string id, so inserting the same remoteId again
 * replaces the row.
 */
package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contracts")
data class Contract(
    @PrimaryKey val remoteId: String,
    val name: String,
    val companyId: Long,
    val description: String = ""
)
