package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.firebase.RemoteTechnicalDemand
import kotlinx.coroutines.launch

class FieldCheckViewModel : ViewModel() {
    fun finishDemandServiceWithComponentExchange(
        exchange: ComponentExchangeDraft,
        demand: RemoteTechnicalDemand,
        onResult: ((Boolean, String?) -> Unit)?
    ) {
        viewModelScope.launch {
            // One timestamp feeds every completion field, both locally and remotely. Only the
            // failure update uses a fresh time.
            val finishedAt = System.currentTimeMillis()
            val cleanComponents = exchange.components
            val cleanPhotoPathsByComponent = exchange.photoPathsByComponent
            // Paths shared between components appear once, for example {A:[p1,p2], B:[p2]} gives
            // [p1,p2].
            val localPhotoPaths = cleanPhotoPathsByComponent.values.flatten().distinct()

            val optimisticLockedDemand = demand.copy(
                componentesTrocados = cleanComponents,
                houveTrocaComponentes = true,
                componentesFotosLocais = localPhotoPaths,
                componentesFotosLocaisPorItem = cleanPhotoPathsByComponent,
                completedAt = finishedAt,
                status = "concluida"
            )

            // The demand leaves the active list and enters history immediately, before anything is
            // written remotely.
            _technicalDemands.value = _technicalDemands.value.filterNot { it.id == demand.id }
            _technicalDemandHistory.value = sortTechnicalDemandHistory(
                _technicalDemandHistory.value.filterNot { it.id == demand.id } + optimisticLockedDemand
            )
            // The caller is told the operation succeeded before any remote write runs. Any later
            // failure shows up only through _lastSyncError, never through onResult.
            onResult?.invoke(true, null)
            _isSyncing.value = true

            var uploadCompleted = false
            val syncResult = runCatching {
                cloudRepository.updateTechnicalDemand(
                    companyId = demand.companyId,
                    demandId = demand.id,
                    fields = mapOf(
                        "status" to "concluida",
                        "houveTrocaComponentes" to true,
                        "componentesTrocados" to cleanComponents,
                        "componentesSelecionados" to cleanComponents,
                        "componentesSubstituidos" to cleanComponents,
                        "componentesFotosLocais" to localPhotoPaths,
                        "componentesFotosLocaisPorItem" to cleanPhotoPathsByComponent,
                        "componentesFotoObrigatoria" to true,
                        "componentesUploadPendente" to localPhotoPaths.isNotEmpty(),
                        "atendimentoFimEm" to finishedAt,
                        "atendimentoFinalEm" to finishedAt,
                        "atendimentoEncerradoEm" to finishedAt,
                        "concluidaEm" to finishedAt,
                        "completedAt" to finishedAt,
                        "atualizadoEm" to finishedAt
                    )
                )
                // The draft is discarded only after the first remote update succeeds. If that
                // update throws, the draft stays for a retry.
                componentExchangeDrafts.remove(demand.id)

                val errors = mutableListOf<String>()
                // Each component is uploaded on its own. A failure records its message and yields
                // an empty list, so the remaining components are still attempted.
                val uploadedByComponent = cleanPhotoPathsByComponent.mapValues { (component, paths) ->
                    runCatching {
                        cloudRepository.uploadTechnicalDemandComponentPhotos(demand.companyId, demand.id, paths, component)
                    }.onFailure { upload ->
                        errors += "${component}: ${upload.message ?: upload::class.java.simpleName}"
                    }.getOrDefault(emptyList())
                }
                // Remote photo refs already on the demand plus the newly uploaded ones, per component
                val uploadedMap: Map<String, List<String>> = cleanComponents.associateWith { component ->
                    val existing = demand.componentesFotosPorItem[component]
                        ?: demand.componentesFotosPorItem.entries.firstOrNull { it.key.equals(component, ignoreCase = true) }?.value
                        ?: emptyList()
                    val onlyNewUploads = uploadedByComponent[component].orEmpty()
                    (existing.filter(::isRemoteComponentPhotoRef) + onlyNewUploads.filter(::isRemoteComponentPhotoRef)).distinct()
                }

                val photosByComponent: Map<String, List<String>> = uploadedMap.filterValues { it.isNotEmpty() }
                val allRemotePhotos = photosByComponent.values.flatten().distinct()
                // This is null when every component has a remote photo, and also when
                // cleanComponents is empty.
                val missingComponent = cleanComponents.firstOrNull { photosByComponent[it].isNullOrEmpty() }

                // Completion needs both no upload error and at least one remote reference for
                // every component. A component whose upload failed blocks completion even if it
                // already had remote photos.
                if (errors.isEmpty() && missingComponent == null) {
                    cloudRepository.updateTechnicalDemand(
                        companyId = demand.companyId,
                        demandId = demand.id,
                        fields = mapOf(
                            "status" to "concluida",
                            "houveTrocaComponentes" to true,
                            "componentesTrocados" to cleanComponents,
                            "componentesSelecionados" to cleanComponents,
                            "componentesSubstituidos" to cleanComponents,
                            "componentesFotos" to allRemotePhotos,
                            "componentesFotosLocais" to localPhotoPaths,
                            "componentesFotosPorItem" to photosByComponent,
                            "componentesFotosUrlsPorItem" to photosByComponent,
                            "componentesFotosStoragePaths" to allRemotePhotos,
                            "componentesFotosStoragePathsPorItem" to photosByComponent,
                            "componentesFotosLocaisPorItem" to cleanPhotoPathsByComponent,
                            "componentesFotoObrigatoria" to true,
                            "componentesFotosErroUpload" to "",
                            "componentesUploadPendente" to false,
                            "atendimentoFimEm" to finishedAt,
                            "atendimentoFinalEm" to finishedAt,
                            "atendimentoEncerradoEm" to finishedAt,
                            "concluidaEm" to finishedAt,
                            "completedAt" to finishedAt,
                            "atualizadoEm" to finishedAt
                        )
                    )
                } else {
                    // Upload errors are joined in component order, for example "A: timeout | B:
                    // IOException". The missing-component text is used only when every upload call
                    // returned without throwing.
                    val uploadMessage = errors.joinToString(" | ").ifBlank { "Sem URL enviada para $missingComponent" }
                    // These fields omit status and the completion timestamps, so the remote record
                    // keeps the "concluida" status and times from the first update, with
                    // componentesUploadPendente set to true.
                    cloudRepository.updateTechnicalDemand(
                        companyId = demand.companyId,
                        demandId = demand.id,
                        fields = mapOf(
                            "houveTrocaComponentes" to true,
                            "componentesTrocados" to cleanComponents,
                            "componentesSelecionados" to cleanComponents,
                            "componentesSubstituidos" to cleanComponents,
                            "componentesFotosLocais" to localPhotoPaths,
                            "componentesFotosLocaisPorItem" to cleanPhotoPathsByComponent,
                            "componentesFotoObrigatoria" to true,
                            "componentesUploadPendente" to true,
                            "componentesFotosErroUpload" to uploadMessage,
                            "atualizadoEm" to System.currentTimeMillis()
                        )
                    )
                    // Upload incomplete: keep the demand pending and stop here
                    _lastSyncError.value = uploadMessage
                    return@runCatching
                }

                // This replaces the optimistic history entry with one carrying the remote photo
                // references.
                val lockedOptimisticDemand = optimisticLockedDemand.copy(
                    componentesTrocados = cleanComponents,
                    houveTrocaComponentes = true,
                    componentesFotos = allRemotePhotos,
                    componentesFotosLocais = localPhotoPaths,
                    componentesFotosPorItem = photosByComponent,
                    componentesFotosLocaisPorItem = cleanPhotoPathsByComponent,
                    completedAt = finishedAt,
                    status = "concluida"
                )
                _technicalDemandHistory.value = sortTechnicalDemandHistory(
                    _technicalDemandHistory.value.filterNot { it.id == demand.id } + lockedOptimisticDemand
                )
                uploadCompleted = true
                // A failed notification is swallowed and does not affect the sync error state.
                runCatching {
                    cloudRepository.addTechnicalDemandNotification(
                        companyId = demand.companyId,
                        demandId = demand.id,
                        demand = demand,
                        eventType = "atendimento_finalizado",
                        message = "${demand.technicianName} finalizou o atendimento da demanda ${demand.codigo}."
                    )
                }
                // If the refresh throws, the outer runCatching fails and sets _lastSyncError even
                // though the upload completed.
                refreshTechnicalDemands()
            }
            syncResult.onSuccess { if (uploadCompleted) _lastSyncError.value = null }
                .onFailure { error -> _lastSyncError.value = error.message ?: error::class.java.simpleName }
            _isSyncing.value = false
        }
    }
}
