package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel
import java.io.File

/** Body of a technical demand card: header, and when open, the route, service and conclusion actions. */
@Composable
private fun ColumnScope.TechnicalDemandCardContent(
    isOpen: Boolean,
    demand: RemoteTechnicalDemand,
    equipmentLatLon: String,
    context: Context,
    viewModel: FieldCheckViewModel,
    canStartService: Boolean,
    allowChecklist: Boolean,
    availableChecklists: List<RemoteChecklistModel>,
    showChecklistPicker: MutableState<Boolean>,
    allowComponentExchange: Boolean,
    demandChecklists: List<FieldCheckRecord>,
    allowJustification: Boolean,
    hasCompletedChecklist: Boolean,
    selectedComponents: MutableState<List<String>>,
    componentAnswer: MutableState<String?>,
    canFinishDemand: Boolean,
    priorityColor: Color,
    operationPointLabel: String,
    canStartRoute: Boolean,
    canFinishRoute: Boolean,
    showComponentPicker: MutableState<Boolean>,
    selectedComponent: MutableState<String?>,
    showComponentDetails: MutableState<Boolean>,
    componentPhotoDrafts: SnapshotStateMap<String, Map<String, List<String>>>,
    componentPhotoCount: Int,
    componentPhotoPathsByComponent: Map<String, List<String>>,
    componentPhotoDemandId: MutableState<String?>,
    componentPhotoNameSaved: MutableState<String?>,
    componentPhotoTempPath: MutableState<String?>,
    componentCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    componentCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    componentPhotoName: MutableState<String?>,
    componentPhotoTempFile: MutableState<File?>,
    componentZoomFile: MutableState<File?>,
    demandToJustify: MutableState<RemoteTechnicalDemand?>,
    demandJustification: MutableState<String>,
    demandJustificationId: MutableState<String?>,
    demandConclusionObservation: MutableState<String>,
    demandConclusionObservationVisible: MutableState<Boolean>,
    demandJustificationExpanded: MutableState<Boolean>,
    openedDemandId: MutableState<String?>
) {
    // The whole card body sits in one padded column; the header row is always shown, and
    // everything from the details down appears only while the card is open.
    Column(Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) lets the text column take the width the priority pill leaves, so long
            // titles wrap instead of pushing the pill off the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // A null or blank equipment name falls back to the operation point label plus "não
                // informado", so the title line is never empty.
                Text(
                    text = demand.equipmentName?.takeIf { it.isNotBlank() }
                        ?: "$operationPointLabel não informado",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = demand.codigo,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = demand.titulo,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The 999.dp corner radius is larger than any pill height here, so both ends come out
            // fully rounded; the background is the priority colour at 12% alpha.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = priorityColor.copy(alpha = 0.12f),
                contentColor = priorityColor
            ) {
                Text(
                    priorityLabel(demand.prioridade),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    fontWeight = FontWeight.Bold
                )
            }
        }
        if (isOpen) {
            Spacer(Modifier.height(8.dp))
            // A null or blank contract name falls back to the raw contractId.
            Text("Contrato: ${demand.contractName?.takeIf { it.isNotBlank() } ?: demand.contractId}")
            // The opening time and the route timestamps below each get a line only when they are
            // set.
            demand.criadoEm?.let { Text("Aberta em: ${it.formatDemandTime()}") }
            if (demand.descricao.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(demand.descricao, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f))
            }
            Spacer(Modifier.height(10.dp))
            Text("Status: ${technicalDemandStatusLabel(demand.status)}", fontWeight = FontWeight.SemiBold)
            demand.trajetoInicioEm?.let { Text("Trajeto iniciado: ${it.formatDemandTime()}") }
            demand.trajetoFimEm?.let { Text("Chegou ao local: ${it.formatDemandTime()}") }
            Spacer(Modifier.height(12.dp))
            // With a blank coordinate string the map button stays visible but disabled.
            val hasLocation = equipmentLatLon.isNotBlank()
            OutlinedButton(
                onClick = OpenMapAction(context, equipmentLatLon),
                enabled = hasLocation,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = { Text("Ver local no mapa") }
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                OutlinedButton(
                    onClick = StartRouteAction(context, viewModel, demand),
                    enabled = canStartRoute,
                    modifier = Modifier.weight(1f)
                ) { Text("Iniciar trajeto") }
                OutlinedButton(
                    onClick = FinishRouteAction(context, viewModel, demand),
                    enabled = canFinishRoute,
                    modifier = Modifier.weight(1f)
                ) { Text("Cheguei") }
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = ConfirmRouteAction(context, viewModel, demand),
                enabled = canStartService,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = { Text("Iniciar atendimento") }
            )
            // This hint appears only when the start button is disabled, the demand is not
            // concluded and service has not started yet.
            if (demand.status != "concluida" && demand.atendimentoInicioEm == null && !canStartService) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Inicie o trajeto e confirme a chegada antes de iniciar o atendimento.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f)
                )
            }
            // Checklists, component exchange and justification are offered only while the demand
            // status is "atendimento"; the conclusion button further down is outside this block.
            if (demand.status == "atendimento") {
                if (allowChecklist) {
                    Spacer(Modifier.height(8.dp))
                    // The button is disabled when no checklist models are available, and the hint
                    // below says why.
                    Button(
                        onClick = ToggleChecklistPicker(showChecklistPicker),
                        enabled = availableChecklists.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        content = { Text("Adicionar checklist") }
                    )
                    if (availableChecklists.isEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Nenhum checklist disponível para este contrato.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f)
                        )
                    }
                }
                if (allowComponentExchange) {
                    Spacer(Modifier.height(10.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Troca de componentes", fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Text("Houve troca de componentes?")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // "Sim" creates an empty photo draft entry for this demand only
                                // when none exists or it is empty, so photos already taken are
                                // kept when the answer is tapped again.
                                OutlinedButton(
                                    onClick = {
                                        componentAnswer.value = "sim"
                                        if (componentPhotoDrafts[demand.id].isNullOrEmpty()) {
                                            componentPhotoDrafts[demand.id] = emptyMap()
                                        }
                                    }
                                ) { Text("Sim") }
                                // "Não" drops this demand's photo drafts and clears every selected
                                // component, so switching back to "Sim" starts from nothing.
                                OutlinedButton(
                                    onClick = {
                                        componentAnswer.value = "nao"
                                        componentPhotoDrafts.remove(demand.id)
                                        selectedComponents.value = emptyList()
                                    }
                                ) { Text("Não") }
                            }
                            // The component list and photo controls exist only while the answer is
                            // "sim".
                            if (componentAnswer.value == "sim") {
                                Spacer(Modifier.height(8.dp))
                                Row(
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        componentTypeLabel(demand.tipo),
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    TextButton(
                                        onClick = {
                                            componentDetailsForType(demand.tipo)
                                            showComponentDetails.value = true
                                        }
                                    ) { Text("Ver itens", fontWeight = FontWeight.SemiBold) }
                                }
                                // This state is remembered inside the "sim" branch, so the scroll
                                // position is lost whenever that branch leaves composition.
                                val componentListState = rememberLazyListState()
                                // The 320.dp cap keeps a long component list scrolling inside the
                                // card rather than stretching it.
                                LazyColumn(
                                    state = componentListState,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 320.dp)
                                        .padding(top = 6.dp)
                                ) {
                                    // Each component of the demand type becomes its own lazy item,
                                    // identified by position.
                                    componentItemsForType(demand.tipo).forEach { component ->
                                        item {
                                            // selectedComponents works as a multiset: each unit
                                            // exchanged is one list entry. For ["A", "A", "B"], A
                                            // shows 2 and B shows 1.
                                            val qty = selectedComponents.value.count { it == component }
                                            Row(
                                                verticalAlignment = Alignment.Top,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 4.dp)
                                            ) {
                                                // Ticking adds one unit. Unticking removes every
                                                // unit of that component, so a quantity of 3 drops
                                                // straight to 0.
                                                Checkbox(
                                                    checked = qty > 0,
                                                    onCheckedChange = { checked ->
                                                        selectedComponents.value = if (checked) {
                                                            selectedComponents.value + component
                                                        } else {
                                                            selectedComponents.value.filterNot { it == component }
                                                        }
                                                    }
                                                )
                                                Column(Modifier.weight(1f)) {
                                                    Text(component)
                                                }
                                                Spacer(Modifier.width(8.dp))
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    // The minus button removes only the first
                                                    // occurrence, so 3 becomes 2. At 0 it does nothing.
                                                    TextButton(
                                                        onClick = {
                                                            if (qty > 0) {
                                                                // The copy gives the state a new list instance.
                                                                // Removing from the current list in place would not
                                                                // be seen as a state change.
                                                                val next = selectedComponents.value.toMutableList()
                                                                val index = next.indexOfFirst { it == component }
                                                                if (index >= 0) {
                                                                    next.removeAt(index)
                                                                    selectedComponents.value = next
                                                                }
                                                            }
                                                        }
                                                    ) { Text("-") }
                                                    Text(qty.toString(), fontWeight = FontWeight.Bold)
                                                    // Plus appends one more unit with no upper limit.
                                                    TextButton(
                                                        onClick = {
                                                            selectedComponents.value = selectedComponents.value + component
                                                        }
                                                    ) { Text("+") }
                                                }
                                            }
                                        }
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The label counts all draft photos of this demand across
                                    // every map entry. For {"a": [p1, p2], "b": [p3]} it shows 3,
                                    // and with no entry it shows 0.
                                    Text(
                                        "Adicionar fotos (${componentPhotoDrafts[demand.id]?.values?.sumOf { it.size } ?: 0})",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 56.dp)
                                    ) {
                                        // The demand id, file name and absolute path are stored
                                        // before the camera or permission request is launched, so
                                        // whatever handles the result can find the target file.
                                        Button(
                                            onClick = {
                                                componentPhotoDemandId.value = demand.id
                                                val name = java.text.SimpleDateFormat(
                                                    "yyyyMMdd_HHmmss",
                                                    java.util.Locale.getDefault()
                                                )
                                                    .format(java.util.Date())
                                                val fileName = "componente_${demand.id}_$name.jpg"
                                                val folder = picturesAppDir(
                                                    context,
                                                    "componentes_${demand.id}"
                                                )
                                                val temp = File(folder, fileName)
                                                componentPhotoNameSaved.value = fileName
                                                val uri = FileProvider.getUriForFile(
                                                    context,
                                                    "${context.packageName}.photos",
                                                    temp
                                                )
                                                componentPhotoTempPath.value = temp.absolutePath
                                                val openCamera = {
                                                    componentCameraLauncher.launch(uri)
                                                }
                                                val hasPerm = ContextCompat.checkSelfPermission(
                                                    context,
                                                    Manifest.permission.CAMERA
                                                ) == PackageManager.PERMISSION_GRANTED
                                                if (hasPerm) openCamera() else componentCameraPermissionLauncher.launch(
                                                    Manifest.permission.CAMERA
                                                )
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        ) { Text("Tirar foto", fontWeight = FontWeight.SemiBold) }
                                        // Clearing puts an empty map in place rather than removing
                                        // the entry, so the draft stays present as it does after
                                        // "Sim". Only the map is replaced here.
                                        OutlinedButton(
                                            onClick = {
                                                componentPhotoDrafts[demand.id] = emptyMap()
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        ) { Text("Limpar fotos", fontWeight = FontWeight.SemiBold) }
                                    }
                                    // This count comes from componentPhotoCount, not from the
                                    // draft map summed above, and it is shown only when nonzero.
                                    if (componentPhotoCount > 0) {
                                        Text(
                                            "$componentPhotoCount foto(s) adicionada(s)",
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Existing checklist records are listed only when checklists are allowed and the
                // demand has at least one.
                if (allowChecklist && demandChecklists.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        demandChecklists.forEach { record ->
                            val isDraft = record.status == RecordStatus.DRAFT
                            // The display name falls back first to the checklist record's own
                            // name, then to the name of the available model with the matching id,
                            // then to "Checklist".
                            val name = record.checklistNome
                                ?: availableChecklists.firstOrNull { it.id == record.checklistModeloId }?.nome
                                ?: "Checklist"
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (isDraft) {
                                            // Only draft records get a click handler to resume
                                            // filling. Finished records get the plain Modifier and
                                            // cannot be opened from here.
                                            Modifier.clickable(onClick = ChecklistRecordClick(
                                                viewModel,
                                                record,
                                                demand
                                            ))
                                        } else {
                                            Modifier
                                        }
                                    ),
                                shape = RoundedCornerShape(12.dp),
                                color = if (isDraft) {
                                    // Drafts use the primary colour and finished records the
                                    // secondary one, for the background, content and border alike.
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                                } else {
                                    MaterialTheme.colorScheme.secondary.copy(alpha = 0.12f)
                                },
                                contentColor = if (isDraft) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.secondary
                                },
                                border = BorderStroke(
                                    1.dp,
                                    if (isDraft) {
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                    } else {
                                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.22f)
                                    }
                                )
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(
                                        text = if (isDraft) {
                                            "Checklist inacabado"
                                        } else {
                                            "Checklist finalizado"
                                        },
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Text(name, fontWeight = FontWeight.SemiBold)
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = if (isDraft) {
                                            "Toque para continuar preenchendo."
                                        } else {
                                            "Concluído e bloqueado para edição."
                                        },
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
                // The justification request is offered only during service and only when allowed;
                // JustificationAction receives the justification and conclusion-observation state
                // holders.
                if (allowJustification) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = JustificationAction(
                            demand = demand,
                            demandToJustify = demandToJustify,
                            demandJustification = demandJustification,
                            demandJustificationId = demandJustificationId,
                            demandConclusionObservation = demandConclusionObservation,
                            demandConclusionObservationVisible = demandConclusionObservationVisible,
                            demandJustificationExpanded = demandJustificationExpanded
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        content = {
                            Text("Solicitar justificativa")
                        }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // The conclusion button appears whenever the card is open, whatever the status.
            // Enabling depends only on canFinishDemand, while the checklist, photo and component
            // inputs are passed to ConfirmDemandAction.
            OutlinedButton(
                onClick = ConfirmDemandAction(
                    allowChecklist = allowChecklist,
                    hasCompletedChecklist = hasCompletedChecklist,
                    demand = demand,
                    componentPhotoDrafts = componentPhotoDrafts,
                    allowJustification = allowJustification,
                    allowComponentExchange = allowComponentExchange,
                    context = context,
                    viewModel = viewModel,
                    selectedComponents = selectedComponents,
                    componentAnswer = componentAnswer
                ),
                enabled = canFinishDemand,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = { Text("Concluir demanda") }
            )
            Spacer(Modifier.height(8.dp))
            // Closing works through openedDemandId, which CollapseDemandAction receives; this card
            // keeps no open flag of its own.
            TextButton(
                onClick = CollapseDemandAction(openedDemandId),
                modifier = Modifier.align(Alignment.End),
                content = { Text("Fechar") }
            )
        }
    }
}
