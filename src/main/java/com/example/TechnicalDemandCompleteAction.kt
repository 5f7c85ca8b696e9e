/*
 * Validates and submits a technical demand's completion. It merges stored and drafted component
 * photo paths and unions component names from three sources. It then runs four ordered checks,
 * each of which ends in a long toast and a return on failure. Only if all of them pass does it
 * finish the demand, through either the component-exchange path or the plain path.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel

internal class TechnicalDemandCompleteAction(
    private val allowChecklist: Boolean,
    private val hasCompletedChecklist: Boolean,
    private val demand: RemoteTechnicalDemand,
    private val componentPhotoDrafts: SnapshotStateMap<String, Map<String, List<String>>>,
    private val allowJustification: Boolean,
    private val allowComponentExchange: Boolean,
    private val context: Context,
    private val viewModel: FieldCheckViewModel,
    private val selectedComponents: MutableState<List<String>>,
    private val componentAnswer: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val hasChecklistEvidence = allowChecklist && hasCompletedChecklist
        // Stored local paths that fail isValidPhotoPath are dropped, as are components left with
        // no paths.
        val demandComponentPhotos = demand.componentesFotosLocaisPorItem
            .mapValues { (_, paths) -> paths.filter(::isValidPhotoPath) }
            .filterValues { it.isNotEmpty() }
        // Drafts are looked up by this demand's id; merged lists are trimmed, blanks dropped and
        // duplicates removed, so [" a", "a", ""] becomes [a].
        val liveComponentPhotoPathsByComponent = mergeComponentPhotoMaps(
            demandComponentPhotos,
            componentPhotoDrafts[demand.id] ?: emptyMap()
        ).mapValues { (_, paths) ->
            paths.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        }.filterValues { it.isNotEmpty() }
        // Union of the selection, photographed components and recorded exchanges, trimmed and
        // deduplicated.
        val finalComponents = (selectedComponents.value +
            liveComponentPhotoPathsByComponent.keys +
            demand.componentesTrocados)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // Local photos take precedence over the ones already uploaded for the component.
        fun finalPhotosForComponent(component: String): Int {
            val localPhotos = componentPhotosForName(liveComponentPhotoPathsByComponent, component)
            val remotePhotos = componentPhotosForName(demand.componentesFotosPorItem, component)
            return if (localPhotos.isNotEmpty()) localPhotos.size else remotePhotos.size
        }

        // First component whose local and remote photo counts are both zero, or null.
        val missingComponentPhoto = finalComponents.firstOrNull { component ->
            finalPhotosForComponent(component) == 0
        }
        // True for any answer other than "sim", blank included, when there are no components and
        // no live photos; when true, checks 2 and 3 are skipped.
        val answerIsNoWithoutSelectedComponents =
            componentAnswer.value != "sim" &&
                finalComponents.isEmpty() &&
                liveComponentPhotoPathsByComponent.isEmpty()
        // Counts as evidence only when exchange is enabled, at least one component exists and each
        // component has a photo.
        val hasComponentExchange = allowComponentExchange && !answerIsNoWithoutSelectedComponents &&
            finalComponents.isNotEmpty() &&
            missingComponentPhoto == null
        val hasJustification = allowJustification && demand.conclusaoJustificativa.isNotBlank()

        // Check 1: exchange is enabled, the question is unanswered and there are no components.
        if (allowComponentExchange && componentAnswer.value.isBlank() && finalComponents.isEmpty()) {
            Toast.makeText(context, "Informe se houve troca de componentes antes de finalizar.", Toast.LENGTH_LONG).show()
            return
        }
        // Check 2: for example, an answer of "sim" with no components lands here.
        if (!answerIsNoWithoutSelectedComponents && finalComponents.isEmpty()) {
            Toast.makeText(context, "Adicione pelo menos um componente trocado.", Toast.LENGTH_LONG).show()
            return
        }
        // Check 3 names the first component without photos.
        if (!answerIsNoWithoutSelectedComponents && missingComponentPhoto != null) {
            Toast.makeText(context, "Tire pelo menos uma foto do componente $missingComponentPhoto.", Toast.LENGTH_LONG).show()
            return
        }
        // Check 4 needs at least one enabled kind of evidence; a justification counts only if it
        // is non-blank.
        if (!hasChecklistEvidence && !hasComponentExchange && !hasJustification) {
            Toast.makeText(
                context,
                "Preencha pelo menos uma opção habilitada nesta demanda antes de finalizar.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (hasComponentExchange) {
            // The draft is saved before finishing, with the same components and photo map.
            viewModel.saveDemandComponentExchangeDraft(
                demand = demand,
                components = finalComponents,
                componentPhotoPathsByComponent = liveComponentPhotoPathsByComponent
            )
            // The callback's message, or a default when it is null, is shown in a toast.
            viewModel.finishDemandServiceWithComponentExchange(
                demand = demand,
                components = finalComponents,
                componentPhotoPathsByComponent = liveComponentPhotoPathsByComponent
            ) { _, message ->
                Toast.makeText(context, message ?: "Demanda concluída.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Only the exact answer "nao" records an explicit no-exchange before the plain finish.
            if (allowComponentExchange && componentAnswer.value == "nao") {
                viewModel.saveDemandComponentExchange(demand, false, emptyList(), emptyMap())
            }
            viewModel.finishDemandService(demand)
            Toast.makeText(context, "Demanda concluída.", Toast.LENGTH_SHORT).show()
        }
    }

}
