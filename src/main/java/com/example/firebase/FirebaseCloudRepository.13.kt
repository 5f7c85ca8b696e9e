package com.example.firebase

import com.example.database.FieldCheckRecord
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Writes field check records to company-scoped Firestore documents and uploads their photos.
 */
class FirebaseCloudRepository {

    /**
     * Returns the document id. If either photo upload fails, the document is still fully written
     * with syncError set, and then an IllegalStateException is thrown.
     */
    suspend fun uploadRecord(
        record: FieldCheckRecord,
        remoteCompanyId: String,
        remoteContractId: String?,
        userUid: String,
        userName: String,
        userEmail: String
    ): String {
        val displaySequenceNumber = sequenceNumberForContract(record.sequenceNumber, remoteCompanyId, remoteContractId)
        // A non-blank remoteId is reused; otherwise the id is userUid plus the sanitized sequence
        // number. Repeated uploads that resolve to the same inputs therefore merge into one
        // document instead of creating duplicates.
        val baseRecordId = record.remoteId?.takeIf { it.isNotBlank() }
            ?: "${userUid}_${displaySequenceNumber.sanitizeFirestoreId()}"
        val basePayload = hashMapOf<String, Any?>(
            "companyId" to remoteCompanyId,
            "contractId" to (remoteContractId ?: ""),
            "contratoId" to (remoteContractId ?: ""), // Nomenclatura PT-BR
            "localRecordId" to record.id,
            "sequenceNumber" to displaySequenceNumber,
            "equipmentName" to record.equipmentName,
            "status" to record.status.name,
            "statusLabel" to recordStatusLabel(record),
            "technicianUid" to userUid,
            "technicianName" to userName,
            "technicianEmail" to userEmail,
            "checkInTime" to record.checkInTime,
            "checkInLatLon" to record.checkInLatLon,
            "checkOutTime" to record.checkOutTime,
            "checkOutLatLon" to record.checkOutLatLon,
            "hasCheckInPhoto" to !record.checkInPhotoPath.isNullOrBlank(),
            "hasCheckOutPhoto" to !record.checkOutPhotoPath.isNullOrBlank(),
            "checklistModeloId" to record.checklistModeloId,
            "checklistNome" to record.checklistNome,
            "motivoVisita" to record.checklistNome, // Alias PT-BR
            "checklistRespostasJson" to record.checklistRespostasJson,
            "technicalDemandId" to record.technicalDemandId,
            "demandaTecnicaId" to record.technicalDemandId, // Alias PT-BR
            "completedAt" to record.checkOutTime,
            "createdAt" to System.currentTimeMillis()
        )

        // The document is written before any photo upload, so it exists even if uploads fail. This
        // payload has no photo fields, so merge leaves earlier photo fields untouched.
        companyDocument(remoteCompanyId, "registros", baseRecordId)
            .set(basePayload, SetOptions.merge())
            .await()

        val photoErrors = mutableListOf<String>()
        val checkInUpload = try {
            uploadRecordPhotoIfExists(
                localPath = record.checkInPhotoPath,
                remoteCompanyId = remoteCompanyId,
                remoteContractId = remoteContractId,
                recordId = baseRecordId,
                type = "check_in"
            )
        } catch (e: Exception) {
            // The error is stored on the document right away, and the check-out upload is still
            // attempted.
            photoErrors.add("Falha foto entrada: ${e.message}")
            companyDocument(remoteCompanyId, "registros", baseRecordId)
                .set(mapOf("syncError" to "Falha foto entrada: ${e.message}", "syncErrorAt" to System.currentTimeMillis()), SetOptions.merge())
                .await()
            null
        }
        val checkOutUpload = try {
            uploadRecordPhotoIfExists(
                localPath = record.checkOutPhotoPath,
                remoteCompanyId = remoteCompanyId,
                remoteContractId = remoteContractId,
                recordId = baseRecordId,
                type = "check_out"
            )
        } catch (e: Exception) {
            photoErrors.add("Falha foto saida: ${e.message}")
            companyDocument(remoteCompanyId, "registros", baseRecordId)
                .set(mapOf("syncError" to "Falha foto saída: ${e.message}", "syncErrorAt" to System.currentTimeMillis()), SetOptions.merge())
                .await()
            null
        }

        // If both uploads fail, the messages are joined, e.g. "Falha foto entrada: A | Falha foto
        // saida: B".
        val syncError = if (photoErrors.isNotEmpty()) photoErrors.joinToString(" | ") else null

        // Under merge, null values are written as nulls. A successful sync therefore clears an
        // earlier syncError, and a failed upload clears that photo's storage path and URL.
        val payload = hashMapOf<String, Any?>(
            "companyId" to remoteCompanyId,
            "contractId" to (remoteContractId ?: ""),
            "contratoId" to (remoteContractId ?: ""), // Nomenclatura PT-BR
            "localRecordId" to record.id,
            "sequenceNumber" to displaySequenceNumber,
            "equipmentName" to record.equipmentName,
            "status" to record.status.name,
            "statusLabel" to recordStatusLabel(record),
            "technicianUid" to userUid,
            "technicianName" to userName,
            "technicianEmail" to userEmail,
            "checkInTime" to record.checkInTime,
            "checkInLatLon" to record.checkInLatLon,
            "checkInPhotoPathLocal" to record.checkInPhotoPath,
            "checkInPhotoStoragePath" to checkInUpload?.first,
            "checkInPhotoUrl" to checkInUpload?.second,
            "checkOutTime" to record.checkOutTime,
            "checkOutLatLon" to record.checkOutLatLon,
            "checkOutPhotoPathLocal" to record.checkOutPhotoPath,
            "checkOutPhotoStoragePath" to checkOutUpload?.first,
            "checkOutPhotoUrl" to checkOutUpload?.second,
            "hasCheckInPhoto" to !record.checkInPhotoPath.isNullOrBlank(),
            "hasCheckOutPhoto" to !record.checkOutPhotoPath.isNullOrBlank(),
            "checklistModeloId" to record.checklistModeloId,
            "checklistNome" to record.checklistNome,
            "motivoVisita" to record.checklistNome, // Alias PT-BR
            "checklistRespostasJson" to record.checklistRespostasJson,
            "technicalDemandId" to record.technicalDemandId,
            "demandaTecnicaId" to record.technicalDemandId, // Alias PT-BR
            "completedAt" to record.checkOutTime,
            "createdAt" to System.currentTimeMillis(),
            "syncError" to syncError
        )

        companyDocument(remoteCompanyId, "registros", baseRecordId)
            .set(payload, SetOptions.merge())
            .await()

        // The throw comes after the final write, so the stored document already holds the joined
        // error.
        if (photoErrors.isNotEmpty()) {
            throw IllegalStateException(photoErrors.joinToString(" | "))
        }
        return baseRecordId
    }
}
