/*
 * Shows the records screen: it collects the records, the sync flags and the zoomed image path from
 * the view model, and lists the records as cards, newest first. Three dialogs are driven by
 * remembered local state: the new record dialog, the delete confirmation and the image zoom.
 * Starting a record takes a site and an optional checklist from NewRecordDialog, saves a draft
 * through the view model and switches to the DEMANDAS tab. The sync button calls
 * syncUnsyncedRecords, and the callback's sent and failed counts become the text shown under the
 * buttons.
 */
package com.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus
import com.example.firebase.RemoteChecklistModel
import com.example.ui.DashboardTab
import com.example.ui.FieldCheckViewModel
import com.example.utils.LocationHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** REGISTROS: the user's records, the manual sync and the start of a new record for a site. */
@Composable
fun RecordsTab(viewModel: FieldCheckViewModel) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // list stops updating while the screen is in the background.
    val records by viewModel.records.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val lastSyncError by viewModel.lastSyncError.collectAsStateWithLifecycle()
    val zoomedImagePath by viewModel.zoomedImagePath.collectAsStateWithLifecycle()
    // Stays null until the first sync callback arrives. It also gates the error line, so
    // lastSyncError is shown only after a sync started here has reported. Being remembered, it
    // resets when this composable leaves composition.
    var syncCounts by remember { mutableStateOf<String?>(null) }
    var showNewRecord by remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation for that record, and setting it back to null
    // closes it.
    var recordToDelete by remember { mutableStateOf<FieldCheckRecord?>(null) }
    // Newest first; records without a check-in time go last.
    val loggedHistory = records.sortedByDescending { it.checkInTime ?: 0L }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { showNewRecord = true }) { Text("Novo registro") }
            // The button is disabled while isSyncing is true, so a second sync cannot be started
            // from this screen while one is running.
            Button(
                enabled = !isSyncing,
                onClick = {
                    viewModel.syncUnsyncedRecords { sent, failed ->
                        syncCounts = "Enviados: $sent, falhas: $failed"
                    }
                }
            ) { Text(if (isSyncing) "Sincronizando..." else "Sincronizar") }
        }
        syncCounts?.let { Text(it) }
        // If lastSyncError already holds a value from an earlier sync, it only appears once this
        // screen has shown a result of its own.
        if (syncCounts != null) lastSyncError?.let { Text("Erro: $it", color = MaterialTheme.colorScheme.error) }
        if (loggedHistory.isEmpty()) Text("Nenhum registro.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each row tied to its record when the sort order changes.
            // LazyColumn throws if two records share the same id.
            items(loggedHistory, key = { it.id }) { record ->
                RecordRow(
                    record,
                    onOpen = { viewModel.selectDraftForCheckOut(record) },
                    onZoom = { viewModel.selectZoomImage(it) },
                    onDelete = { recordToDelete = record }
                )
            }
        }
    }

    if (showNewRecord) {
        // equipments and models are collected only while the dialog is shown. On start, the
        // contract name comes from the first contract whose remoteId equals the site's contractId,
        // and stays null when none matches. contracts.value is read at click time rather than
        // collected. The location is "0,0" when there is no permission or no fix.
        NewRecordDialog(
            equipments = viewModel.equipments.collectAsStateWithLifecycle().value,
            models = viewModel.checklistModels.collectAsStateWithLifecycle().value,
            onDismiss = { showNewRecord = false },
            onStart = { site, model ->
                showNewRecord = false
                val contractName = viewModel.contracts.value.firstOrNull { it.remoteId == site.contractId }?.name
                // No demand: the view model reopens this site's draft or creates one; the form
                // shows in DEMANDAS while the draft is being edited.
                viewModel.saveDraftRecord(site.name, LocationHelper.getCurrentLocation(context), model, site.contractId, contractName)
                viewModel.selectTab(DashboardTab.DEMANDAS)
            }
        )
    }
    // Every way out of the dialog sets recordToDelete to null. Confirming also calls deleteRecord
    // first.
    recordToDelete?.let { record ->
        AlertDialog(
            onDismissRequest = { recordToDelete = null },
            title = { Text("Excluir registro ${record.sequenceNumber}?") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteRecord(record); recordToDelete = null }) { Text("Sim, excluir") }
            },
            dismissButton = { TextButton(onClick = { recordToDelete = null }) { Text("Cancelar") } }
        )
    }
    // The zoom dialog shows while the view model holds a path. Dismissing it passes null back,
    // which clears the path and closes the dialog.
    zoomedImagePath?.let { ImageZoomDialog(it) { viewModel.selectZoomImage(null) } }
}

/**
 * A new SimpleDateFormat is built on each call, using the default locale and time zone. A null
 * time gives "-", so a record not yet checked out shows "Saída: -".
 */
internal fun formatRecordTime(time: Long?): String =
    time?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(it)) } ?: "-"

@Composable
private fun RecordRow(
    record: FieldCheckRecord,
    onOpen: () -> Unit,
    onZoom: (String) -> Unit,
    onDelete: () -> Unit
) {
    // Any status other than COMPLETED counts as a draft, and only drafts get the "Continuar"
    // button.
    val isDraft = record.status != RecordStatus.COMPLETED
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(record.sequenceNumber, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                RecordStatusLabel(record)
            }
            Text(record.equipmentName)
            record.checklistNome?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(
                "Entrada: ${formatRecordTime(record.checkInTime)}  Saída: ${formatRecordTime(record.checkOutTime)}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(if (record.isSynced) "Sincronizado" else "Não sincronizado", style = MaterialTheme.typography.bodySmall)
            Row {
                if (isDraft) TextButton(onClick = onOpen) { Text("Continuar") }
                // Delete is offered for every record, completed or not. It only sets
                // recordToDelete, so the confirmation dialog always comes before deleteRecord.
                TextButton(onClick = onDelete) { Text("Excluir") }
            }
            Row {
                // A null or blank photo path shows no button. A record with only a check-in photo
                // therefore shows just "Foto entrada".
                record.checkInPhotoPath?.takeIf { it.isNotBlank() }?.let { TextButton(onClick = { onZoom(it) }) { Text("Foto entrada") } }
                record.checkOutPhotoPath?.takeIf { it.isNotBlank() }?.let { TextButton(onClick = { onZoom(it) }) { Text("Foto saída") } }
            }
        }
    }
}

@Composable
private fun NewRecordDialog(
    equipments: List<Equipment>,
    models: List<RemoteChecklistModel>,
    onDismiss: () -> Unit,
    onStart: (Equipment, RemoteChecklistModel?) -> Unit
) {
    // Both selections start empty on every opening, because the dialog leaves composition whenever
    // showNewRecord becomes false.
    var site by remember { mutableStateOf<Equipment?>(null) }
    var model by remember { mutableStateOf<RemoteChecklistModel?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Novo registro") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Local", fontWeight = FontWeight.Bold)
                if (equipments.isEmpty()) Text("Nenhum local cadastrado.")
                // Selection is compared by id, so the highlight survives when the list emits new
                // objects with the same ids.
                equipments.forEach { e -> ChoiceRow(e.name, site?.id == e.id) { site = e } }
                Text("Checklist", fontWeight = FontWeight.Bold)
                if (models.isEmpty()) Text("Nenhum checklist disponível.")
                models.forEach { m -> ChoiceRow(m.nome, model?.id == m.id) { model = m } }
            }
        },
        confirmButton = {
            // A checklist must be chosen when there are any to choose from.
            TextButton(
                enabled = site != null && (model != null || models.isEmpty()),
                onClick = { site?.let { onStart(it, model) } }
            ) { Text("Iniciar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

@Composable
internal fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio button call the same onClick, so tapping the label selects the option
    // too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}
