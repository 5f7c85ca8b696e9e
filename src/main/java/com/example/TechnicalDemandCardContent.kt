/*
 * Renders one technical demand card inside a caller's column. The header always shows the
 * equipment name, code, title and a priority pill. When isOpen is true, it adds contract,
 * timestamps, description, status and the route, service, checklist, component, justification and
 * conclusion controls. The caller computes every enable flag and owns every MutableState and
 * SnapshotStateMap passed in. Each click handler is an action object built on every recomposition
 * from those same holders, so whatever it writes back is what the next recomposition reads. Which
 * middle sections appear depends on the exact demand.status string and the allow flags.
 */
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
internal fun ColumnScope.TechnicalDemandCardContent(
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
    componentAnswer: MutableState<String>,
    canFinishDemand: Boolean,
    priorityColor: Color,
    operationPointLabel: String,
    canStartRoute: Boolean,
    canFinishRoute: Boolean,
    showComponentPicker: MutableState<Boolean>,
    selectedComponent: MutableState<String>,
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
    // The 16dp padding wraps both the header row and the expanded body. This inner Column is also
    // the scope that the close button's align(Alignment.End) refers to.
    Column(Modifier.padding(16.dp)) {
        // SpaceBetween with top alignment keeps the priority pill in the top-right corner even
        // when the text column wraps over several lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text column only the width left after the pill is measured, so
            // long names wrap instead of pushing the pill out of the row.
            Column(modifier = Modifier.weight(1f)) {
                // A null or blank equipmentName falls back to the caller's label plus a fixed
                // suffix. For example, an operationPointLabel of "Poste" shows "Poste não
                // informado".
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
            // A 999dp corner radius exceeds half the pill's height, so the ends come out fully
            // round. The background is priorityColor at 12% alpha, while the text uses the full
            // colour.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = priorityColor.copy(alpha = 0.12f),
                contentColor = priorityColor
            ) {
                // priorityLabel turns demand.priority into the text inside the pill. The colour
                // comes separately from priorityColor, so the two are chosen independently.
                Text(
                    priorityLabel(demand.priority),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Everything below this point only composes while the card is open. A closed card shows
        // just the header row.
        if (isOpen) {
            Spacer(Modifier.height(8.dp))
            // The contract line prefers contractName and uses the raw contractId when the name is
            // null or blank.
            Text("Contrato: ${demand.contractName?.takeIf { it.isNotBlank() } ?: demand.contractId}")
            // Each optional timestamp line is emitted only when its value is non-null, so a demand
            // not yet opened, travelled or arrived simply omits that line.
            demand.criadoEm?.let { Text("Aberta em: ${it.formatDemandTime()}") }
            if (demand.descricao.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                // The description is dimmed to 75% alpha and is skipped entirely when blank,
                // together with its spacer.
                Text(demand.descricao, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f))
            }
            Spacer(Modifier.height(10.dp))
            Text("Status: ${technicalDemandStatusLabel(demand.status)}", fontWeight = FontWeight.SemiBold)
            demand.trajetoInicioEm?.let { Text("Trajeto iniciado: ${it.formatDemandTime()}") }
            demand.trajetoFimEm?.let { Text("Chegou ao local: ${it.formatDemandTime()}") }
            Spacer(Modifier.height(12.dp))
            // A blank coordinate string disables the map button. The navigation action is still
            // constructed, but it cannot be triggered.
            val hasLocation = equipmentLatLon.isNotBlank()
            OutlinedButton(
                onClick = OpenNavigationAction(context, equipmentLatLon),
                enabled = hasLocation,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = { Text("Ver local no mapa") }
            )
            Spacer(Modifier.height(8.dp))
            // The two route buttons split the row equally through weight(1f) with an 8dp gap
            // between them. Each button's enabled state comes only from its own caller flag.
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
            // The service button is gated solely by canStartService. Any ordering between route
            // and service steps is decided by whoever computes that flag.
            Button(
                onClick = StartServiceAction(context, viewModel, demand),
                enabled = canStartService,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = { Text("Iniciar atendimento") }
            )
            // The hint shows when the demand is not "concluida", atendimentoInicioEm is null and
            // starting is disallowed. For example, status "pendente", no service start and
            // canStartService false shows it. Once atendimentoInicioEm is set, the hint disappears
            // even if the flag stays false.
            if (demand.status != "concluida" && demand.atendimentoInicioEm == null && !canStartService) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Inicie o trajeto e confirme a chegada antes de iniciar o atendimento.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f)
                )
            }
            // Checklist, component and justification controls require status to equal exactly
            // "atendimento". Any other value, including a different case, hides all three.
            if (demand.status == "atendimento") {
                if (allowChecklist) {
                    Spacer(Modifier.height(8.dp))
                    // The action only receives the shared showChecklistPicker holder. The button
                    // is disabled when there are no checklist models for this demand.
                    Button(
                        onClick = ShowChecklistPickerAction(showChecklistPicker),
                        enabled = availableChecklists.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        content = { Text("Adicionar checklist") }
                    )
                    // This explanation pairs with the disabled button above, so the user sees why
                    // it cannot be pressed.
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
                    // The component exchange section sits in a tinted, bordered surface so it
                    // reads as a separate block inside the card.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                    ) {
                        // The arguments are positional and several share the same MutableState
                        // type. Reordering them would still compile but would wire the wrong
                        // holders together. The trailing () invokes the constructed object to emit
                        // its content here.
                        TechnicalDemandComponentsContent(
                            showComponentPicker, componentAnswer, selectedComponent, selectedComponents,
                            showComponentDetails, demand, viewModel, componentPhotoDrafts, componentPhotoCount,
                            componentPhotoPathsByComponent, context, componentPhotoDemandId, componentPhotoNameSaved,
                            componentPhotoTempPath, componentCameraLauncher, componentCameraPermissionLauncher,
                            componentPhotoDemand, componentPhotoName, componentPhotoTempFile, componentZoomFile
                        )()
                    }
                }
                // Existing checklist records are listed only when checklists are allowed and at
                // least one exists. They render in the order demandChecklists provides.
                if (allowChecklist && demandChecklists.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A plain forEach inside a Column composes every record at once. There is
                        // no lazy list, so a long list is measured in full.
                        demandChecklists.forEach { record ->
                            val isDraft = record.status == RecordStatus.DRAFT
                            // The display name prefers the record's own checklistNome, then the
                            // name of the model whose id matches checklistModeloId. If the name is
                            // null and no model matches, it shows "Checklist".
                            val name = record.checklistNome
                                ?: availableChecklists.firstOrNull { it.id == record.checklistModeloId }?.nome
                                ?: "Checklist"
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (isDraft) {
                                            // Only draft records get a click handler, built from
                                            // the view model, the record and the demand. Finished
                                            // records stay inert.
                                            Modifier.clickable(onClick = ChecklistRecordClick(
                                                viewModel,
                                                record,
                                                demand
                                            ))
                                        } else {
                                            // The bare Modifier leaves the chain unchanged, so
                                            // finished records keep only fillMaxWidth.
                                            Modifier
                                        }
                                    ),
                                shape = RoundedCornerShape(12.dp),
                                color = if (isDraft) {
                                    // Drafts use the primary palette and finished records the
                                    // secondary one, consistently across background, content and
                                    // border.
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
                                    // The first line states whether the record is unfinished or
                                    // finished, before its name.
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
                                    // The hint matches the click behaviour above: drafts invite
                                    // continuing, and finished records say they are locked.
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
                // The justification button has no enabled argument, so it is always pressable when
                // shown. Its action receives the demand plus every justification and
                // conclusion-observation holder it may update.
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
            // inputs are passed to TechnicalDemandCompleteAction.
            OutlinedButton(
                onClick = TechnicalDemandCompleteAction(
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
            // align(Alignment.End) uses the inner Column's scope from the top of the body, placing
            // the close button at the right edge of the padded area.
            Spacer(Modifier.height(8.dp))
            // Closing works through openedDemandId, which ClearOpenedDemandAction receives; this card
            // keeps no open flag of its own.
            TextButton(
                onClick = ClearOpenedDemandAction(openedDemandId),
                modifier = Modifier.align(Alignment.End),
                content = { Text("Fechar") }
            )
        }
    }
}
