/*
 * Drives the REGISTROS tab and the record form through MainActivity under Robolectric, from
 * check-in photos and checklist answers to finalization, upload, manual and background sync,
 * drafts and deletion. SeededApp grants camera, location and notification permissions and sets a
 * GPS fix before the Compose rule launches the activity. Each test starts with logIn, which also
 * waits until the unique "fieldcheck_sync" work has been enqueued. It then clicks by text and
 * answers camera requests with takePhoto. Results are checked on local rows through repo and on
 * the remote copies through Firestore reads and the storage objects map.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.RecordStatus
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** REGISTROS and the record form, driven through MainActivity's screen on a seed of their own. */
@RunWith(RobolectricTestRunner::class)
class RecordsTabTest {
    /**
     * Order 0, so permissions and the GPS fix exist before the activity starts.
     */
    @get:Rule(order = 0)
    val seeded = SeededApp(SEED) { app ->
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // This fix is the source of the "GPS: -22.5,-47.25" text the tests look for after a
        // check-in photo.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -22.5; longitude = -47.25 }
        )
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the repository is built only when a test first reads records.
     */
    private val repo by lazy { FieldCheckRepository(app) }
    private val acme get() = FirebaseFirestore.getInstance().collection("empresas").document("acme")

    /** Runs the main looper, where the view model's coroutines resume, until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Waits until at least one node shows the text, running the main looper on each poll.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [text], scrolled into view where it lies in the record form's scrolling column. */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Always signs in as the seeded technician.
     */
    private fun logIn() {
        rule.onNodeWithText("E-mail").performTextReplacement("tecnico@acme.example")
        rule.onNodeWithText("Senha").performTextReplacement("tecnico123")
        rule.onNodeWithText("Entrar").performClick()
        waitForText("Sair")
        // The session's start ends by asking for the sync worker.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("fieldcheck_sync").get().isNotEmpty() }
    }

    /**
     * Blocks the test thread on the repository read, so callers get a plain list.
     */
    private fun records() = runBlocking { repo.getAllRecords() }
    /**
     * The local record linked to dem-1, or null while none exists.
     */
    private fun demandRecord() = records().firstOrNull { it.technicalDemandId == "dem-1" }

    /** Presses [button], then answers the camera the screen started with a photo written where it asked. */
    private fun takePhoto(button: String): File {
        click(button)
        rule.waitForIdle()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Fails the test if the screen started anything other than the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The button's label is written as the photo's content, so each photo has distinct bytes
        // that can later be matched against storage.
        val photo = File(app.filesDir, uri.path!!.removePrefix("/photos/")).apply { writeBytes(button.toByteArray()) }
        // The result carries no data; the screen finds the photo only in the file written above.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
        return photo
    }

    /** Starts a record for the seeded site with the seeded checklist from REGISTROS. */
    private fun startRecord() {
        click("Novo registro")
        // The site name is matched only inside the dialog, because it may also appear elsewhere on
        // screen.
        rule.onNode(hasText("Subestação Norte") and hasAnyAncestor(isDialog())).performClick()
        click("Inspeção de painel")
        click("Iniciar")
        waitForText("Foto check-in")
    }

    @Test
    fun aDemandsRecordFromCheckInToFinalizeIsCompletedAndUploadedWithItsPhotosAndPreview() {
        logIn()
        click("Demandas")
        waitForText("DT-001")
        click("DT-001")
        click("Adicionar checklist")
        click("Inspeção de painel")
        waitForText("Foto check-in")
        val checkIn = takePhoto("Foto check-in")
        waitFor { rule.onAllNodesWithText("GPS: -22.5,-47.25", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // "Não OK" has fotoObrigatoria in the seed, so the first Finalizar stops and asks for the
        // photo of "Painel limpo".
        click("Não OK")
        click("Finalizar")
        waitForText("Tire a foto de: Painel limpo")
        val itemPhoto = takePhoto("Foto do item")
        // "Conferido" answers the item marked exigeDialogo, which asks for a reason before the
        // answer is confirmed.
        click("Conferido")
        rule.onNodeWithText("Motivo (Conferido)").performTextReplacement("Haste nova")
        rule.onNodeWithText("Confirmar").performClick()
        val checkOut = takePhoto("Foto check-out")
        click("Finalizar")
        // Waits until the record is both completed and synced.
        waitFor { demandRecord()?.let { it.status == RecordStatus.COMPLETED && it.isSynced } == true }

        val record = demandRecord()!!
        val stored = runBlocking { acme.collection("registros").document(record.remoteId!!).get().await() }
        assertEquals("COMPLETED", stored.getString("status"))
        val objects = FirebaseStorage.getInstance().objects
        // The stored check-in and check-out photos must match the local files byte for byte.
        assertTrue(objects[stored.getString("checkInPhotoStoragePath")].contentEquals(checkIn.readBytes()))
        assertTrue(objects[stored.getString("checkOutPhotoStoragePath")].contentEquals(checkOut.readBytes()))
        // The demand's preview links the uploaded record and lists the checklist answers in item
        // order, with the reason on the second answer and the photo path on the first.
        val preview = runBlocking { acme.collection("demandasTecnicas").document("dem-1").get().await() }.get("preview") as Map<*, *>
        assertEquals(record.remoteId, preview["recordId"])
        val answers = preview["checklistRespostas"] as List<*>
        assertEquals(listOf("Não OK", "Conferido"), answers.map { (it as Map<*, *>)["resposta"] })
        assertEquals("Haste nova", (answers[1] as Map<*, *>)["motivo"])
        assertTrue(objects[(answers[0] as Map<*, *>)["fotoStoragePath"]].contentEquals(itemPhoto.readBytes()))
    }

    @Test
    fun theManualSyncUploadsAnUnsyncedRecordAndTheWorkerPicksUpOneWhoseSendFailed() {
        logIn()
        // The file does not exist yet, so the record that references it fails to send.
        val photo = File(app.filesDir, "entrada.jpg")
        fun record(sequence: String, photoPath: String? = null) = FieldCheckRecord(
            sequenceNumber = sequence, equipmentName = "Subestação Norte", companyId = 1, technicianUid = "tec-1",
            status = RecordStatus.COMPLETED, checkInPhotoPath = photoPath
        )
        // X-1 has no photo and sends; X-2 points at the missing file and fails.
        runBlocking { repo.insertRecord(record("X-1")); repo.insertRecord(record("X-2", photo.path)) }
        click("Sincronizar")
        waitFor { rule.onAllNodesWithText("Enviados: 1, falhas: 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Erro: Falha foto entrada", substring = true).assertExists()
        // Only the seeded R-0001 and X-1 are marked synced after the manual sync.
        assertEquals(listOf("R-0001", "X-1"), records().filter { it.isSynced }.map { it.sequenceNumber })

        // The photo turns up and a validated network comes: the sync worker sends what failed.
        photo.writeBytes(byteArrayOf(4, 5, 6))
        // Gives the active network the VALIDATED capability and reports the change to every
        // registered callback, so anything waiting for a validated network is told.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, validated) }
        // Once the photo exists, the worker must send the failed record as well.
        waitFor { records().all { it.isSynced } }
        val stored = runBlocking { acme.collection("registros").document(records().last().remoteId!!).get().await() }
        // The uploaded check-in photo must hold the bytes written after the failure.
        assertTrue(FirebaseStorage.getInstance().objects[stored.getString("checkInPhotoStoragePath")].contentEquals(photo.readBytes()))
    }

    @Test
    fun aDraftSavedAndReopenedKeepsItsCheckIn() {
        logIn()
        startRecord()
        val photo = takePhoto("Foto check-in")
        // Saving shows the record with the RASCUNHO label, and Continuar reopens it.
        click("Salvar rascunho")
        waitForText("RASCUNHO")
        click("Continuar")
        waitForText("Foto registrada")
        rule.onNodeWithText("GPS: -22.5,-47.25", substring = true).assertExists()
        // The stored draft keeps the check-in photo's path.
        assertEquals(photo.path, records().single { it.status == RecordStatus.DRAFT }.checkInPhotoPath)
    }

    @Test
    fun cancellingRemovesTheDraft() {
        logIn()
        startRecord()
        // Cancelling is tested on a draft that already exists locally and is marked synced.
        waitFor { records().any { it.status == RecordStatus.DRAFT && it.isSynced } }
        click("Cancelar")
        waitForText("Novo registro")
        waitFor { rule.onAllNodesWithText("RASCUNHO").fetchSemanticsNodes().isEmpty() }
        // Only the seeded record remains locally.
        assertEquals(listOf("R-0001"), records().map { it.sequenceNumber })
    }

    @Test
    fun aDeletedSyncedRecordDoesNotComeBackAtTheNextSync() {
        logIn()
        waitForText("R-0001")
        // Deletes the seeded R-0001, then signs out and back in so another sync runs.
        click("Excluir")
        click("Sim, excluir")
        waitFor { rule.onAllNodesWithText("R-0001").fetchSemanticsNodes().isEmpty() }
        click("Sair")
        logIn()
        // The deleted record must not be restored by the sync.
        assertTrue(records().isEmpty())
        rule.onNodeWithText("Nenhum registro.").assertExists()
    }

    private companion object {
        /**
         * One technician, contract and site, a two-item checklist (one answer requiring a photo,
         * one item requiring a dialog), a demand in service with component exchange off, and one
         * completed record.
         */
        const val SEED = """{
  "accounts": [{"uid": "tec-1", "email": "tecnico@acme.example", "password": "tecnico123"}],
  "documents": {
    "empresas/acme": {"nome": "Acme", "plano": "PRO"},
    "usuarios/tec-1": {"companyId": "acme"},
    "empresas/acme/usuarios/tec-1": {"uid": "tec-1", "companyId": "acme", "email": "tecnico@acme.example", "nome": "Tiago", "role": "TECNICO",
      "contractIds": ["contrato-1"], "deviceStatus": "approved", "deviceId": "7ad0bae3f2e04ca5771bfcdb73533e2e9c566e1985fda879b1d46208acc586a1"},
    "empresas/acme/contratos/contrato-1": {"ativo": true, "nome": "Rio Sul"},
    "empresas/acme/equipamentos/site-1": {"nome": "Subestação Norte", "cidade": "Campinas", "estado": "SP", "contractId": "contrato-1"},
    "empresas/acme/checklistModelos/modelo-1": {"ativo": true, "nome": "Inspeção de painel", "contractIds": ["contrato-1"], "itens": [
      {"id": "item-1", "texto": "Painel limpo", "respostas": [{"texto": "OK"}, {"texto": "Não OK", "fotoObrigatoria": true}]},
      {"id": "item-2", "texto": "Aterramento", "exigeDialogo": true, "respostas": [{"texto": "Conferido"}]}]},
    "empresas/acme/demandasTecnicas/dem-1": {"codigo": "DT-001", "titulo": "Troca de disjuntor", "technicianUid": "tec-1",
      "equipmentName": "Subestação Norte", "contractId": "contrato-1", "status": "atendimento", "trajetoInicioEm": 1, "trajetoFimEm": 2,
      "atendimentoInicioEm": 3, "permiteTrocaComponentes": false},
    "empresas/acme/registros/reg-1": {"sequenceNumber": "R-0001", "equipmentName": "Subestação Norte", "technicianUid": "tec-1",
      "contractId": "contrato-1", "status": "COMPLETED", "checkInTime": 1767225600000}
  }
}"""
    }
}
