/*
 * Defines the Room row for the records table: one field check by a technician for a company,
 * holding check-in and check-out photo paths, times and coordinates, sync state with its remote
 * id, and checklist answers kept as a JSON string.
 */
package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "records")
data class FieldCheckRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sequenceNumber: String,
    val equipmentName: String,
    val companyId: Long,
    val technicianUid: String? = null,
    val status: RecordStatus,
    val checkInPhotoPath: String? = null,
    val checkInTime: Long? = null,
    val checkInLatLon: String? = null,
    val checkOutPhotoPath: String? = null,
    val checkOutTime: Long? = null,
    val checkOutLatLon: String? = null,
    val isSynced: Boolean = false,
    val remoteId: String? = null,
    val checklistModeloId: String? = null,
    val checklistNome: String? = null,
    val checklistRespostasJson: String? = null,
    val technicalDemandId: String? = null
)
