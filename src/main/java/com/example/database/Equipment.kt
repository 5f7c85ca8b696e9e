/*
 * Room entity for a piece of equipment with its location and owning company. The local id is
 * generated on insert, and coordinates are kept as strings that default to empty.
 */
package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "equipments")
data class Equipment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val city: String,
    val state: String,
    val description: String,
    val companyId: Long,
    val contractId: String? = null,
    val remoteId: String? = null,
    val latitude: String = "",
    val longitude: String = ""
)
