/*
 * Pushes this technician's unsynced field check records to the cloud, then finishes pending
 * component photo uploads for technical demands, as a WorkManager coroutine job. doWork reads the
 * session from shared preferences and checks it against the signed-in Firebase user. It loads
 * remote demands once and uses them both to choose each record's contract id and to find demands
 * with pending photos. Each record and each demand is handled inside its own runCatching, so one
 * failure does not stop the others. Any failure turns the final result into a retry.
 */
package com.example.sync

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.RecordStatus
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteTechnicalDemand
import com.google.firebase.auth.FirebaseAuth
import java.io.File

class FieldCheckSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val repository = FieldCheckRepository(appContext)
    private val cloudRepository = FirebaseCloudRepository(appContext)

    override suspend fun doWork(): Result {
        val sharedPrefs = applicationContext.getSharedPreferences("fieldcheck_session", android.content.Context.MODE_PRIVATE)
        val remoteCompanyId = sharedPrefs.getString("remoteCompanyId", null).orEmpty()
        val remoteUserUid = sharedPrefs.getString("remoteUserUid", null).orEmpty()
        val localEmail = sharedPrefs.getString("email", null).orEmpty()

        // A session missing its company, uid or email, no signed-in user, or a uid mismatch ends
        // the run with success, so WorkManager does not reschedule it.
        if (remoteCompanyId.isBlank() || remoteUserUid.isBlank() || localEmail.isBlank()) return Result.success()
        val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return Result.success()
        if (firebaseUser.uid != remoteUserUid) return Result.success()

        // The local user's companyId scopes the equipment lookup below, and its name and email are
        // attached to every uploaded record.
        val localUser = repository.getUserByEmail(localEmail) ?: return Result.success()
        val configuredContractId = sharedPrefs.getString("remoteContractId", null).orEmpty()
        val configuredContractIds = sharedPrefs.getStringSet("remoteContractIds", emptySet()).orEmpty()
        // A failed demand load does not abort the run: records still sync without the demand
        // contract fallback, photo sync sees no demands, and shouldRetry starts true.
        val remoteDemands = runCatching { cloudRepository.loadTechnicalDemands(remoteCompanyId, remoteUserUid) }
        val demandsById = remoteDemands.getOrDefault(emptyList()).associateBy { it.id }
        // Equipment names map to contract ids, and the last equipment wins on duplicate names. A
        // null contract becomes "" so the ifBlank chain below falls through to the next source.
        val equipmentContractIdsByName = repository.getAllEquipments()
            .filter { it.companyId == localUser.companyId }
            .associate { equipment -> equipment.name to (equipment.contractId ?: "") }
        var shouldRetry = remoteDemands.isFailure

        // Only unsynced COMPLETED or DRAFT records owned by the signed-in uid are sent.
        val pendingRecords = repository.getAllRecords().filter { record ->
            !record.isSynced &&
                record.technicianUid == remoteUserUid &&
                (record.status == RecordStatus.COMPLETED || record.status == RecordStatus.DRAFT)
        }

        // The contract-id set is used only when it holds exactly one id. With two ids,
        // singleOrNull gives null, the id becomes "", and syncRecord sends a null contract.
        for (record in pendingRecords) {
            // Contract id: demand first, then equipment, then the configured contract(s).
            val contractIdForRecord = record.technicalDemandId
                ?.let { demandsById[it]?.contractId }
                .orEmpty()
                .ifBlank { equipmentContractIdsByName[record.equipmentName].orEmpty() }
                .ifBlank { configuredContractId }
                .ifBlank { configuredContractIds.singleOrNull().orEmpty() }

            // A failing record stays unsynced locally and marks the run for retry while the loop
            // continues.
            runCatching {
                syncRecord(
                    record = record,
                    companyId = remoteCompanyId,
                    uid = remoteUserUid,
                    userName = localUser.name,
                    userEmail = localUser.email,
                    contractId = contractIdForRecord
                )
            }.onFailure {
                shouldRetry = true
            }
        }

        // Uses the same demand snapshot, so if loading failed nothing is attempted here.
        remoteDemands
            .getOrDefault(emptyList())
            .filter { it.hasPendingComponentPhotos() }
            .forEach { demand ->
                runCatching { syncComponentPhotos(demand) }
                    .onFailure { shouldRetry = true }
            }
        return if (shouldRetry) Result.retry() else Result.success()
    }

    private suspend fun syncRecord(
        record: FieldCheckRecord,
        companyId: String,
        uid: String,
        userName: String,
        userEmail: String,
        contractId: String
    ) {
        // The upload runs first because its returned id feeds the demand preview and the local
        // row. The record is marked synced only after both cloud calls succeed. If the preview
        // update throws, the record stays unsynced and is uploaded again on the next run.
        val remoteRecordId = cloudRepository.uploadRecord(
            record = record,
            remoteCompanyId = companyId,
            remoteContractId = contractId.ifBlank { null },
            userUid = uid,
            userName = userName,
            userEmail = userEmail
        )

        record.technicalDemandId?.takeIf { it.isNotBlank() }?.let { demandId ->
            cloudRepository.updateTechnicalDemandPreview(
                companyId = companyId,
                demandId = demandId,
                record = record,
                remoteRecordId = remoteRecordId
            )
        }

        repository.updateRecord(
            record.copy(
                isSynced = true,
                remoteId = remoteRecordId
            )
        )
    }

    /**
     * All three conditions must hold: houveTrocaComponentes is nullable and counts only when true,
     * and there must be at least one local photo entry.
     */
    private fun RemoteTechnicalDemand.hasPendingComponentPhotos(): Boolean {
        val flaggedPending = houveTrocaComponentes == true && componentesUploadPendente
        return flaggedPending && componentesFotosLocaisPorItem.isNotEmpty()
    }

    private suspend fun syncComponentPhotos(demand: RemoteTechnicalDemand) {
        // Component names are trimmed, blanks are dropped and duplicates removed, so " Motor " and
        // "Motor" count once.
        val components = demand.componentesTrocados
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // Keeps only photos that still exist on the device, and components left with none are
        // removed. The map keys themselves are not trimmed.
        val localPhotosByComponent = demand.componentesFotosLocaisPorItem
            .mapValues { (_, uris) -> uris.map { it.trim() }.filter(::isReadableLocalPhoto).distinct() }
            .filterValues { it.isNotEmpty() }

        // With nothing to upload, an error message is written, the pending flag stays true and the
        // method returns normally, so this case alone does not trigger a retry.
        if (components.isEmpty() || localPhotosByComponent.isEmpty()) {
            cloudRepository.updateTechnicalDemand(
                companyId = demand.companyId,
                demandId = demand.id,
                updates = mapOf(
                    "componentesUploadPendente" to true,
                    "componentesFotosErroUpload" to "Fotos locais dos componentes não encontradas no aparelho.",
                    "atualizadoEm" to System.currentTimeMillis()
                )
            )
            return
        }

        // Upload exceptions propagate to doWork's runCatching, leaving the demand document
        // untouched and requesting a retry.
        val uploadedByComponent = localPhotosByComponent.mapValues { (component, localUris) ->
            cloudRepository.uploadTechnicalDemandComponentPhotos(
                companyId = demand.companyId,
                demandId = demand.id,
                localPaths = localUris,
                componentName = component
            )
        }

        val completePhotosByComponent = components.associateWith { component ->
            buildList {
                addAll(demand.componentesFotosPorItem.valuesForComponent(component))
                addAll(uploadedByComponent.valuesForComponent(component))
            }.filter { it.isRemotePhoto() }.distinct()
        }.filterValues { it.isNotEmpty() }

        // Every changed component must end with at least one remote photo, otherwise nothing is
        // written and the run retries.
        val missingComponent = components.firstOrNull { completePhotosByComponent[it].isNullOrEmpty() }
        if (missingComponent != null) {
            throw IllegalStateException("Nenhuma foto remota foi criada para $missingComponent.")
        }

        // On success, the merged photos are written, the local photo lists are emptied, and the
        // pending flag and error message are cleared.
        val flatPhotos = completePhotosByComponent.values.flatten().distinct()
        cloudRepository.updateTechnicalDemand(
            companyId = demand.companyId,
            demandId = demand.id,
            updates = mapOf(
                "componentesFotos" to flatPhotos,
                "componentesFotosPorItem" to completePhotosByComponent,
                "componentesFotosUrlsPorItem" to completePhotosByComponent,
                "componentesFotosStoragePaths" to flatPhotos,
                "componentesFotosStoragePathsPorItem" to completePhotosByComponent,
                "componentesFotosLocais" to emptyList<String>(),
                "componentesFotosLocaisPorItem" to emptyMap<String, List<String>>(),
                "componentesUploadPendente" to false,
                "componentesFotosErroUpload" to "",
                "atualizadoEm" to System.currentTimeMillis()
            )
        )
    }

    /**
     * Exact key first, then the first key equal ignoring case, else an empty list.
     */
    private fun Map<String, List<String>>.valuesForComponent(component: String): List<String> =
        this[component]
            ?: entries.firstOrNull { it.key.equals(component, ignoreCase = true) }?.value
            ?: emptyList()

    /**
     * Content URIs are accepted without checking that they open. File URIs are checked through
     * their path, and anything else is treated as a plain filesystem path.
     */
    private fun isReadableLocalPhoto(value: String): Boolean {
        if (value.isBlank()) return false
        val uri = value.toUriOrNull()
        val scheme = uri?.scheme?.lowercase()
        return when (scheme) {
            "content" -> true
            "file" -> uri?.path?.let(::File)?.isFile == true
            else -> File(value).isFile
        }
    }

    /**
     * Values count as remote when they are storage paths under "empresas/" or HTTPS URLs, so local
     * URIs are dropped from the merge.
     */
    private fun String.isRemotePhoto(): Boolean =
        startsWith("empresas/", ignoreCase = true) ||
            startsWith("https://", ignoreCase = true)

    /**
     * A parse failure becomes null, which sends isReadableLocalPhoto to the plain-path check.
     */
    private fun String.toUriOrNull(): Uri? = runCatching { Uri.parse(this) }.getOrNull()
}
