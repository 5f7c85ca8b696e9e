/*
 * Holds one record as immutable values compared by content; check-in and check-out fields are
 * nullable, so either step may be absent.
 */
package com.example.firebase

data class RemoteRecord(
    val id: String,
    val sequenceNumber: String,
    val equipmentName: String,
    val technicianUid: String,
    val status: String,
    val checkInTime: Long?,
    val checkInLatLon: String?,
    val checkInPhotoPathLocal: String?,
    val checkOutTime: Long?,
    val checkOutLatLon: String?,
    val checkOutPhotoPathLocal: String?,
    val checklistModeloId: String? = null,
    val checklistNome: String? = null,
    val checklistRespostasJson: String? = null,
    val technicalDemandId: String? = null,
    val contractId: String? = null
)
