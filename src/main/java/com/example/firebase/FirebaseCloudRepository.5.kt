package com.example.firebase

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class FirebaseCloudRepository(private val db: FirebaseFirestore) {

    /**
     * Blank or null filters are skipped, so with neither id given every document in the company's
     * "registros" collection is loaded. Each given filter narrows the result by equality.
     */
    suspend fun loadRecords(companyId: String, technicianUid: String?, contractId: String?): List<RemoteRecord> {
        var recordsQuery: Query = companyCollection(companyId, "registros")
        if (!contractId.isNullOrBlank()) {
            recordsQuery = recordsQuery.whereEqualTo("contractId", contractId)
        }
        if (!technicianUid.isNullOrBlank()) {
            recordsQuery = recordsQuery.whereEqualTo("technicianUid", technicianUid)
        }
        return recordsQuery.get().await().documents.map { doc ->
            val data = doc.data ?: emptyMap()
            // Missing or wrongly typed fields fall back to defaults instead of failing the whole
            // load. The sequence number falls back to the document id, the status to "COMPLETED"
            // and the technician to an empty string. Times accept any stored numeric type; for
            // example, a Double of 1.7E12 becomes the Long 1700000000000.
            RemoteRecord(
                remoteId = doc.id,
                sequenceNumber = data["sequenceNumber"] as? String ?: doc.id,
                equipmentName = data["equipmentName"] as? String ?: "-",
                technicianUid = data["technicianUid"] as? String ?: "",
                status = data["status"] as? String ?: "COMPLETED",
                checkInTime = data["checkInTime"] as? Long ?: (data["checkInTime"] as? Number)?.toLong(),
                checkInLatLon = data["checkInLatLon"] as? String,
                checkInPhotoPathLocal = data["checkInPhotoPathLocal"] as? String,
                checkOutTime = data["checkOutTime"] as? Long ?: (data["checkOutTime"] as? Number)?.toLong(),
                checkOutLatLon = data["checkOutLatLon"] as? String,
                checkOutPhotoPathLocal = data["checkOutPhotoPathLocal"] as? String,
                checklistModeloId = data["checklistModeloId"] as? String,
                // Older documents store the visit reason instead of the checklist name
                reportName = data["checklistNome"] as? String ?: data["motivoVisita"] as? String,
                checklistRespostasJson = data["checklistRespostasJson"] as? String,
                // Fall back to the legacy Portuguese field names
                technicalDemandId = data["technicalDemandId"] as? String ?: data["demandaTecnicaId"] as? String,
                contractId = data["contractId"] as? String ?: data["contratoId"] as? String
            )
        }
    }

    suspend fun loadReminders(companyId: String, technicianUid: String): List<RemoteReminder> {
        // Reminders with a blank message or time are dropped, so the result can be shorter than
        // the number of matching documents.
        return companyCollection(companyId, "lembretes")
            .whereEqualTo("technicianUid", technicianUid)
            .get()
            .await()
            .documents
            .map { doc -> remoteReminderFromDocument(doc.id, doc.data ?: emptyMap()) }
            .filter { it.message.isNotBlank() && it.time.isNotBlank() }
    }

    fun observeReminders(
        companyId: String,
        technicianUid: String,
        onChanged: (List<RemoteReminder>) -> Unit
    ): ListenerRegistration? {
        // Blank ids register nothing and return null, so callers must handle a null registration.
        // When a registration is returned, the caller owns it and must remove it to stop updates.
        if (companyId.isBlank() || technicianUid.isBlank()) return null
        return companyCollection(companyId, "lembretes")
            .whereEqualTo("technicianUid", technicianUid)
            .addSnapshotListener { snapshot, _ ->
                // A failed snapshot is reported as an empty list
                val reminders = snapshot?.documents.orEmpty()
                    .map { doc -> remoteReminderFromDocument(doc.id, doc.data ?: emptyMap()) }
                    .filter { it.message.isNotBlank() && it.time.isNotBlank() }
                // This runs on every snapshot, including the first one, and applies the same
                // blank-message and blank-time filter as loadReminders.
                onChanged(reminders)
            }
    }

    suspend fun upsertSite(
        remoteId: String?,
        remoteCompanyId: String,
        name: String,
        city: String,
        state: String,
        description: String,
        contractId: String? = null,
        createdByName: String,
        createdByEmail: String
    ): String {
        // Field names are the Portuguese ones the site documents are stored with. The contract id
        // is written under both "contractId" and "contratoId" so readers of either name see the
        // same value. A null contract is stored as an empty string, so on an update it overwrites
        // the old link instead of leaving it in place.
        val payload = hashMapOf(
            "companyId" to remoteCompanyId,
            "nome" to name,
            "cidade" to city,
            "estado" to state,
            "descricao" to description,
            "contractId" to (contractId ?: ""),
            "contratoId" to (contractId ?: ""),
            "criadoPorNome" to createdByName,
            "criadoPorEmail" to createdByEmail
        )
        // A null or blank id creates a new document, and its generated id is returned for the
        // caller to keep.
        if (remoteId.isNullOrBlank()) {
            return companyCollection(remoteCompanyId, "equipamentos").add(payload).await().id
        }
        // Merge keeps any stored fields that are not in this payload and overwrites only the
        // listed ones. The document is created if it does not exist yet.
        companyDocument(remoteCompanyId, "equipamentos", remoteId).set(payload, SetOptions.merge()).await()
        return remoteId
    }

    suspend fun deleteSite(remoteId: String) {
        // A blank id returns at once without querying.
        if (remoteId.isBlank()) return
        // The site is looked up by document id across every "equipamentos" collection, so no
        // company id is needed. Each match is deleted in turn, and each delete is awaited before
        // the next one starts. A failure stops the loop and leaves later matches in place.
        db.collectionGroup("equipamentos")
            .whereEqualTo(FieldPath.documentId(), remoteId)
            .get()
            .await()
            .documents
            .forEach { it.reference.delete().await() }
    }
}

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

data class RemoteConfiguredChecklistTemplate(
    val remoteId: String,
    val title: String,
    val sector: String,
    val itemsJson: String,
    val contractId: String?,
    val updatedAt: Long
)

data class RemoteChecklistModel(
    val remoteId: String,
    val title: String,
    val sector: String,
    val itemsJson: String,
    val peritiagemDocxUrl: String?,
    val peritiagemDocxPath: String?,
    val updatedAt: Long
)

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

data class RemoteTechnicalAlertHistoryEntry(
    val remoteId: String,
    val action: String,
    val description: String,
    val technicianUid: String?,
    val technicianName: String?,
    val createdBy: String,
    val createdAt: Long
)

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

data class RemoteChecklistItemPhoto(
    val remoteId: String,
    val localUri: String?,
    val source: String,
    val createdAt: Long
)

data class RemoteSalaryAdvance(
    val technicianUid: String,
    val month: String,
    val year: String,
    val value: String
)

data class RemoteVacationPeriod(
    val id: String,
    val technicianUid: String,
    val startDate: String,
    val daysCount: String,
    val year: String,
    val reason: String
)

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
