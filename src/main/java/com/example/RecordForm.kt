/*
 * Edits the view model's draft record: a check-in photo step, one card per item of the draft's
 * checklist model, a check-out photo step, and buttons to save, finalize or cancel. Answers live
 * in a local state map keyed by item id, seeded from the draft's stored JSON and sent back to the
 * view model as JSON on each change. Photos go to app files through the camera after the camera
 * and location permissions are checked or requested, and the result routes to check-in, check-out
 * or an item's answer. Finalizing goes ahead only when missingStep finds nothing left.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.firebase.RemoteChecklistItem
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteChecklistResponse
import com.example.ui.FieldCheckViewModel
import com.example.utils.LocationHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Photo targets for the two fixed steps; any other target string is taken as an item id.
 */
private const val CHECK_IN = "check_in"
private const val CHECK_OUT = "check_out"

/** One item's answer, as FirebaseCloudRepository reads it from checklistRespostasJson. */
private data class ChecklistAnswer(
    val resposta: String,
    val fotoObrigatoria: Boolean,
    val motivo: String = "",
    val fotoPathLocal: String = ""
)

/**
 * Null or unparsable JSON yields an empty map; elements that aren't objects are skipped, missing
 * fields become "" or false, and with duplicate ids the later element wins because associate keeps
 * the last.
 */
private fun parseAnswers(json: String?): Map<String, ChecklistAnswer> {
    val array = runCatching { JSONArray(json.orEmpty()) }.getOrNull() ?: return emptyMap()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.associate {
        it.optString("id") to ChecklistAnswer(
            it.optString("resposta"), it.optBoolean("fotoObrigatoria"), it.optString("motivo"), it.optString("fotoPathLocal")
        )
    }
}

/**
 * Writes only answered items, in model order, and drops answers whose id isn't in the model; ordem
 * is the item's 1-based position in the model, so with items a, b, c and only a and c answered the
 * output holds ordem 1 and 3.
 */
private fun answersJson(model: RemoteChecklistModel, answers: Map<String, ChecklistAnswer>): String {
    val array = JSONArray()
    model.itens.forEachIndexed { index, item ->
        val answer = answers[item.id] ?: return@forEachIndexed
        array.put(
            JSONObject()
                .put("id", item.id)
                .put("ordem", index + 1)
                .put("titulo", item.titulo)
                .put("resposta", answer.resposta)
                .put("motivo", answer.motivo)
                .put("fotoObrigatoria", answer.fotoObrigatoria)
                .put("fotoPathLocal", answer.fotoPathLocal)
        )
    }
    return array.toString()
}

/** The first step still missing before the record may be finalized, or null. */
private fun missingStep(
    model: RemoteChecklistModel?,
    answers: Map<String, ChecklistAnswer>,
    checkInPhotoPath: String?,
    checkOutPhotoPath: String?
): String? {
    // Without a model nothing is checked, so finalizing is allowed.
    if (model == null) return null
    if (model.exigirFotoCheckIn && checkInPhotoPath.isNullOrBlank()) return "Tire a foto de check-in."
    // Checks run as check-in photo, each item in model order, then check-out photo, and only the
    // first gap is reported.
    model.itens.forEach { item ->
        val answer = answers[item.id]
        when {
            // An unanswered optional item passes; an answered item, required or not, is checked
            // for its photo before its reason.
            answer == null -> if (item.obrigatorio) return "Responda: ${item.titulo}"
            answer.fotoObrigatoria && answer.fotoPathLocal.isBlank() -> return "Tire a foto de: ${item.titulo}"
            item.exigeDialogo && answer.motivo.isBlank() -> return "Informe o motivo de: ${item.titulo}"
        }
    }
    if (model.exigirFotoCheckOut && checkOutPhotoPath.isNullOrBlank()) return "Tire a foto de check-out."
    return null
}

/**
 * getUriForFile throws unless a FileProvider with this authority covers the file's directory.
 */
private fun photoUri(context: Context, file: File) =
    FileProvider.getUriForFile(context, "${context.packageName}.photos", file)

/** The draft being edited: check-in, the checklist's answers, check-out; save, finalize or cancel. */
@Composable
fun RecordForm(viewModel: FieldCheckViewModel) {
    val context = LocalContext.current
    // Nothing is drawn while no draft is being edited.
    val draft = viewModel.editingDraftRecord.collectAsStateWithLifecycle().value ?: return
    val models by viewModel.checklistModels.collectAsStateWithLifecycle()
    val checkInPhotoPath by viewModel.checkInPhotoPath.collectAsStateWithLifecycle()
    val checkInTime by viewModel.checkInTime.collectAsStateWithLifecycle()
    val checkInLatLon by viewModel.checkInLatLon.collectAsStateWithLifecycle()
    val checkOutPhotoPath by viewModel.checkOutPhotoPath.collectAsStateWithLifecycle()
    val checkOutTime by viewModel.checkOutTime.collectAsStateWithLifecycle()
    val checkOutLatLon by viewModel.checkOutLatLon.collectAsStateWithLifecycle()
    // Null when the draft's model isn't among the loaded models; then no item cards show and
    // finalizing isn't blocked by items.
    val model = models.firstOrNull { it.id == draft.checklistModeloId }
    // Keyed by draft id, so switching drafts reseeds the map, while later changes to the same
    // draft's JSON don't.
    val answers = remember(draft.id) {
        mutableStateMapOf<String, ChecklistAnswer>().apply { putAll(parseAnswers(draft.checklistRespostasJson)) }
    }
    // The item and the picked response waiting for a reason; non-null keeps the dialog open.
    var dialogFor by remember { mutableStateOf<Pair<RemoteChecklistItem, RemoteChecklistResponse>?>(null) }
    var dialogText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The photo being taken: check-in, check-out or an item's id, and the file the camera writes.
    var photoTarget by rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable so target and path survive the activity being recreated while the camera app is in
    // front.
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }

    fun setAnswer(itemId: String, answer: ChecklistAnswer) {
        answers[itemId] = answer
        // Without a model the map still changes locally but nothing is sent to the view model.
        model?.let { viewModel.updateActiveChecklistResponses(answersJson(it, answers)) }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = photoPath
        val target = photoTarget
        // A cancelled capture or a missing path or target leaves all state unchanged.
        if (!saved || path == null || target == null) return@rememberLauncherForActivityResult
        // Time and location are read when the result arrives, not when the camera opened.
        val now = System.currentTimeMillis()
        // An item photo only attaches to an answer that already exists; for an unanswered item it
        // is ignored.
        when (target) {
            CHECK_IN -> viewModel.startCheckIn(path, now, LocationHelper.getCurrentLocation(context))
            CHECK_OUT -> viewModel.startCheckOut(path, now, LocationHelper.getCurrentLocation(context))
            else -> answers[target]?.let { setAnswer(target, it.copy(fotoPathLocal = path)) }
        }
    }
    // The camera, and the location that LocationHelper reads at check-in and check-out.
    val permissions = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )
    // After a request the camera opens if CAMERA alone was granted, with the path takePhoto
    // stored; location may still be denied on this path.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.CAMERA] == true) photoPath?.let { camera.launch(photoUri(context, File(it))) }
    }
    fun takePhoto(target: String) {
        // Files go under filesDir/registros, named by target, draft id and millis, e.g.
        // check_in_42_1000.jpg for draft 42 at time 1000.
        val folder = File(context.filesDir, "registros").apply { mkdirs() }
        val file = File(folder, "${target}_${draft.id}_${System.currentTimeMillis()}.jpg")
        // Stored before launching because the camera and permission callbacks read these, not the
        // local file.
        photoTarget = target
        photoPath = file.absolutePath
        // With CAMERA among the granted, a size above 1 means at least one location permission
        // too; otherwise all three are requested.
        val granted = permissions.filter { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        // The camera and either location permission are enough.
        if (Manifest.permission.CAMERA in granted && granted.size > 1) camera.launch(photoUri(context, file)) else permissionLauncher.launch(permissions)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Registro ${draft.sequenceNumber}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(draft.equipmentName)
        Text("Checklist: ${draft.checklistNome ?: "-"}")
        // Without a model both photo steps show as optional.
        PhotoStep("Check-in", checkInPhotoPath, checkInTime, checkInLatLon, model?.exigirFotoCheckIn == true) {
            Button(onClick = { takePhoto(CHECK_IN) }) { Text("Foto check-in") }
        }
        model?.itens?.forEach { item ->
            val answer = answers[item.id]
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(item.titulo + if (item.obrigatorio) " *" else "", fontWeight = FontWeight.Bold)
                    item.respostas.forEach { response ->
                        ChoiceRow(response.texto, answer?.resposta == response.texto) {
                            // On an item that needs a reason, picking a response opens the dialog
                            // instead, prefilled with the current reason; the answer changes only
                            // on confirm, so dismissing keeps the old one.
                            if (item.exigeDialogo) {
                                dialogFor = item to response
                                dialogText = answer?.motivo.orEmpty()
                            } else {
                                // answerFor keeps the photo only when the same response is picked
                                // again.
                                setAnswer(item.id, answerFor(response, answer))
                            }
                        }
                    }
                    // The reason line shows only when the stored answer has one.
                    if (answer != null && answer.motivo.isNotBlank()) Text("Motivo: ${answer.motivo}")
                    if (answer?.fotoObrigatoria == true) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (answer.fotoPathLocal.isBlank()) "Foto obrigatória" else "Foto anexada", Modifier.weight(1f))
                            TextButton(onClick = { takePhoto(item.id) }) { Text("Foto do item") }
                        }
                    }
                }
            }
        }
        PhotoStep("Check-out", checkOutPhotoPath, checkOutTime, checkOutLatLon, model?.exigirFotoCheckOut == true) {
            Button(onClick = { takePhoto(CHECK_OUT) }) { Text("Foto check-out") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving passes null JSON when there is no model.
            OutlinedButton(onClick = { viewModel.saveActiveAsDraft(model?.let { answersJson(it, answers) }) }) {
                Text("Salvar rascunho")
            }
            // error is set on every press, so an earlier message clears once nothing is missing;
            // only then is the record finalized, and a failed finalize shows no toast here.
            Button(onClick = {
                error = missingStep(model, answers, checkInPhotoPath, checkOutPhotoPath)
                if (error == null) {
                    viewModel.finalizeAndSyncRecord { ok ->
                        if (ok) Toast.makeText(context, "Registro finalizado.", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Finalizar") }
        }
        // Cancel goes straight to the view model without asking for confirmation.
        TextButton(onClick = { viewModel.cancelActiveRegistration() }) { Text("Cancelar") }
    }

    // Confirm is enabled only for a non-blank reason, which is trimmed and stored with answerFor's
    // result, keeping the photo if the same response was already chosen.
    dialogFor?.let { (item, response) ->
        AlertDialog(
            onDismissRequest = { dialogFor = null },
            title = { Text(item.titulo) },
            text = { OutlinedTextField(dialogText, { dialogText = it }, label = { Text("Motivo (${response.texto})") }) },
            confirmButton = {
                TextButton(enabled = dialogText.isNotBlank(), onClick = {
                    setAnswer(item.id, answerFor(response, answers[item.id]).copy(motivo = dialogText.trim()))
                    dialogFor = null
                }) { Text("Confirmar") }
            },
            dismissButton = { TextButton(onClick = { dialogFor = null }) { Text("Voltar") } }
        )
    }
}

/** The answer for [response]; the item's photo stays when the same answer is picked again. */
private fun answerFor(response: RemoteChecklistResponse, previous: ChecklistAnswer?) = ChecklistAnswer(
    response.texto,
    response.fotoObrigatoria,
    fotoPathLocal = previous?.takeIf { it.resposta == response.texto }?.fotoPathLocal.orEmpty()
)

/**
 * Shows a step's time, coordinates and photo status; a taken photo shows as registered whether or
 * not it was required.
 */
@Composable
private fun PhotoStep(
    title: String,
    photoPath: String?,
    time: Long?,
    latLon: String?,
    photoRequired: Boolean,
    button: @Composable () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text("Horário: ${formatRecordTime(time)}  GPS: ${latLon ?: "-"}")
            Text(
                when {
                    !photoPath.isNullOrBlank() -> "Foto registrada"
                    photoRequired -> "Foto obrigatória"
                    else -> "Foto opcional"
                }
            )
            // The caller's button is drawn last, under the status lines.
            button()
        }
    }
}
