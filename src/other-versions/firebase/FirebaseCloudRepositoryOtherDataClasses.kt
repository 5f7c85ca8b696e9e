/*
 * Value types for cloud documents: records, stored files, contracts, checklist templates and
 * models, reminders, demands, approved orders, tasklist sections, alerts with their history,
 * checklist item entries with photos, salary advances, vacation periods, missions and sites. Each
 * is a data class with read-only properties, so equals, hashCode, toString and copy are generated
 * from all constructor fields. RemoteTechnicalDemandRecord nests an optional RemoteApprovedOrder,
 * RemoteTechnicalAlert nests a list of history entries, and RemoteChecklistItemDrive nests a list
 * of photos. Only the nullable fields may be absent, and every other field must be supplied when
 * an instance is built.
 */
package com.example.firebase

// Data classes of another version, from the end of FirebaseCloudRepository.5.kt. Nothing reads
// their fields; the standalone Remote*.kt files are the ones this version uses.

/**
 * Built by loadRecords. The times are epoch values read as Long and stay null when the field is
 * absent.
 */
data class RemoteRecord(
    val remoteId: String,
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
    val checklistModeloId: String?,
    val reportName: String?,
    val checklistRespostasJson: String?,
    val technicalDemandId: String?,
    val contractId: String?
)

/**
 * sizeBytes and createdAt are the only numeric fields. Every String field is non-null, so an entry
 * cannot be built without all of them.
 */
data class RemoteStoredFile(
    val remoteId: String,
    val originType: String,
    val originId: String,
    val originRemoteId: String,
    val documentType: String,
    val fileName: String,
    val mimeType: String,
    val storagePath: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val technicianUid: String,
    val technicianName: String,
    val createdAt: Long,
    val source: String
)

/**
 * Every field is a String, including startDate, endDate and preventiveIntervalsJson, so the class
 * itself checks no format.
 */
data class RemoteContract(
    val remoteId: String,
    val number: String,
    val clientName: String,
    val clientTradeName: String,
    val clientCnpj: String,
    val contractType: String,
    val manager: String,
    val startDate: String,
    val endDate: String,
    val description: String,
    val status: String,
    val sitesSummary: String,
    val preventiveIntervalsJson: String
)

/**
 * Unlike RemoteChecklistModel, a template carries an optional contractId and has no document
 * fields.
 */
data class RemoteConfiguredChecklistTemplate(
    val remoteId: String,
    val title: String,
    val sector: String,
    val itemsJson: String,
    val contractId: String?,
    val updatedAt: Long
)

/**
 * The two peritiagem fields are nullable independently, so either, both or neither may be set.
 */
data class RemoteChecklistModel(
    val remoteId: String,
    val title: String,
    val sector: String,
    val itemsJson: String,
    val peritiagemDocxUrl: String?,
    val peritiagemDocxPath: String?,
    val updatedAt: Long
)

/**
 * latitude and longitude are separate nullable Doubles, and nothing in the class requires them to
 * be set together.
 */
data class RemoteReminder(
    val remoteId: String,
    val title: String,
    val message: String,
    val time: String,
    val active: Boolean,
    val demandId: String?,
    val locationAddress: String?,
    val latitude: Double?,
    val longitude: Double?,
    val createdByName: String?
)

/**
 * Equality compares the nested approved order field by field, and the two lists element by element
 * in order. So ["a","b"] and ["b","a"] as assignedTechnicianUids make two records unequal.
 */
data class RemoteTechnicalDemandRecord(
    val remoteId: String,
    val remoteCompanyId: String?,
    val name: String,
    val technicalDemandSource: String,
    val approvedOrderRemote: RemoteApprovedOrder?,
    val siteId: String?,
    val location: String?,
    val scheduledAt: Long?,
    val highPriority: Boolean,
    val visitReminderEnabled: Boolean,
    val notificationMode: String,
    val reminderType: String,
    val distanceMeters: Int,
    val timeMinutes: Int,
    val onlyIfPending: Boolean,
    val sectionName: String?,
    val sectionTasks: List<String>,
    val assignedTechnicianUids: List<String>,
    val status: String,
    val createdAt: Long,
    val returnedAt: Long?,
    val completedAt: Long?,
    val notes: String,
    val finalNotes: String
)

/**
 * technicalDemandId is non-null here, while RemoteRecord holds it as nullable.
 */
data class RemoteTasklistSection(
    val remoteId: String,
    val title: String,
    val description: String,
    val sortOrder: Int,
    val technicalDemandId: String,
    val technicalDemandSourceTitle: String?,
    val createdVia: String,
    val createdAt: Long,
    val updatedAt: Long
)

/**
 * desiredDate and deliveredAt may be null, but approvedAt and importedAt are always required.
 */
data class RemoteApprovedOrder(
    val remoteId: String,
    val remoteCompanyId: String?,
    val sourcePlatform: String,
    val sourceRecordId: String,
    val sourceKey: String,
    val sourceNumber: String,
    val category: String,
    val priority: String,
    val resourceType: String,
    val resourceRemoteId: String?,
    val sourceTitle: String,
    val description: String,
    val locationDescription: String,
    val requesterName: String,
    val requesterEmail: String,
    val maintenanceType: String,
    val productType: String,
    val desiredDate: Long?,
    val quantity: Int,
    val quantityNotice: String?,
    val status: String,
    val approvedAt: Long,
    val importedAt: Long,
    val deliveredAt: Long?
)

/**
 * copy() is shallow, so a copied alert shares the same history list instance with the original.
 */
data class RemoteTechnicalAlert(
    val remoteId: String,
    val remoteCompanyId: String?,
    val title: String,
    val type: String,
    val durationDays: Int,
    val intervalDays: Int,
    val fixedScheduleJson: String,
    val shiftScheduleJson: String,
    val technicianResponsesJson: String,
    val safetyActionsText: String?,
    val technicalImpactText: String?,
    val operationalImpactText: String?,
    val status: String,
    val statusNote: String?,
    val createdBy: String,
    val createdAt: Long,
    val updatedAt: Long,
    val history: List<RemoteTechnicalAlertHistoryEntry>
)

/**
 * createdBy is required, while the technician fields may be null.
 */
data class RemoteTechnicalAlertHistoryEntry(
    val remoteId: String,
    val action: String,
    val description: String,
    val technicianUid: String?,
    val technicianName: String?,
    val createdBy: String,
    val createdAt: Long
)

/**
 * Like history on alerts, photos takes part in equals and hashCode, so two entries with the same
 * photos in a different order are unequal.
 */
data class RemoteChecklistItemDrive(
    val remoteId: String,
    val branchKey: String,
    val status: String,
    val note: String?,
    val actionTypesJson: String,
    val asResponsableApproved: Boolean,
    val parentGroup: String?,
    val serviceItemDescription: String?,
    val checklistItemText: String?,
    val manualDescription: String?,
    val technicianUid: String?,
    val timestamp: Long,
    val photos: List<RemoteChecklistItemPhoto>
)

/**
 * Only localUri is optional.
 */
data class RemoteChecklistItemPhoto(
    val remoteId: String,
    val localUri: String?,
    val source: String,
    val createdAt: Long
)

/**
 * All four fields are Strings, so month "03" and month "3" make unequal values.
 */
data class RemoteSalaryAdvance(
    val technicianUid: String,
    val month: String,
    val year: String,
    val value: String
)

/**
 * The key is named id, not remoteId, and daysCount is a String.
 */
data class RemoteVacationPeriod(
    val id: String,
    val technicianUid: String,
    val startDate: String,
    val daysCount: String,
    val year: String,
    val reason: String
)

/**
 * remoteCompanyId is non-null here, unlike on the demand record, the approved order and the alert.
 */
data class RemoteMissionToday(
    val remoteId: String,
    val remoteCompanyId: String,
    val title: String,
    val dueAt: Long,
    val description: String,
    val technicianUid: String,
    val technicianName: String,
    val status: String,
    val source: String,
    val createdAt: Long,
    val completedAt: Long?
)

/**
 * contractLinked is its own Boolean, and nothing in the class ties it to whether contractId is
 * set.
 */
data class RemoteSite(
    val remoteId: String,
    val companyId: String,
    val name: String,
    val city: String,
    val state: String,
    val description: String,
    val createdByName: String,
    val createdByEmail: String,
    val contractId: String?,
    val contractLinked: Boolean
)
