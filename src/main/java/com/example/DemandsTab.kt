/*
 * Shows a technician's active and past demands as cards, with one set of remembered states shared
 * by every card; which card is open decides where the actions apply. Camera results go into
 * per-demand photo drafts, merged with the photos each demand already holds before its card shows
 * them. The checklist picker, justification and zoom dialogs are drawn after the list and read the
 * same shared states the cards set.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.database.RecordStatus
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel
import com.example.ui.theme.FieldError
import com.example.ui.theme.FieldMuted
import com.example.ui.theme.FieldSecondary
import com.example.utils.LocationHelper
import java.io.File

/**
 * The DEMANDAS tab: the technician's active demands and their history, each a card that opens on a tap, with the
 * checklist picker, the justification dialog, the photo zoom and the camera and location permission requests.
 */
@Composable
internal fun DemandsTab(viewModel: FieldCheckViewModel) {
    val context = LocalContext.current
    // Demands and history are separate flows, shown as two sections and joined below to find the
    // opened card.
    val demands by viewModel.technicalDemands.collectAsStateWithLifecycle()
    val history by viewModel.technicalDemandHistory.collectAsStateWithLifecycle()
    val focusedDemandId by viewModel.focusedTechnicalDemandId.collectAsStateWithLifecycle()
    val records by viewModel.records.collectAsStateWithLifecycle()
    val checklistModels by viewModel.checklistModels.collectAsStateWithLifecycle()
    val justifications by viewModel.justifications.collectAsStateWithLifecycle()
    val company by viewModel.selectedCompany.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val zoomedImagePath by viewModel.zoomedImagePath.collectAsStateWithLifecycle()

    // One set of states for the whole list: only the card whose demand is opened shows its actions.
    val openedDemandId = remember { mutableStateOf(focusedDemandId) }
    // Flags for the checklist picker and the component picker and details, set from inside the
    // open card.
    val showChecklistPicker = remember { mutableStateOf(false) }
    val showComponentPicker = remember { mutableStateOf(false) }
    val showComponentDetails = remember { mutableStateOf(false) }
    // Exchange answers for the open card, reset from its demand each time another card opens.
    val selectedComponents = remember { mutableStateOf(emptyList<String>()) }
    val componentAnswer = remember { mutableStateOf("") }
    val selectedComponent = remember { mutableStateOf("") }
    // Photos taken in this composition, keyed by demand id and then component name; a state map,
    // so adding one recomposes the cards. They are lost when this composable leaves composition.
    val componentPhotoDrafts = remember { mutableStateMapOf<String, Map<String, List<String>>>() }
    // Set by requestComponentPhoto before the camera or permission request starts, and read by the
    // launcher callbacks once it returns.
    val componentPhotoDemand = remember { mutableStateOf<RemoteTechnicalDemand?>(null) }
    val componentPhotoDemandId = remember { mutableStateOf<String?>(null) }
    val componentPhotoName = remember { mutableStateOf<String?>(null) }
    val componentPhotoNameSaved = remember { mutableStateOf<String?>(null) }
    val componentPhotoTempPath = remember { mutableStateOf<String?>(null) }
    val componentPhotoTempFile = remember { mutableStateOf<File?>(null) }
    // A non-null file opens the zoom dialog at the end.
    val componentZoomFile = remember { mutableStateOf<File?>(null) }
    // A non-null demand opens the justification dialog; the states after it hold that dialog's
    // choice and observation.
    val demandToJustify = remember { mutableStateOf<RemoteTechnicalDemand?>(null) }
    val demandJustification = remember { mutableStateOf("") }
    val demandJustificationId = remember { mutableStateOf<String?>(null) }
    val demandConclusionObservation = remember { mutableStateOf("") }
    val demandConclusionObservationVisible = remember { mutableStateOf(false) }
    val demandJustificationExpanded = remember { mutableStateOf(false) }

    // The photo lands in the file requestComponentPhoto made; it joins the drafts of its demand and component.
    val componentCameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val demandId = componentPhotoDemandId.value
        val component = componentPhotoName.value
        val path = componentPhotoTempPath.value
        // All four must hold, so a cancelled shot reporting saved false adds nothing. The path
        // joins the drafts through mergeComponentPhotoMaps: drafts {"Bomba": [p1]} plus a new
        // "bomba" photo p2 become {"Bomba": [p1, p2]}.
        if (saved && demandId != null && component != null && path != null) {
            componentPhotoDrafts[demandId] =
                mergeComponentPhotoMaps(componentPhotoDrafts[demandId].orEmpty(), mapOf(component to listOf(path)))
        }
    }
    // Once the camera is allowed, the photo noted for a demand and component is asked for again.
    lateinit var componentCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    // lateinit because the callback passes this same launcher on to requestComponentPhoto; the
    // callback only runs after the assignment is done. A denial does nothing, and the noted demand
    // and component stay set.
    componentCameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val demand = componentPhotoDemand.value
        val component = componentPhotoName.value
        if (granted && demand != null && component != null) {
            requestComponentPhoto(
                context, componentCameraPermissionLauncher, componentPhotoDemand, componentPhotoDemandId,
                componentPhotoName, componentPhotoNameSaved, componentCameraLauncher, componentPhotoTempFile,
                componentPhotoTempPath, demand, component
            )
        }
    }
    // The route buttons of an opened card read the GPS: the location permission is asked for first.
    val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // The grant result is ignored here; nothing retries after a denial except opening another
    // card.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    // Joined so a card can be opened from either section.
    val allDemands = demands + history
    // Null when the opened id is in neither list, which keeps the checklist picker hidden.
    val openedDemand = allDemands.firstOrNull { it.id == openedDemandId.value }
    // A focus set elsewhere opens that card; a null focus leaves the open card as it is.
    LaunchedEffect(focusedDemandId) { focusedDemandId?.let { openedDemandId.value = it } }
    // Runs on first composition and each time another card opens, using openedDemand from that
    // recomposition.
    LaunchedEffect(openedDemandId.value) {
        // A newly opened card starts from the exchange its demand has saved.
        componentAnswer.value = when (openedDemand?.houveTrocaComponentes) { true -> "sim"; false -> "nao"; null -> "" }
        // The saved answer maps true to "sim", false to "nao" and null to empty, and the saved
        // exchanged components are loaded; the picked component and the details panel are cleared.
        selectedComponents.value = openedDemand?.componentesTrocados.orEmpty()
        selectedComponent.value = ""
        showComponentDetails.value = false
        // Either permission counts, so coarse alone is enough; with neither, the request goes out
        // each time a card opens.
        val granted = locationPermissions.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (openedDemand != null && !granted) locationPermissionLauncher.launch(locationPermissions)
    }
    // A model with no contract ids applies to every demand; otherwise only listed contracts get
    // it, so a model for "c1" is offered only on demands of contract "c1".
    fun checklistsFor(demand: RemoteTechnicalDemand): List<RemoteChecklistModel> =
        checklistModels.filter { it.contractIds.isEmpty() || demand.contractId in it.contractIds }
    // Falls back to "equipamento" when there is no company or no type, with the first letter
    // capitalized.
    val operationPointLabel = (company?.operationPointType ?: "equipamento").replaceFirstChar { it.titlecase() }

    // A plain scrolling Column, not a lazy list, so every card of both sections is composed.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Minhas demandas", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Disabled while a sync runs.
            TextButton(onClick = { viewModel.refreshDemandsFromCloud() }, enabled = !isSyncing) { Text("Atualizar") }
        }
        // Both sections go through the same loop; an empty one shows "Nenhuma demanda." in a faded
        // colour.
        listOf("Demandas ativas" to demands, "Histórico" to history).forEach { (title, list) ->
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (list.isEmpty()) Text("Nenhuma demanda.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f))
            list.forEach { demand ->
                key(demand.id) {
                    // Status is compared as text; only "concluida" counts as concluded.
                    val concluded = demand.status == "concluida"
                    // Checklist records linked to this demand by technicalDemandId.
                    val demandChecklists = records.filter { it.technicalDemandId == demand.id }
                    // Saved photos come first and this composition's drafts after, with names
                    // joined ignoring case and repeated paths kept once.
                    val componentPhotoPathsByComponent = mergeComponentPhotoMaps(
                        demand.componentesFotosLocaisPorItem,
                        componentPhotoDrafts[demand.id].orEmpty()
                    )
                    // A tap on any card opens it; tapping the open card again keeps it open.
                    Card(Modifier.fillMaxWidth().clickable { openedDemandId.value = demand.id }) {
                        // Step flags follow the demand's timestamps: route start needs no service
                        // start and not concluded; route finish also needs a started, unended
                        // route; service start needs route start and end, no service start and not
                        // concluded; finishing needs status "atendimento". So a started, unended
                        // route with no service allows both route buttons. Priority is lowercased,
                        // so "ALTA" and "alta" get FieldError, "baixa" FieldMuted, anything else
                        // FieldSecondary.
                        TechnicalDemandCardContent(
                            isOpen = openedDemandId.value == demand.id,
                            demand = demand,
                            equipmentLatLon = demand.equipmentLatLon.ifBlank {
                                // Combined coordinates win; otherwise both parts must be
                                // non-blank, so "-23.5" and "-46.6" give "-23.5,-46.6" and a
                                // missing part gives an empty string.
                                if (demand.equipmentLatitude.isBlank() || demand.equipmentLongitude.isBlank()) ""
                                else "${demand.equipmentLatitude},${demand.equipmentLongitude}"
                            },
                            context = context,
                            viewModel = viewModel,
                            canStartService = demand.trajetoInicioEm != null && demand.trajetoFimEm != null &&
                                demand.atendimentoInicioEm == null && !concluded,
                            allowChecklist = demand.permiteChecklist,
                            availableChecklists = checklistsFor(demand),
                            showChecklistPicker = showChecklistPicker,
                            allowComponentExchange = demand.permiteTrocaComponentes,
                            demandChecklists = demandChecklists,
                            allowJustification = demand.permiteJustificativa,
                            hasCompletedChecklist = demandChecklists.any { it.status == RecordStatus.COMPLETED },
                            selectedComponents = selectedComponents,
                            componentAnswer = componentAnswer,
                            canFinishDemand = demand.status == "atendimento",
                            priorityColor = when (demand.priority.lowercase()) {
                                "alta" -> FieldError
                                "baixa" -> FieldMuted
                                else -> FieldSecondary
                            },
                            operationPointLabel = operationPointLabel,
                            canStartRoute = demand.atendimentoInicioEm == null && !concluded,
                            canFinishRoute = demand.trajetoInicioEm != null && demand.trajetoFimEm == null &&
                                demand.atendimentoInicioEm == null && !concluded,
                            showComponentPicker = showComponentPicker,
                            selectedComponent = selectedComponent,
                            showComponentDetails = showComponentDetails,
                            componentPhotoDrafts = componentPhotoDrafts,
                            componentPhotoCount = componentPhotoPathsByComponent.values.sumOf { it.size },
                            componentPhotoPathsByComponent = componentPhotoPathsByComponent,
                            componentPhotoDemandId = componentPhotoDemandId,
                            componentPhotoNameSaved = componentPhotoNameSaved,
                            componentPhotoTempPath = componentPhotoTempPath,
                            componentCameraLauncher = componentCameraLauncher,
                            componentCameraPermissionLauncher = componentCameraPermissionLauncher,
                            componentPhotoDemand = componentPhotoDemand,
                            componentPhotoName = componentPhotoName,
                            componentPhotoTempFile = componentPhotoTempFile,
                            componentZoomFile = componentZoomFile,
                            demandToJustify = demandToJustify,
                            demandJustification = demandJustification,
                            demandJustificationId = demandJustificationId,
                            demandConclusionObservation = demandConclusionObservation,
                            demandConclusionObservationVisible = demandConclusionObservationVisible,
                            demandJustificationExpanded = demandJustificationExpanded,
                            openedDemandId = openedDemandId
                        )
                    }
                }
            }
        }
    }

    // Picking a model opens (or reopens) the demand's draft record with that checklist.
    if (showChecklistPicker.value && openedDemand != null) {
        // Offers the same models as the card; a pick saves a draft record with the current
        // location, the model and the demand's contract, then hides the picker. With an empty
        // confirm button, picking a model is the only way forward.
        AlertDialog(
            onDismissRequest = DismissChecklistPickerAction(showChecklistPicker),
            title = { Text("Escolha o checklist") },
            text = {
                Column {
                    checklistsFor(openedDemand).forEach { model ->
                        TextButton(onClick = {
                            viewModel.saveDraftRecord(
                                openedDemand.equipmentName, LocationHelper.getCurrentLocation(context), model,
                                openedDemand.contractId, openedDemand.contractName, technicalDemand = openedDemand
                            )
                            HideChecklistPickerAction(showChecklistPicker)()
                        }) { Text(model.nome) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { ChecklistPickerDismissButton(showChecklistPicker) }
        )
    }

    // Opens for the demand a card put in demandToJustify; saving needs a chosen text and passes
    // its id, or empty when none, with the fixed and typed observations, then closes.
    demandToJustify.value?.let { demand ->
        val chosen = justifications.firstOrNull { it.id == demandJustificationId.value }
        AlertDialog(
            onDismissRequest = { demandToJustify.value = null },
            title = { Text("Justificativa") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box {
                        OutlinedButton(onClick = { demandJustificationExpanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(demandJustification.value.ifBlank { "Selecione a justificativa" })
                        }
                        DropdownMenu(
                            expanded = demandJustificationExpanded.value,
                            onDismissRequest = { demandJustificationExpanded.value = false }
                        ) {
                            // Picking stores both the text shown and the id used to find the fixed
                            // observation, then closes the menu.
                            justifications.forEach { justification ->
                                DropdownMenuItem(text = { Text(justification.texto) }, onClick = {
                                    demandJustification.value = justification.texto
                                    demandJustificationId.value = justification.id
                                    demandJustificationExpanded.value = false
                                })
                            }
                        }
                    }
                    // Shown only when the chosen justification has non-blank fixed text.
                    chosen?.observacaoPadrao?.takeIf { it.isNotBlank() }?.let {
                        Text("Observação fixa: $it", style = MaterialTheme.typography.bodySmall)
                    }
                    // The observation field stays hidden until asked for; its visibility flag is
                    // shared state, so closing this dialog does not reset it.
                    if (demandConclusionObservationVisible.value) {
                        OutlinedTextField(
                            demandConclusionObservation.value, { demandConclusionObservation.value = it },
                            Modifier.fillMaxWidth(), label = { Text("Observação") }
                        )
                    } else {
                        TextButton(onClick = { demandConclusionObservationVisible.value = true }) { Text("Adicionar observação") }
                    }
                }
            },
            confirmButton = {
                Button(enabled = demandJustification.value.isNotBlank(), onClick = {
                    viewModel.saveDemandConclusionJustification(
                        demand, demandJustification.value, demandJustificationId.value.orEmpty(),
                        fixedJustificationObservation = chosen?.observacaoPadrao,
                        conclusionObservation = demandConclusionObservation.value
                    )
                    demandToJustify.value = null
                }) { Text("Salvar justificativa") }
            },
            dismissButton = { TextButton(onClick = { demandToJustify.value = null }) { Text("Cancelar") } }
        )
    }

    // Closing clears the local zoom file.
    componentZoomFile.value?.let { ImageZoomDialog(it.path) { componentZoomFile.value = null } }
    // Closing this one clears the view model's zoom path through selectZoomImage(null).
    zoomedImagePath?.let { ImageZoomDialog(it) { viewModel.selectZoomImage(null) } }
}
