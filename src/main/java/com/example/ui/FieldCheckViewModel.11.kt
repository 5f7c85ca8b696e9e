package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteTechnicalDemand
import kotlinx.coroutines.flow.StateFlow

class FieldCheckViewModel(
    application: Application,
    private val cloudRepository: FirebaseCloudRepository,
    val components: StateFlow<List<RemoteComponent>>
) : AndroidViewModel(application) {

    // Saves a technical demand's component exchange: writes the initial updates, uploads the new
    // local photos of each component and then writes the merged photo references.
    private suspend fun persistDemandComponentExchange(
        demand: RemoteTechnicalDemand,
        hadComponentExchange: Boolean,
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>>
    ) {
        val safeDraft = cleanComponentExchange(components, photoPathsByComponent)
        // Without an exchange the cleaned draft is ignored, so nothing is uploaded.
        val safeComponents = if (hadComponentExchange) safeDraft.components else emptyList()
        val safePhotoPathsByComponent = if (hadComponentExchange) safeDraft.photoPathsByComponent else emptyMap()
        val safeLocalPhotoPaths = safePhotoPathsByComponent.values.flatten().distinct()

        val pendingUpdates = mutableMapOf<String, Any>(
            "houveTrocaComponentes" to hadComponentExchange,
            "componentesTrocados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesSelecionados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesSubstituidos" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesFotosLocais" to if (hadComponentExchange) safeLocalPhotoPaths else emptyList<String>(),
            "componentesFotosLocaisPorItem" to if (hadComponentExchange) safePhotoPathsByComponent else emptyMap<String, List<String>>(),
            "componentesFotoObrigatoria" to hadComponentExchange,
            "componentesUploadPendente" to (hadComponentExchange && safeLocalPhotoPaths.isNotEmpty()),
            "componentesFotosErroUpload" to "",
            "atualizadoEm" to System.currentTimeMillis()
        )
        // Remote photo fields are cleared only when no exchange happened. With an exchange they
        // stay as they are until the final write.
        if (!hadComponentExchange) {
            pendingUpdates["componentesFotos"] = emptyList<String>()
            pendingUpdates["componentesFotosPorItem"] = emptyMap<String, List<String>>()
            pendingUpdates["componentesFotosUrlsPorItem"] = emptyMap<String, List<String>>()
            pendingUpdates["componentesFotosStoragePaths"] = emptyList<String>()
            pendingUpdates["componentesFotosStoragePathsPorItem"] = emptyMap<String, List<String>>()
        }
        // This first write runs before any upload, so the stored demand already shows the selected
        // components and the pending-upload flag, and clears the previous upload error, even if an
        // upload fails.
        cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, pendingUpdates)

        val uploadErrors = mutableListOf<String>()
        val uploadedPhotoUrlsByComponent = mutableMapOf<String, List<String>>()
        safePhotoPathsByComponent.forEach { (component, paths) ->
            val previousLocalPaths = demand.componentesFotosLocaisPorItem[component].orEmpty()
            // Paths the demand already lists locally for this component are skipped, so only newly
            // added photos are uploaded.
            val pathsToUpload = paths.filter { path -> path !in previousLocalPaths }
            if (pathsToUpload.isEmpty()) {
                uploadedPhotoUrlsByComponent[component] = emptyList()
            } else {
                // Each component's upload is caught on its own, so one failure does not stop the
                // others. The error is recorded as "component: message".
                try {
                    val urls = cloudRepository.uploadTechnicalDemandComponentPhotos(
                        demand.companyId,
                        demand.id,
                        pathsToUpload,
                        component
                    )
                    uploadedPhotoUrlsByComponent[component] = urls
                } catch (error: Throwable) {
                    uploadErrors += "$component: ${error.message ?: error.javaClass.simpleName}"
                    uploadedPhotoUrlsByComponent[component] = emptyList()
                }
            }
        }

        // Existing remote references and new URLs are combined, kept only if they pass
        // isRemoteComponentPhotoRef, and deduplicated. Components no longer selected are dropped,
        // and so are those left empty. For example, existing [a] plus uploaded [a, b] gives [a,
        // b].
        val mergedPhotoUrlsByComponent = if (hadComponentExchange) {
            safeComponents.associateWith { component ->
                (demand.componentesFotosPorItem[component].orEmpty() + uploadedPhotoUrlsByComponent[component].orEmpty())
                    .filter(::isRemoteComponentPhotoRef)
                    .distinct()
            }.filterValues { paths -> paths.isNotEmpty() }
        } else {
            emptyMap()
        }
        val mergedLocalPhotoPathsByComponent = if (hadComponentExchange) {
            safeComponents.associateWith { component ->
                safePhotoPathsByComponent[component].orEmpty()
            }.filterValues { paths -> paths.isNotEmpty() }
        } else {
            emptyMap()
        }
        val mergedPhotoUrls = mergedPhotoUrlsByComponent.values.flatten().distinct()
        val mergedLocalPhotoPaths = mergedLocalPhotoPathsByComponent.values.flatten().distinct()
        // Pending stays true after any upload error, or when local photos exist but no remote
        // reference survived the merge. For example, one local photo, no error and no URLs gives
        // true.
        val hasUploadPending = hadComponentExchange && (uploadErrors.isNotEmpty() || (mergedLocalPhotoPaths.isNotEmpty() && mergedPhotoUrls.isEmpty()))

        val finalUpdates = mapOf(
            "houveTrocaComponentes" to hadComponentExchange,
            "componentesTrocados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
                        "componentesSelecionados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesSubstituidos" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesFotos" to mergedPhotoUrls,
            "componentesFotosLocais" to mergedLocalPhotoPaths,
            "componentesFotosPorItem" to mergedPhotoUrlsByComponent,
            "componentesFotosUrlsPorItem" to mergedPhotoUrlsByComponent,
            "componentesFotosStoragePaths" to mergedPhotoUrls,
            "componentesFotosStoragePathsPorItem" to mergedPhotoUrlsByComponent,
            "componentesFotosLocaisPorItem" to mergedLocalPhotoPathsByComponent,
            "componentesFotoObrigatoria" to hadComponentExchange,
            "componentesUploadPendente" to hasUploadPending,
            "componentesFotosErroUpload" to uploadErrors.takeIf { it.isNotEmpty() }?.joinToString(" | "),
            "atualizadoEm" to System.currentTimeMillis()
        )
        cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, finalUpdates)
    }

}
