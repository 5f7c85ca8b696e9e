/*
 * Renders the component-exchange section of a technical demand: a yes/no question, a summary of
 * the chosen components, per-component photo buttons and a dialog for picking components. All
 * selection and photo-capture state lives in MutableState holders and a snapshot map passed in by
 * the caller, so this class only reads them during composition and writes them from click
 * handlers. Answering "Sim" opens the picker. Answering "Não" clears the selection and discards
 * draft photos through the view model. A photo request stores the target demand and component in
 * the shared state before the camera permission request is launched, and the picker dialog hands
 * that same state on to separate helper objects.
 */
package com.example

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel
import java.io.File

internal class TechnicalDemandComponentsContent(
    private val showComponentPicker: MutableState<Boolean>,
    private val componentAnswer: MutableState<String>,
    private val selectedComponent: MutableState<String>,
    private val selectedComponents: MutableState<List<String>>,
    private val showComponentDetails: MutableState<Boolean>,
    private val demand: RemoteTechnicalDemand,
    private val viewModel: FieldCheckViewModel,
    private val componentPhotoDrafts: SnapshotStateMap<String, Map<String, List<String>>>,
    private val componentPhotoCount: Int,
    private val componentPhotoPathsByComponent: Map<String, List<String>>,
    private val context: Context,
    private val componentPhotoDemandId: MutableState<String?>,
    private val componentPhotoNameSaved: MutableState<String?>,
    private val componentPhotoTempPath: MutableState<String?>,
    private val componentCameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    private val componentCameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    private val componentPhotoName: MutableState<String?>,
    private val componentPhotoTempFile: MutableState<File?>,
    private val componentZoomFile: MutableState<File?>
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
                                // The question label. The two buttons below act as a single-choice
                                // toggle stored in componentAnswer as "sim" or "nao".
                                Text("Houve troca de componentes?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    val componentAnswer = componentAnswer.value
                                    // "Sim" records the answer and opens the picker at once. When
                                    // the answer is "sim", this button is drawn with the primary
                                    // colors and the other with surface colors.
                                    Button(
                                        onClick = {
                                            this@TechnicalDemandComponentsContent.componentAnswer.value = "sim"
                                            showComponentPicker.value = true
                                        },
                                        modifier = Modifier.weight(1f),
                                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                            containerColor = if (componentAnswer == "sim") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                                            contentColor = if (componentAnswer == "sim") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                                        )
                                    ) { Text("Sim") }
                                    // The "nao" path resets the typed text, the selection and the
                                    // details toggle. It then passes each component's draft paths
                                    // for this demand to removeComponentPhotoPaths. The draft
                                    // entry is removed only after that loop, because removing it
                                    // first would leave nothing to iterate. clearComponentPhotos
                                    // then runs for the whole demand. If no draft exists, the ?.
                                    // skips the loop.
                                    Button(
                                        onClick = {
                                            this@TechnicalDemandComponentsContent.componentAnswer.value = "nao"
                                            selectedComponent.value = ""
                                            selectedComponents.value = emptyList()
                                            showComponentDetails.value = false
                                            componentPhotoDrafts[demand.id]?.forEach { (nome, paths) ->
                                                viewModel.removeComponentPhotoPaths(demand, nome, paths)
                                            }
                                            componentPhotoDrafts.remove(demand.id)
                                            viewModel.clearComponentPhotos(demand)
                                        },
                                        modifier = Modifier.weight(1f),
                                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                            containerColor = if (componentAnswer == "nao") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                                            contentColor = if (componentAnswer == "nao") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                                        )
                                    ) { Text("Não") }
                                }

                                // Reads the state property directly, not the Row-scoped local, so
                                // this reflects the current answer. An empty answer shows neither
                                // block.
                                if (componentAnswer.value == "sim") {
                                    androidx.compose.material3.OutlinedButton(
                                        onClick = { showComponentPicker.value = true },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        Text("Selecionar componentes")
                                    }

                                    // With no component selected, an error hint replaces the
                                    // summary, since every chosen component needs a photo.
                                    if (selectedComponents.value.isEmpty()) {
                                        Text(
                                            "Selecione um componente para anexar a foto obrigatória.",
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    } else {
                                        // Captures the toggle value for this composition. The
                                        // TextButton flips the stored state from this snapshot, so
                                        // one click changes it from false to true, or back.
                                        val showComponentDetails = showComponentDetails.value
                                        Surface(
                                            modifier = Modifier.fillMaxWidth(),
                                            shape = RoundedCornerShape(12.dp),
                                            color = MaterialTheme.colorScheme.surface,
                                            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
                                        ) {
                                            // Summary of the selection with a toggle for the per-component details
                                            Row(
                                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // The component count comes from the selection list,
                                                // while the photo total is the componentPhotoCount
                                                // supplied by the caller and is not recomputed here.
                                                Text(
                                                    "${selectedComponents.value.size} componente(s), $componentPhotoCount foto(s)",
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    modifier = Modifier.weight(1f)
                                                )
                                                // The label reads "Detalhes" while collapsed and
                                                // "Ocultar" while expanded.
                                                TextButton(
                                                    onClick = {
                                                        this@TechnicalDemandComponentsContent.showComponentDetails.value = !showComponentDetails
                                                    }
                                                ) {
                                                    Text(if (showComponentDetails) "Ocultar" else "Detalhes")
                                                }
                                            }
                                        }

                                        // The collapsed view lists at most three names on one
                                        // ellipsized line and adds a count for the rest. For
                                        // example, five selections A to E give "A, B, C +2", while
                                        // two selections give "A, B" with no suffix.
                                        if (!showComponentDetails) {
                                            val compactList = selectedComponents.value.take(3)
                                            val extraCount = selectedComponents.value.size - compactList.size
                                            Text(
                                                text = compactList.joinToString(", ") + if (extraCount > 0) " +$extraCount" else "",
                                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f),
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        } else {
                                            // The expanded view builds one card per selected
                                            // component, in selection order.
                                            selectedComponents.value.forEach { comp ->
                                                val localPaths = componentPhotosForName(componentPhotoPathsByComponent, comp)
                                                // The remote photo list comes from the demand's
                                                // componentesFotosPorItem map and is used only as a
                                                // fallback for the count.
                                                val remotePaths = componentPhotosForName(demand.componentesFotosPorItem, comp)
                                                // Local photos take precedence over remote ones. For
                                                // example, 2 local and 3 remote photos show "2
                                                // foto(s)", while 0 local and 3 remote show "3
                                                // foto(s)". The two lists are not added together.
                                                val effectiveTotal = if (localPaths.isNotEmpty()) localPaths.size else remotePaths.size
                                                Surface(
                                                    modifier = Modifier.fillMaxWidth(),
                                                    shape = RoundedCornerShape(12.dp),
                                                    color = MaterialTheme.colorScheme.surface,
                                                    border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
                                                ) {
                                                    Column(
                                                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                                                        verticalArrangement = Arrangement.spacedBy(8.dp)
                                                    ) {
                                                        Row(
                                                            modifier = Modifier.fillMaxWidth(),
                                                            horizontalArrangement = Arrangement.SpaceBetween,
                                                            verticalAlignment = Alignment.CenterVertically
                                                        ) {
                                                            Text(
                                                                comp,
                                                                fontWeight = FontWeight.Bold,
                                                                style = MaterialTheme.typography.bodyMedium,
                                                                modifier = Modifier.weight(1f)
                                                            )
                                                            Text("$effectiveTotal foto(s)", style = MaterialTheme.typography.bodySmall)
                                                        }
                                                        // Only local paths get a button. The label is
                                                        // 1-based, so index 0 shows "Foto 1". A click stores
                                                        // a File for that path in componentZoomFile.
                                                        localPaths.forEachIndexed { index, path ->
                                                            TextButton(onClick = { componentZoomFile.value = File(path) }) {
                                                                Text("Foto ${index + 1}")
                                                            }
                                                        }
                                                        // The demand id, the demand, and both name holders
                                                        // are set before the permission request is launched.
                                                        // That way they already identify the target
                                                        // component when the permission result comes back.
                                                        // Each card's button writes its own comp, so the
                                                        // most recent click decides the target.
                                                        OutlinedButton(
                                                            onClick = {
                                                                // Remember which demand/component the next photo belongs to
                                                                componentPhotoDemandId.value = demand.id
                                                                componentPhotoDemand.value = demand
                                                                componentPhotoName.value = comp
                                                                componentPhotoNameSaved.value = comp
                                                                componentCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                                            },
                                                            modifier = Modifier.fillMaxWidth(),
                                                            shape = RoundedCornerShape(12.dp)
                                                        ) {
                                                            Text("Tirar foto")
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
        }
        // The picker opened by "Sim" and "Selecionar componentes": search a registered component,
        // add it (its photo is asked for at once) and save the exchange.
        if (showComponentPicker.value) {
            // Because it is remembered inside this if-block, the dropdown's expanded flag is
            // dropped whenever the picker closes and starts again as false the next time it opens.
            val showComponentDropdown = remember { mutableStateOf(false) }
            // The registered components are collected from the view model in a lifecycle-aware way
            // and recompose this dialog when the list changes.
            val components by viewModel.components.collectAsStateWithLifecycle()
            // The option names are sorted so that both the dropdown order and the first match
            // below are deterministic.
            val componentOptions = components.map { it.nome }.sorted()
            val typed = selectedComponent.value.trim()
            // This is a case-insensitive substring filter on the trimmed text. An empty text
            // matches every option, because every string contains "".
            val filteredComponents = componentOptions.filter { it.contains(typed, ignoreCase = true) }
            // The text is trimmed and then matched exactly, ignoring case, so " bomba " matches a
            // registered "Bomba". The value is null when the typed text is only a partial match or
            // names nothing registered.
            val selectedRegisteredComponent = componentOptions.firstOrNull { it.equals(typed, ignoreCase = true) }
            // This holds per-component photo counts for the confirm button, using the same rule as
            // the cards: the local list if it is non-empty, otherwise the remote one. For example,
            // a component with no local photos and 1 remote photo maps to 1.
            val componentPhotoCountByComponent = selectedComponents.value.associateWith { comp ->
                componentPhotosForName(componentPhotoPathsByComponent, comp)
                    .ifEmpty { componentPhotosForName(demand.componentesFotosPorItem, comp) }.size
            }
            // Dismissing outside the dialog and pressing "Cancelar" share the same
            // HideComponentPicker handler, so both close the picker the same way.
            AlertDialog(
                onDismissRequest = HideComponentPicker(showComponentPicker),
                title = { Text("Componentes trocados") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The menu box controls its expanded state through showComponentDropdown,
                        // which the content below also receives so it can close the menu.
                        ExposedDropdownMenuBox(
                            expanded = showComponentDropdown.value,
                            onExpandedChange = { showComponentDropdown.value = it }
                        ) {
                            // The content receives the filtered options together with the same
                            // selection and photo-capture holders, so a choice made there reaches
                            // the same state as the buttons in this class.
                            ComponentDropdownMenuBoxContent(
                                selectedComponent, showComponentDropdown, filteredComponents, selectedComponents,
                                componentAnswer, context, componentPhotoDemandId, componentPhotoNameSaved,
                                componentPhotoTempPath, componentCameraLauncher, componentCameraPermissionLauncher,
                                demand, componentPhotoDemand, componentPhotoName, componentPhotoTempFile
                            )
                        }
                        // The handler is rebuilt on each recomposition with the current
                        // selectedRegisteredComponent, so it always acts on the latest exact match
                        // for the typed text.
                        OutlinedButton(
                            onClick = AddComponentAndRequestPhoto(
                                context, selectedRegisteredComponent, demand, selectedComponent, showComponentDropdown,
                                selectedComponents, componentAnswer, componentCameraPermissionLauncher,
                                componentPhotoDemand, componentPhotoDemandId, componentPhotoName,
                                componentPhotoNameSaved, componentCameraLauncher, componentPhotoTempFile,
                                componentPhotoTempPath
                            ),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Adicionar") }
                        // Lists the current selection inline, or shows nothing while the list is
                        // empty.
                        Text(selectedComponents.value.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                    }
                },
                confirmButton = { ComponentSwapButtonContent(
                    selectedComponents, selectedComponent, context, selectedRegisteredComponent, showComponentDropdown,
                    componentPhotoCountByComponent, componentAnswer, componentPhotoDemandId, componentPhotoNameSaved,
                    componentPhotoTempPath, componentCameraLauncher, componentCameraPermissionLauncher, demand,
                    viewModel, componentPhotoPathsByComponent, showComponentPicker, componentOptions,
                    componentPhotoDemand, componentPhotoName, componentPhotoTempFile
                )() },
                dismissButton = { TextButton(onClick = HideComponentPicker(showComponentPicker)) { Text("Cancelar") } }
            )
        }
    }

}
