/*
 * Runs the admin panel end to end under Robolectric against seeded data. Each test logs in through
 * the real form, opens one panel tab and drives it by visible text and content descriptions.
 * Results are checked on screen, through a FieldCheckRepository on the same application context,
 * and for sites in Firestore. The seeded Acme company is on the Standard plan with four users and
 * three recipients, and the limit tests rely on those counts.
 */
package com.example

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.database.FieldCheckRepository
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin panel, driven through MainActivity's screen on a tall display, so every row is composed (a width qualifier keeps dialogs from settling). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AdminPanelTabTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule at order 1
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val seeded = SeededApp(SEED)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the repository is built on first use inside a test, after the rules have run, and
     * not when the test instance is constructed.
     */
    private val repository by lazy { FieldCheckRepository(app) }

    /**
     * Each poll lets Compose go idle and then checks the condition. After 10 s without success
     * waitUntil throws and the test fails.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    /**
     * Collects every node with exactly this text, so no match gives false instead of an assertion
     * failure. The single-node lookups below fail on zero or several matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor { shown(text) }
    private fun waitGone(text: String) = waitFor { !shown(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    /**
     * Queries the acme company's equipamentos collection fresh on each call, so callers poll it
     * inside waitFor to see cloud writes.
     */
    private fun sites() = FirebaseFirestore.getInstance().collection("empresas/acme/equipamentos").get().result.documents

    /**
     * The panel button appears only after login completes, so the helper waits for it before
     * clicking.
     */
    private fun openPanel(email: String, password: String, subTab: String) {
        type("E-mail", email)
        type("Senha", password)
        click("Entrar")
        waitForText("Painel admin")
        click("Painel admin")
        tab(subTab)
    }

    /**
     * Scrolls the tab into view first, so tabs outside the visible part of the row can still be
     * clicked.
     */
    private fun tab(name: String) = rule.onNodeWithText(name).performScrollTo().performClick()

    /**
     * Creating the company must also create its admin user locally. Deleting it must remove that
     * user and leave no company in the local store.
     */
    @Test
    fun superAdminCreatesEditsSelectsAndDeletesACompanyWithItsData() {
        openPanel("sa@fieldcheck.example", "sa123", "Plano")
        waitForText("Nenhuma empresa selecionada")
        click("Nova empresa")
        listOf("Nome da empresa" to "Beta", "Código" to "beta", "Nome do administrador" to "Bia",
            "E-mail do administrador" to "bia@beta.example", "Senha do administrador" to "bia123").forEach { (l, v) -> type(l, v) }
        click("Plano Professional")
        click("Criar empresa")
        waitForText("beta · Professional")
        assertTrue(runBlocking { repository.getUserByEmail("bia@beta.example") }?.companyId != null)

        clickIcon("Editar Beta")
        type("Nome", "Beta Ltda")
        click("Salvar")
        waitForText("Beta Ltda")
        click("Beta Ltda")
        // Selecting the company shows one user, the administrator created with it, against the 10
        // shown for Professional.
        waitForText("Usuários: 1 / 10")

        clickIcon("Excluir Beta Ltda")
        click("Excluir")
        waitGone("beta · Professional")
        waitForText("Nenhuma empresa selecionada")
        assertNull(runBlocking { repository.getUserByEmail("bia@beta.example") })
        assertTrue(runBlocking { repository.getAllCompanies() }.isEmpty())
    }

    @Test
    fun adminAddsAMemberWithSmtpChangesRoleAndPasswordDeletesItAndThePlanLimitHolds() {
        // Acme starts with four users (its admin and Tales 1 to 3). Bruno brings it to five, the
        // Standard limit, so Carla, a sixth, must be refused and never stored.
        openPanel("admin@acme.example", "admin123", "Equipe")
        waitForText("Tales 1")
        click("Novo membro")
        type("Nome Completo *", "Bruno")
        type("E-mail / Login *", "bruno@acme.example")
        type("Senha Inicial *", "senha1")
        click("Configurações SMTP de Envio")
        type("Servidor SMTP", "smtp.acme.example")
        type("Porta", "587")
        click("Cadastrar Novo Membro")
        waitForText("bruno@acme.example · Técnico")
        val bruno = runBlocking { repository.getUserByEmail("bruno@acme.example") }!!
        assertEquals("smtp.acme.example:587", "${bruno.smtpHost}:${bruno.smtpPort}")

        clickIcon("Editar Bruno")
        // The role picker is found as the clickable node under the "Nível de acesso" text, not by
        // a label of its own.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Nível de acesso"))).performClick()
        click("Administrador")
        click("Salvar")
        waitForText("bruno@acme.example · Administrador")

        clickIcon("Editar Bruno")
        type("Nova senha", "nova123")
        click("Alterar senha")
        // The new password is confirmed by polling the stored user until the saved value matches.
        waitFor { runBlocking { repository.getUserByEmail("bruno@acme.example") }?.password == "nova123" }

        type("Nome Completo *", "Carla")
        type("E-mail / Login *", "carla@acme.example")
        type("Senha Inicial *", "senha2")
        click("Cadastrar Novo Membro")
        waitForText("Limite de usuários (5) excedido para o plano Standard.")
        assertNull(runBlocking { repository.getUserByEmail("carla@acme.example") })

        clickIcon("Editar Bruno")
        click("Excluir membro")
        waitGone("Bruno")
        assertNull(runBlocking { repository.getUserByEmail("bruno@acme.example") })
    }

    @Test
    fun adminAddsEditsAndDeletesASiteAndTheCloudFollows() {
        // The UF is typed in lower case and must be shown and stored in the cloud as "SP". The
        // site's contractId must match the ct-litoral contract on the admin's seeded document.
        openPanel("admin@acme.example", "admin123", "Locais")
        waitForText("Subestação Norte")
        click("Adicionar Poste")
        type("Nome do Local / Equipamento", "Poste 7")
        type("Cidade", "Valinhos")
        type("UF", "sp")
        click("Salvar Poste")
        waitForText("Valinhos/SP")
        waitFor { sites().any { it.getString("nome") == "Poste 7" && it.getString("estado") == "SP" } }
        assertEquals("ct-litoral", sites().single { it.getString("nome") == "Poste 7" }.getString("contractId"))

        clickIcon("Editar Poste 7")
        type("Nome", "Poste 8")
        click("Salvar")
        waitForText("Poste 8")
        // After the rename, the cloud must hold exactly the renamed site and the seeded one. The
        // names are sorted first, so document order does not matter.
        waitFor { sites().mapNotNull { it.getString("nome") }.sorted() == listOf("Poste 8", "Subestação Norte") }

        clickIcon("Excluir Poste 8")
        waitGone("Poste 8")
        // Deleting must leave only the seeded site in the collection.
        waitFor { sites().map { it.getString("nome") } == listOf("Subestação Norte") }
    }

    @Test
    fun adminAddsEditsAndDeletesReportEmailsRefusingInvalidOnesAndOnesPastThePlan() {
        // Acme starts with three recipients. Adding novo makes four, and editing it keeps four.
        // The invalid address is refused, quinto makes five, and sexto is past the Standard limit
        // of 5. So the stored count stays 5, and after one deletion it is 4.
        openPanel("admin@acme.example", "admin123", "E-mails")
        waitForText("relatorios@acme.example")
        fun add(email: String) {
            click("Novo e-mail")
            type("E-mail", email)
            click("Adicionar")
        }
        add("novo@acme.example")
        waitForText("novo@acme.example")
        clickIcon("Editar novo@acme.example")
        type("E-mail", "outro@acme.example")
        click("Salvar")
        waitForText("outro@acme.example")
        waitGone("novo@acme.example")

        add("invalido")
        waitForText("E-mail inválido.")
        add("quinto@acme.example")
        waitForText("quinto@acme.example")
        add("sexto@acme.example")
        waitForText("Limite de e-mails (5) excedido para o plano Standard.")
        assertEquals(5, runBlocking { repository.getAllRecipients() }.size)

        clickIcon("Excluir outro@acme.example")
        waitGone("outro@acme.example")
        assertEquals(4, runBlocking { repository.getAllRecipients() }.size)
    }

    @Test
    fun backupIsSharedAsAJsonFileCopiedAndRestoredBringingBackDeletedData() {
        openPanel("admin@acme.example", "admin123", "Backup")
        waitForText("Último backup: Nunca")
        click("Enviar backup por e-mail")
        waitGone("Último backup: Nunca")
        // The app starts a chooser, so the SEND intent is read from its EXTRA_INTENT. The shared
        // file is looked up in cacheDir by the last segment of the stream URI.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val file = File(app.cacheDir, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!)
        assertTrue(file.readText().contains("relatorios@acme.example"))

        click("Copiar código de backup")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text?.contains("relatorios@acme.example") == true }
        val json = clipboard.primaryClip!!.getItemAt(0).text.toString()

        // A seeded recipient is deleted and the copied JSON is restored, which must bring that
        // recipient back into the local store.
        tab("E-mails")
        clickIcon("Excluir relatorios@acme.example")
        waitGone("relatorios@acme.example")
        tab("Backup")
        click("Restaurar backup")
        type("Código de backup (JSON)", json)
        click("Restaurar")
        waitFor { runBlocking { repository.getAllRecipients() }.any { it.email == "relatorios@acme.example" } }
    }

    private companion object {
        /**
         * Two sign-in accounts exist, one for the Acme admin and one for the super admin.
         * joinToString generates the three technicians and the three recipients, giving Acme four
         * users and three report e-mails.
         */
        val SEED = """{
  "accounts": [
    {"uid": "admin-1", "email": "admin@acme.example", "password": "admin123"},
    {"uid": "sa-1", "email": "sa@fieldcheck.example", "password": "sa123"}
  ],
  "documents": {
    "usuarios/sa-1": {"email": "sa@fieldcheck.example", "nome": "Sara", "role": "SUPER_ADMIN"},
    "empresas/acme": {"nome": "Acme", "plano": "STANDARD", "pontoOperacaoTipo": "poste"},
    "empresas/acme/usuarios/admin-1": {"uid": "admin-1", "companyId": "acme", "email": "admin@acme.example", "nome": "Ana", "role": "ADMIN", "contractId": "ct-litoral"},
    ${(1..3).joinToString(",\n    ") { """"empresas/acme/usuarios/t$it": {"email": "t$it@acme.example", "nome": "Tales $it", "role": "TECNICO"}""" }},
    "empresas/acme/equipamentos/site-1": {"nome": "Subestação Norte", "cidade": "Campinas", "estado": "SP"},
    ${listOf("relatorios", "gerencia", "campo").joinToString(",\n    ") { """"empresas/acme/destinatarios/$it": {"email": "$it@acme.example"}""" }}
  }
}"""
    }
}
