/*
 * Drives the technician's demands tab of MainActivity under Robolectric against seeded data,
 * checking both the order of cards on screen and the documents the tab writes to Firestore. The
 * SeededApp rule runs first: it seeds SEED, grants location and camera permissions and sets a last
 * known GPS fix before the Compose rule launches the activity. Each test calls openDemands to log
 * in through the activity's view model and open the tab, then clicks by visible text. Between
 * steps it polls view-model state or Firestore with waitFor, and reads results back with demand
 * and notifications. takePhoto answers the camera intent by writing bytes to the file behind the
 * requested output uri.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ui.FieldCheckViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The technician's demands tab, on stand-ins seeded with a few demands in each state. */
@RunWith(RobolectricTestRunner::class)
class DemandsTabTest {
    /**
     * The application context, used to reach the files directory and the shadow's list of started
     * activities.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Order 0 puts this rule outside the Compose rule, so the seed, the permission grants and the
     * GPS fix are all in place before MainActivity is created.
     */
    @get:Rule(order = 0)
    val start = SeededApp(SEED) { app ->
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // Every GPS string the tests assert is "-22.5,-47.25", taken from this fix, so changing it
        // means changing those assertions.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -22.5; longitude = -47.25 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /**
     * Launches a fresh MainActivity for each test, after the seeding rule has run.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy because rule.activity exists only once the Compose rule has started; with the activity
     * as owner, the provider returns the same view model instance the screen uses.
     */
    private val vm by lazy { ViewModelProvider(rule.activity)[FieldCheckViewModel::class.java] }

    /**
     * Polls with a 10 second deadline, idling the main looper on each pass so posted work runs and
     * sleeping 5 ms so background threads can progress, then lets Compose settle once the
     * condition holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // The deadline is checked before each idle pass, so a condition that never holds fails
            // with "condition not reached" instead of hanging.
            check(System.currentTimeMillis() < end) { "condition not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    /** Logs the technician in, opens DEMANDAS and, when given, the card of the demand coded [codigo]. */
    private fun openDemands(codigo: String? = null) {
        // Login is issued only once the users list is non-empty.
        waitFor { vm.users.value.isNotEmpty() }
        // The login callback is ignored; success is detected when the technician's demands list
        // fills.
        vm.login("tecnico@acme.example", "tecnico123") { _, _ -> }
        waitFor { vm.technicalDemands.value.isNotEmpty() }
        rule.onNodeWithText("Demandas").performClick()
        // The card is clicked only when a code is given, so showsActiveDemands can inspect the
        // whole list.
        codigo?.let { click(it) }
    }

    /**
     * performScrollTo throws when the node has no scrollable ancestor; runCatching swallows that,
     * so the same helper clicks nodes both inside and outside scrolling lists.
     */
    private fun click(text: String) {
        val node = rule.onNodeWithText(text)
        runCatching { node.performScrollTo() } // nodes of dialogs have no scroll
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * Reads .result directly without awaiting, so it relies on the get task being complete on
     * return; data!! fails the test when the document does not exist.
     */
    private fun demand(id: String): Map<String, Any> =
        FirebaseFirestore.getInstance().collection("empresas/acme/demandasTecnicas").document(id).get().result.data!!

    /**
     * The type field of each notification document, null where a document has none.
     */
    private fun notifications(): List<String?> =
        FirebaseFirestore.getInstance().collection("empresas/acme/notificacoes").get().result.documents.map { it.getString("type") }

    /** Answers the camera's request with a photo written where the FileProvider uri points. */
    private fun takePhoto() {
        // The next activity started for a result, which is the camera intent the screen launched.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // The FileProvider uri path starts with "/photos/" and the rest is relative to filesDir,
        // so a path of "/photos/a.jpg" maps to filesDir/a.jpg.
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Three bytes are enough to make the file exist and be non-empty.
        File(app.filesDir, uri.path!!.removePrefix("/photos/")).writeBytes(byteArrayOf(1, 2, 3))
        // The result intent carries no data; the photo exists only in the file written above.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
    }

    @Test
    fun showsActiveDemandsInTheCodesOrderAndTheHistory() {
        openDemands()
        // Maps a node's text to its top edge in root coordinates.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        val order = listOf("DT-1", "DT-2", "DT-4", "DT-3", "Histórico", "DT-6", "DT-5")
        // Sorting by vertical position must leave the list unchanged, so the cards appear top to
        // bottom in exactly this order. With the seed, the active cards run alta, then media by
        // sequenciaAtendimento 1 and 3, then baixa, and the history shows DT-6 (concluidaEm 2000)
        // above DT-5 (1000).
        assertEquals(order, order.sortedBy(top))
    }

    @Test
    fun routeArrivalAndServiceWriteStatusTimesGpsAndNotifications() {
        openDemands("DT-1")
        click("Iniciar trajeto")
        // Each click waits for the previous step's time to reach the view model before the next
        // button is pressed.
        waitFor { vm.technicalDemands.value.any { it.trajetoInicioEm != null } }
        click("Cheguei")
        waitFor { vm.technicalDemands.value.any { it.trajetoFimEm != null } }
        click("Iniciar atendimento")
        // This wait reads Firestore directly rather than the view model.
        waitFor { demand("dem-1")["status"] == "atendimento" }
        val doc = demand("dem-1")
        // For each step, the name plus "Gps" and "Em" gives the field names, for example
        // "trajetoInicioGps" and "trajetoInicioEm"; each stores the fix's coordinates and a
        // numeric time.
        listOf("trajetoInicio", "trajetoFim", "atendimentoInicio").forEach {
            assertEquals("-22.5,-47.25", doc[it + "Gps"])
            assertTrue(doc[it + "Em"] is Number)
        }
        // The seed has no notifications, so a count of three means one per step; comparing as a
        // set ignores their order.
        waitFor { notifications().size == 3 }
        assertEquals(setOf("trajeto_iniciado", "chegou_local", "atendimento_iniciado"), notifications().toSet())
    }

    @Test
    fun mapButtonStartsAMapIntent() {
        openDemands("DT-1")
        click("Ver local no mapa")
        // Drains every started activity, because nextStartedActivity returns null once the queue
        // is empty.
        val intents = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // The geo uri starts with dem-1's seeded equipmentLatLon, not the GPS fix.
        assertTrue(intents.any { it.action == Intent.ACTION_VIEW && it.data.toString().startsWith("geo:-22.9,-47.06") })
    }

    @Test
    fun addingAChecklistCreatesADraftThatReopensFromTheCard() {
        openDemands("DT-2")
        click("Adicionar checklist")
        click("Inspeção de painel")
        // Waits until the draft record has an id greater than zero.
        waitFor { vm.editingDraftRecord.value?.id?.let { it > 0 } == true }
        val draft = vm.editingDraftRecord.value!!
        assertEquals("dem-2", draft.technicalDemandId)
        assertEquals("modelo-1", draft.checklistModeloId)
        // Saving as a draft clears editingDraftRecord, and the wait below needs both that and a
        // stored record linked to dem-2.
        vm.saveActiveAsDraft()
        waitFor { vm.editingDraftRecord.value == null && vm.records.value.any { it.technicalDemandId == "dem-2" } }
        click("Checklist inacabado")
        // Reopening from the card must load the same draft id, not create a new one.
        assertEquals(draft.id, vm.editingDraftRecord.value?.id)
    }

    @Test
    fun exchangeWithAPhotoPerComponentThenConclusionUploadsAndConcludes() {
        // DT-3's seed turns off checklist and justification, leaving the component exchange as the
        // way to conclude.
        openDemands("DT-3")
        click("Sim")
        // Typing part of a name and clicking the suggestion picks a seeded component; the second
        // component is typed in full and added with the button.
        rule.onNodeWithText("Componente").performTextInput("Disj")
        click("Disjuntor 40A")
        takePhoto()
        Thread.sleep(1100) // the photo files are named by the second
        rule.onNodeWithText("Componente").performTextInput("Fusível NH 100A")
        click("Adicionar")
        takePhoto()
        click("Salvar troca")
        // Two keys mean each component has its own photo entry.
        waitFor { vm.technicalDemands.value.first { it.id == "dem-3" }.componentesFotosPorItem.size == 2 }
        click("Concluir demanda")
        // Waits until the demand is concluded and componentesUploadPendente has turned false.
        waitFor { demand("dem-3")["status"] == "concluida" && demand("dem-3")["componentesUploadPendente"] == false }
        val photos = demand("dem-3")["componentesFotosPorItem"] as Map<*, *>
        assertEquals(setOf("Disjuntor 40A", "Fusível NH 100A"), photos.keys)
        // Every component needs at least one photo, and every stored path must exist among the
        // storage objects.
        assertTrue(photos.values.all { (it as List<*>).isNotEmpty() && it.all { p -> p in FirebaseStorage.getInstance().objects } })
    }

    @Test
    fun answeringNoClearsTheExchange() {
        // DT-4's seed turns off the checklist and already carries a conclusaoJustificativa.
        openDemands("DT-4")
        click("Sim")
        rule.onNodeWithText("Componente").performTextInput("Disj")
        click("Disjuntor 40A")
        takePhoto()
        click("Cancelar")
        click("Não")
        click("Concluir demanda")
        waitFor { demand("dem-4")["status"] == "concluida" && demand("dem-4")["houveTrocaComponentes"] == false }
        // The photo taken before cancelling and answering "Não" never reaches storage.
        assertTrue(FirebaseStorage.getInstance().objects.isEmpty())
    }

    @Test
    fun conclusionWithAJustification() {
        openDemands("DT-2")
        click("Solicitar justificativa")
        click("Selecione a justificativa")
        click("Cliente ausente")
        // Picking the justification shows its seeded observacaoPadrao as a fixed observation.
        rule.onNodeWithText("Observação fixa: Local fechado na chegada.").assertExists()
        click("Adicionar observação")
        rule.onNodeWithText("Observação").performTextInput("Portão trancado")
        click("Salvar justificativa")
        // Concluding waits until the justification has reached the view model.
        waitFor { vm.technicalDemands.value.first { it.id == "dem-2" }.conclusaoJustificativa.isNotBlank() }
        click("Concluir demanda")
        waitFor { demand("dem-2")["status"] == "concluida" }
        val doc = demand("dem-2")
        // The justification id, its fixed observation and the typed text are stored in three
        // separate fields.
        assertEquals("just-1", doc["conclusaoJustificativaId"])
        assertEquals("Local fechado na chegada.", doc["conclusaoJustificativaObservacaoPadrao"])
        assertEquals("Portão trancado", doc["conclusaoObservacao"])
    }

    @Test
    fun conclusionIsRefusedWhileNothingIsDone() {
        openDemands("DT-2")
        click("Concluir demanda")
        // Concluding with none of the enabled options filled shows this toast.
        assertEquals("Preencha pelo menos uma opção habilitada nesta demanda antes de finalizar.", ShadowToast.getTextOfLatestToast())
        rule.waitForIdle()
        // Idling first gives any write a chance to happen; the status must still be the seeded
        // "atendimento".
        assertEquals("atendimento", demand("dem-2")["status"])
    }

    companion object {
        /**
         * Builds one seed entry, "path": {object}, with the fields shared by all demands; fields
         * is spliced in as raw JSON members and must not end with a comma.
         */
        private fun demandJson(id: String, codigo: String, priority: String, sequence: Int, fields: String) =
            """"empresas/acme/demandasTecnicas/$id": {"codigo": "$codigo", "titulo": "Demanda $codigo", "companyId": "acme",
              "contractId": "contrato-1", "contractName": "Rio Sul", "technicianUid": "tec-1", "technicianName": "Tiago",
              "equipmentName": "Subestação Norte", "prioridade": "$priority", "sequenciaAtendimento": $sequence, $fields}"""

        /**
         * Puts a demand in service with route, arrival and service start already timed at 1, 2 and
         * 3.
         */
        private const val SERVICE = """"status": "atendimento", "trajetoInicioEm": 1, "trajetoFimEm": 2, "atendimentoInicioEm": 3"""

        /**
         * One technician account and profile, two active components, one justification, one
         * checklist model and six demands: DT-1 pending with a location, DT-2 to DT-4 in service
         * with different options off, DT-5 and DT-6 concluded.
         */
        val SEED = """{
          "accounts": [{"uid": "tec-1", "email": "tecnico@acme.example", "password": "tecnico123"}],
          "documents": {
            "empresas/acme": {"nome": "Acme", "plano": "PRO"},
            "usuarios/tec-1": {"companyId": "acme"},
            "empresas/acme/usuarios/tec-1": {"uid": "tec-1", "companyId": "acme", "email": "tecnico@acme.example",
              "nome": "Tiago", "role": "TECNICO", "contractIds": ["contrato-1"], "deviceStatus": "approved",
              "deviceId": "7ad0bae3f2e04ca5771bfcdb73533e2e9c566e1985fda879b1d46208acc586a1"},
            "empresas/acme/componentes/comp-1": {"ativo": true, "nome": "Disjuntor 40A"},
            "empresas/acme/componentes/comp-2": {"ativo": true, "nome": "Fusível NH 100A"},
            "empresas/acme/justificativas/just-1": {"ativo": true, "texto": "Cliente ausente", "observacaoPadrao": "Local fechado na chegada."},
            "empresas/acme/checklistModelos/modelo-1": {"ativo": true, "nome": "Inspeção de painel", "companyId": "acme",
              "contractIds": ["contrato-1"], "itens": [{"id": "item-1", "texto": "Painel limpo", "respostas": [{"id": "ok", "texto": "OK"}]}]},
            ${demandJson("dem-1", "DT-1", "alta", 2, """"status": "pendente", "equipmentLatLon": "-22.9,-47.06"""")},
            ${demandJson("dem-2", "DT-2", "media", 1, "$SERVICE, \"permiteTrocaComponentes\": false")},
            ${demandJson("dem-3", "DT-3", "baixa", 1, "$SERVICE, \"permiteChecklist\": false, \"permiteJustificativa\": false")},
            ${demandJson("dem-4", "DT-4", "media", 3, "$SERVICE, \"permiteChecklist\": false, \"conclusaoJustificativa\": \"Cliente ausente\"")},
            ${demandJson("dem-5", "DT-5", "media", 1, "\"status\": \"concluida\", \"concluidaEm\": 1000")},
            ${demandJson("dem-6", "DT-6", "media", 2, "\"status\": \"concluida\", \"concluidaEm\": 2000")}
          }
        }"""
    }
}
