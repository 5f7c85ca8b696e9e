package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteTechnicalDemand
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val cloudRepository: FirebaseCloudRepository = FirebaseCloudRepository()

    private val _technicalDemands = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())
    private val _technicalDemandHistory = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())
    private val _lastSyncError = MutableStateFlow<String?>(null)

    // Retries the component photo uploads of pending technical demands and records the outcome.
    // Returns the number of demands that succeeded and failed.
    private suspend fun retryPendingTechnicalDemandComponentUploads(): Pair<Int, Int> {
        var success = 0
        var failed = 0
        // History comes first, so when a demand is in both lists, distinctBy keeps the history
        // copy.
        val pending = (_technicalDemandHistory.value + _technicalDemands.value)
            .distinctBy { it.id }
            .filter { demand ->
                demand.componentesUploadPendente &&
                    demand.componentesFotosLocaisPorItem.isNotEmpty() &&
                    demand.houveTrocaComponentes == true
            }
        for (demand in pending) {
            val components = demand.componentesTrocados
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            // Paths that are blank or whose file is absent are dropped, and components left empty
            // are removed.
            val localPhotos = demand.componentesFotosLocaisPorItem
                .mapValues { (_, paths) -> paths.map { it.trim() }.filter { path -> path.isNotBlank() && File(path).exists() }.distinct() }
                .filterValues { it.isNotEmpty() }
            // The pending flag stays true so the next retry picks this demand up again. It counts
            // as failed.
            if (components.isEmpty() || localPhotos.isEmpty()) {
                val message = "Fotos locais dos componentes não encontradas no aparelho."
                cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, mapOf(
                    "componentesUploadPendente" to true,
                    "componentesFotosErroUpload" to message,
                    "atualizadoEm" to System.currentTimeMillis()
                ))
                _lastSyncError.value = message
                failed += 1
                continue
            }
            val uploadErrors = mutableListOf<String>()
            val uploadedByComponent = linkedMapOf<String, List<String>>()
            // Each component is caught separately, so one failure does not stop the rest. A failed
            // component maps to an empty list.
            localPhotos.forEach { (component, paths) ->
                runCatching {
                    cloudRepository.uploadTechnicalDemandComponentPhotos(
                        demand.companyId,
                        demand.id,
                        paths,
                        component
                    )
                }
                    .onFailure { uploadErrors += "$component: ${it.message ?: it.javaClass.simpleName}" }
                    .getOrDefault(emptyList())
                    .let { urls -> uploadedByComponent[component] = urls }
            }
            // Looks up the exact component key first, then a case-insensitive match. Old and new
            // refs pass isRemoteComponentPhotoRef and are deduplicated. Components left with no
            // refs are dropped.
            val finalUrlsByComponent = components.associateWith { component ->
                val oldUrls = demand.componentesFotosPorItem[component]
                    ?: demand.componentesFotosPorItem.entries.firstOrNull { it.key.equals(component, true) }?.value
                    ?: emptyList()
                val newUrls = uploadedByComponent[component]
                    ?: uploadedByComponent.entries.firstOrNull { it.key.equals(component, true) }?.value
                    ?: emptyList()
                (oldUrls.filter(::isRemoteComponentPhotoRef) + newUrls.filter(::isRemoteComponentPhotoRef))
                    .distinct()
            }.filterValues { it.isNotEmpty() }
            val finalUrls = finalUrlsByComponent.values.flatten().distinct()
            // A listed component with no ref blocks success even when every upload returned
            // without error.
            val missingComponent = components.firstOrNull { finalUrlsByComponent[it].isNullOrEmpty() }
            if (uploadErrors.isEmpty() && missingComponent == null) {
                cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, mapOf(
                    "componentesFotos" to finalUrls,
                    "componentesFotosPorItem" to finalUrlsByComponent,
                    "componentesFotosUrlsPorItem" to finalUrlsByComponent,
                    "componentesFotosStoragePaths" to finalUrls,
                    "componentesFotosStoragePathsPorItem" to finalUrlsByComponent,
                    "componentesFotosErroUpload" to "",
                    "componentesUploadPendente" to false,
                    "atualizadoEm" to System.currentTimeMillis()
                ))
                val updatedDemand = demand.copy(
                    componentesFotos = finalUrls,
                    componentesFotosPorItem = finalUrlsByComponent,
                    componentesUploadPendente = false,
                    componentesFotosErroUpload = ""
                )
                // Only the history copy is replaced. _technicalDemands keeps the old values.
                _technicalDemandHistory.value = sortTechnicalDemandHistory(
                    _technicalDemandHistory.value.filterNot { it.id == demand.id } + updatedDemand
                )
                // Every success or failure overwrites this, so the last demand processed decides
                // its final value.
                _lastSyncError.value = null
                success += 1
            } else {
                // Upload errors take precedence. For example, "A: timeout" and "B: IOException"
                // give "A: timeout | B: IOException". Otherwise the first component without a ref
                // is named.
                val message = uploadErrors.joinToString(" | ").ifBlank { "Sem URL enviada para $missingComponent" }
                cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, mapOf(
                    "componentesUploadPendente" to true,
                    "componentesFotosErroUpload" to message,
                    "atualizadoEm" to System.currentTimeMillis()
                ))
                _lastSyncError.value = message
                failed += 1
            }
        }
        return success to failed
    }

}
