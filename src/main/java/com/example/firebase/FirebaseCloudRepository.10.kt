package com.example.firebase

import com.example.database.FieldCheckRecord
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.tasks.await
import org.json.JSONArray

class FirebaseCloudRepository {

    private val storage = FirebaseStorage.getInstance()

    /**
     * Envia fotos originais dos componentes do laudo para uma demanda técnica e devolve os paths no Storage.
     */
    suspend fun uploadTechnicalDemandComponentPhotos(
        companyId: String,
        demandId: String,
        localPaths: List<String>,
        componentName: String
    ): List<String> {
        if (companyId.isBlank() || demandId.isBlank()) return emptyList()

        return localPaths.mapIndexedNotNull { index, localPath ->
            // Caminhos vazios são ignorados sem gerar upload
            if (localPath.isBlank()) return@mapIndexedNotNull null

            val bytes = readUploadPhotoBytes(localPath)
            // A missing or empty file throws and aborts the whole list. Photos already uploaded in
            // this call are not deleted, and their paths are not returned.
            require(bytes.isNotEmpty()) {
                "Foto local vazia ou inacess\u00edvel para envio: $localPath"
            }

            val componentSegment = componentName
                .takeIf { it.isNotBlank() }
                ?.let { sanitizeFirestoreId(it) }
                ?: "geral"
            // Photos from one call share one timestamp, so the index keeps their paths distinct.
            // Blank entries still use up an index, so the suffixes can skip numbers.
            val storagePath = "empresas/" + companyId + "/demandas/" + demandId + "/componentes/" +
                componentSegment + "/" + System.currentTimeMillis() + "_" + index + ".jpg"
            val ref = storage.reference.child(storagePath)
            val metadata = StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build()
            ref.putBytes(bytes, metadata).await()
            storagePath
        }
    }

    suspend fun updateTechnicalDemandPreview(
        companyId: String,
        demandId: String,
        record: FieldCheckRecord,
        remoteRecordId: String
    ) {
        if (companyId.isBlank() || demandId.isBlank()) return

        val recordDoc = companyDocument(companyId, "registros", remoteRecordId).get().await()
        val recordData: Map<String, Any?> = recordDoc.data ?: emptyMap()
        // The "contractId" value wins over "contratoId". If neither is a String, this is null.
        val remoteContractId = recordData["contractId"] as? String
            ?: recordData["contratoId"] as? String
        val responses = checklistResponsesWithUploadedPhotos(
            record.checklistRespostasJson,
            companyId,
            remoteContractId,
            remoteRecordId
        )

        val preview = mapOf(
            "recordId" to remoteRecordId,
            "status" to record.status.name,
            "sequenceNumber" to (recordData["sequenceNumber"] ?: record.sequenceNumber),
            "equipmentName" to record.equipmentName,
            "checkInTime" to record.checkInTime,
            "checkInLatLon" to record.checkInLatLon,
            "checkInPhotoUrl" to recordData["checkInPhotoUrl"],
            "checkInPhotoStoragePath" to recordData["checkInPhotoStoragePath"],
            "checkOutTime" to record.checkOutTime,
            "checkOutLatLon" to record.checkOutLatLon,
            "checkOutPhotoUrl" to recordData["checkOutPhotoUrl"],
            "checkOutPhotoStoragePath" to recordData["checkOutPhotoStoragePath"],
            "checklistModeloId" to record.checklistModeloId,
            "checklistNome" to record.checklistNome,
            "checklistRespostas" to responses,
            "checklistRespostasJson" to JSONArray(responses).toString(),
            "updatedAt" to System.currentTimeMillis()
        )

        // Merging keeps the demand's other fields. The top-level JSON is the local raw text, while
        // the preview JSON is rebuilt from the responses with uploaded photos.
        companyDocument(companyId, "demandasTecnicas", demandId)
            .set(
                mapOf(
                    "preview" to preview,
                    "previewRecordId" to remoteRecordId,
                    "previewUpdatedAt" to System.currentTimeMillis(),
                    "checklistRespostasJson" to record.checklistRespostasJson
                ),
                SetOptions.merge()
            )
            .await()
    }
}
