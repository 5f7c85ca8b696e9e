/*
 * Exercises MainActivity's start-up and session flow under Robolectric: the login screen, the
 * default super admin, admin and technician login and logout, copying remote data into local
 * tables, device unbinding, and reminder alarms. SeededApp runs first and loads SEED before the
 * Compose rule launches the activity. Tests type credentials with logIn and wait for visible text
 * with waitForText. They then check local rows through FieldCheckRepository, the technician's
 * Firestore profile through techDoc, and scheduled alarms through the AlarmManager shadow.
 */
package com.example

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.database.FieldCheckRepository
import com.example.database.UserRole
import com.example.notifications.ReminderScheduler
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: MainActivity with the stand-ins seeded below, driven through its screen. */
@RunWith(RobolectricTestRunner::class)
class MeuAppDeCheckTest {
    /**
     * Order 0 makes seeding happen before MainActivity is launched by the rule below.
     */
    @get:Rule(order = 0)
    val seeded = SeededApp(SEED)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The technician's user document under the seeded company, the one the app writes fcmToken to
     * and the tests rewrite to change device binding.
     */
    private fun techDoc() = FirebaseFirestore.getInstance().collection("empresas").document("acme")
        .collection("usuarios").document("tec-1")

    /**
     * Polls for up to 10 seconds; fetching all matching nodes returns an empty list instead of
     * throwing when nothing matches yet.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun logIn(email: String, password: String) {
        // Replacing rather than appending text lets a second logIn in the same test reuse the
        // filled fields.
        rule.onNodeWithText("E-mail").performTextReplacement(email)
        rule.onNodeWithText("Senha").performTextReplacement(password)
        rule.onNodeWithText("Entrar").performClick()
    }

    @Test
    fun startShowsTheLoginScreenAndTheDefaultSuperAdminExists() {
        rule.onNodeWithText("Login").assertIsDisplayed()
        // A separate repository built on the application context reads the same local store the
        // app writes.
        val repository = FieldCheckRepository(app)
        rule.waitUntil(10_000) {
            // This account is not in SEED, so the check passes only if start-up creates it with
            // the SUPER_ADMIN role.
            runBlocking { repository.getUserByEmail("admin@fieldcheck.example") }?.role == UserRole.SUPER_ADMIN
        }
    }

    @Test
    fun adminLogsInToTheDashboardAndLogsOut() {
        // A wrong password must show the error first; the correct one is then typed over it in the
        // same fields.
        logIn("admin@acme.example", "errada")
        waitForText("Usuário ou senha inválidos.")
        logIn("admin@acme.example", "admin123")
        waitForText("Sair")
        rule.onNodeWithText("Painel admin").performClick()
        // The dashboard line combines the signed-in email with the role's display name.
        waitForText("admin@acme.example · Administrador")
        rule.onNodeWithText("Sair").performClick()
        waitForText("Login")
    }

    @Test
    fun technicianLoginFillsTheLocalTablesAndRegistersTheMessagingToken() {
        logIn("tecnico@acme.example", "tecnico123")
        waitForText("Sair")
        rule.onNodeWithText("Painel admin").assertDoesNotExist()
        // The seeded record appearing on screen shows that the remote data has reached the app.
        waitForText("R-0001")
        runBlocking {
            val repository = FieldCheckRepository(app)
            // containsAll rather than equality, because the local users table may also hold
            // accounts outside the seed, such as the default super admin.
            assertTrue(repository.getAllUsers().map { it.email }.containsAll(listOf("admin@acme.example", "tecnico@acme.example")))
            assertEquals(listOf("Rio Sul"), repository.getAllContracts().map { it.name })
            assertEquals(listOf("Subestação Norte"), repository.getAllEquipments().map { it.name })
            assertEquals(listOf("relatorios@acme.example"), repository.getAllRecipients().map { it.email })
            assertEquals(listOf("R-0001"), repository.getAllRecords().map { it.sequenceNumber })
        }
        // The messaging token is written to the profile after login, so it is polled rather than
        // read once.
        rule.waitUntil(10_000) { runBlocking { techDoc().get().await().data?.get("fcmToken") } != null }
    }

    @Test
    fun revokingTheDeviceBindingLogsTheTechnicianOut() {
        logIn("tecnico@acme.example", "tecnico123")
        waitForText("Sair")
        // A merge write changes only the binding fields; the app must react by showing the message
        // and returning to the login screen.
        runBlocking { techDoc().set(mapOf("deviceStatus" to "unlinked", "deviceId" to ""), SetOptions.merge()).await() }
        waitForText("Seu celular foi desvinculado pelo administrador web.")
        rule.onNodeWithText("Login").assertIsDisplayed()
        // Restores the approved binding with the seeded device id, so the next login succeeds.
        runBlocking { techDoc().set(mapOf("deviceStatus" to "approved", "deviceId" to DEVICE_ID), SetOptions.merge()).await() }
        logIn("tecnico@acme.example", "tecnico123")
        waitForText("Sair")
        // After a fresh login the unbinding message must be gone.
        rule.onNodeWithText("Seu celular foi desvinculado pelo administrador web.").assertDoesNotExist()
    }

    @Test
    fun technicianRemindersAreScheduledAtLoginAndCancelledAtLogout() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        logIn("tecnico@acme.example", "tecnico123")
        waitForText("Sair")
        rule.waitUntil(10_000) { alarms.scheduledAlarms.isNotEmpty() }
        // single() requires exactly one alarm, matching the one seeded reminder, and the
        // PendingIntent's saved intent carries its id.
        val reminder = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
        assertEquals("lembrete-1", reminder.getStringExtra(ReminderScheduler.EXTRA_ID))
        rule.onNodeWithText("Sair").performClick()
        waitForText("Login")
        // Logging out must cancel the reminder alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    private companion object {
        /**
         * Must equal the deviceId written in SEED, since the binding restored above reuses it.
         */
        const val DEVICE_ID = "7ad0bae3f2e04ca5771bfcdb73533e2e9c566e1985fda879b1d46208acc586a1"
        /**
         * Two accounts, admin and technician, plus one contract, equipment, recipient, completed
         * record, and a reminder active on all seven days.
         */
        const val SEED = """{
  "accounts": [
    {"uid": "admin-1", "email": "admin@acme.example", "password": "admin123"},
    {"uid": "tec-1", "email": "tecnico@acme.example", "password": "tecnico123"}
  ],
  "documents": {
    "empresas/acme": {"nome": "Acme", "plano": "PRO"},
    "empresas/acme/usuarios/admin-1": {"uid": "admin-1", "companyId": "acme", "email": "admin@acme.example", "nome": "Ana Admin", "role": "ADMIN"},
    "empresas/acme/usuarios/tec-1": {"uid": "tec-1", "companyId": "acme", "email": "tecnico@acme.example", "nome": "Tiago", "role": "TECNICO",
      "contractIds": ["contrato-1"], "deviceStatus": "approved", "deviceId": "$DEVICE_ID"},
    "empresas/acme/contratos/contrato-1": {"ativo": true, "nome": "Rio Sul"},
    "empresas/acme/equipamentos/site-1": {"nome": "Subestação Norte", "cidade": "Campinas", "estado": "SP", "contractId": "contrato-1"},
    "empresas/acme/destinatarios/dest-1": {"email": "relatorios@acme.example"},
    "empresas/acme/registros/reg-1": {"sequenceNumber": "R-0001", "equipmentName": "Subestação Norte", "technicianUid": "tec-1",
      "contractId": "contrato-1", "status": "COMPLETED", "checkInTime": 1767225600000},
    "empresas/acme/lembretes/lembrete-1": {"technicianUid": "tec-1", "mensagem": "Enviar registros", "horario": "17:30", "dias": [1, 2, 3, 4, 5, 6, 7], "ativo": true}
  }
}"""
    }
}
