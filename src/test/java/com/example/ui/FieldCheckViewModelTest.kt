/*
 * Drives FieldCheckViewModel end to end under Robolectric on the seed in ../stubs/seed.json, with
 * the local database and WorkManager reset around every test. View model calls start coroutines,
 * so each step is followed by waitFor, which idles the main looper until a state flow, the
 * database or the Firebase data shows the effect. The tests cover plan limits and validation on
 * the user and recipient forms, deleting a company, login outcomes and sync scheduling, and how a
 * failed upload is recorded.
 */
package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.database.Company
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.RecordStatus
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.forgetWorkManager
import com.example.resetDatabase
import com.example.resetFirebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FieldCheckViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    private lateinit var repo: FieldCheckRepository

    @Before
    fun setUp() {
        resetDatabase()
        resetFirebase(File("../stubs/seed.json").readText())
        // WorkManager's singleton can still be bound to an earlier test's Application; forgetting
        // it makes the next getInstance bind to this one.
        forgetWorkManager()
        repo = FieldCheckRepository(app)
    }

    @After
    fun tearDown() {
        // Clearing the store clears the view model before the database under it is closed.
        store.clear()
        // Waits for the cancellation to complete so no sync work runs after the database reset.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        forgetWorkManager()
        resetDatabase()
    }

    /**
     * Built as the app builds it: by the default factory, on the one-Application constructor; returned once its
     * start (seed, first load, session restore) has settled.
     */
    private fun viewModel(): FieldCheckViewModel {
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[FieldCheckViewModel::class.java]
        waitFor { vm.users.value.isNotEmpty() }
        // After the user list fills, a further 300 ms of idling lets the remaining start work
        // finish before the test acts.
        val settled = System.currentTimeMillis() + 300
        waitFor { System.currentTimeMillis() > settled }
        return vm
    }

    /**
     * Loops until condition holds, idling the main looper and sleeping 5 ms between checks; after
     * 10 seconds check() throws IllegalStateException with "condition not reached".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Logs in through the view model and returns the callback's (success, message). */
    private fun login(vm: FieldCheckViewModel, email: String, password: String): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        vm.login(email, password) { ok, message -> result = ok to message }
        waitFor { result != null }
        return result!!
    }

    private fun setUserFields(uid: String, fields: Map<String, Any>) {
        // Merges the fields into the user document under company acme, leaving its other seeded
        // fields in place.
        FirebaseFirestore.getInstance().collection("empresas/acme/usuarios").document(uid).set(fields, SetOptions.merge())
    }

    /**
     * True while any run of the unique work fieldcheck_sync is not cancelled, so a running or
     * finished run also counts.
     */
    private fun syncWorkPending(): Boolean =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("fieldcheck_sync").get().any { it.state != WorkInfo.State.CANCELLED }

    private fun admin(companyId: Long) = FieldCheckUser("admin@acme.com", "Admin", "pw", UserRole.ADMIN, companyId)

    @Test
    fun createUserStopsAtThePlanLimitAndOnADuplicateEmail() {
        val companyId = runBlocking { repo.insertCompany(Company(name = "Acme", code = "AC", planName = "STANDARD")) }
        runBlocking { (1..5).forEach { repo.insertUser(FieldCheckUser("u$it@acme.com", "U$it", "pw", UserRole.TECNICO, companyId)) } }
        val vm = viewModel()
        // Setting the backing _currentUser directly makes the admin the acting user without a
        // login.
        vm._currentUser.value = admin(companyId)

        vm.newUserEmail.value = "new@acme.com"
        vm.newUserName.value = "New"
        vm.newUserPassword.value = "secret"
        // With five technicians already in a STANDARD company, a sixth is refused and nothing is
        // written.
        vm.createUser()
        waitFor { vm.userFormError.value != null }
        assertEquals("Limite de usuários (5) excedido para o plano Standard.", vm.userFormError.value)
        assertNull(runBlocking { repo.getUserByEmail("new@acme.com") })

        runBlocking { repo.deleteUser(repo.getUserByEmail("u5@acme.com")!!) }
        vm.userFormError.value = null
        vm.newUserEmail.value = "u1@acme.com"
        vm.createUser()
        waitFor { vm.userFormError.value != null }
        assertEquals("E-mail de usuário já cadastrado.", vm.userFormError.value)

        vm.newUserEmail.value = "new@acme.com"
        vm.createUser()
        // A successful create copies e-mail and password into the SMTP fields and then clears the
        // form.
        waitFor { runBlocking { repo.getUserByEmail("new@acme.com") } != null }
        val created = runBlocking { repo.getUserByEmail("new@acme.com") }!!
        assertEquals(companyId, created.companyId)
        assertEquals("new@acme.com", created.smtpUsername)
        assertEquals("secret", created.smtpPasswordHash)
        waitFor { vm.newUserEmail.value.isEmpty() }
        assertNull(vm.userFormError.value)
    }

    @Test
    fun createRecipientValidatesTheAddressAndStopsAtThePlanLimit() {
        val company = runBlocking {
            val id = repo.insertCompany(Company(name = "Acme", code = "AC", planName = "STANDARD"))
            (1..4).forEach { repo.insertRecipient(RecipientEmail("r$it@acme.com", id)) }
            repo.getCompanyById(id)!!
        }
        val vm = viewModel()
        vm.selectCompanyForSuperAdmin(company)

        vm.newRecipientEmail.value = "not-an-address"
        vm.createRecipient()
        // The address error is asserted without waiting, so it is set during the createRecipient
        // call itself.
        assertEquals("E-mail inválido.", vm.recFormError.value)

        vm.newRecipientEmail.value = "r5@acme.com"
        vm.createRecipient()
        waitFor { vm.newRecipientEmail.value.isEmpty() }
        assertNull(vm.recFormError.value)

        // Four stored plus r5 reach the limit of five, so r6 is refused and the count stays at
        // five.
        vm.newRecipientEmail.value = "r6@acme.com"
        vm.createRecipient()
        waitFor { vm.recFormError.value != null }
        assertEquals("Limite de e-mails (5) excedido para o plano Standard.", vm.recFormError.value)
        assertEquals(5, runBlocking { repo.getAllRecipients() }.count { it.companyId == company.id })
    }

    @Test
    fun deleteCompanyRemovesItsRowsAndSwitchesToAnotherCompany() {
        val (gone, kept) = runBlocking {
            val goneId = repo.insertCompany(Company(name = "Gone", code = "G"))
            val keptId = repo.insertCompany(Company(name = "Kept", code = "K"))
            for (id in listOf(goneId, keptId)) {
                repo.insertUser(FieldCheckUser("u$id@x.com", "U", "pw", UserRole.TECNICO, id))
                repo.insertEquipment(Equipment(name = "E$id", city = "C", state = "S", description = "", companyId = id))
                repo.insertRecipient(RecipientEmail("r$id@x.com", id))
                repo.insertRecord(FieldCheckRecord(sequenceNumber = "S-$id", equipmentName = "E$id", companyId = id, status = RecordStatus.DRAFT))
            }
            repo.getCompanyById(goneId)!! to repo.getCompanyById(keptId)!!
        }
        val vm = viewModel()
        vm.selectCompanyForSuperAdmin(gone)
        // The current user belongs to the company being deleted, which is why the session ends
        // with currentUser null.
        vm._currentUser.value = admin(gone.id)

        // Every row of gone is removed from users, equipments, recipients and records, and the
        // selection moves to the remaining company.
        vm.deleteCompany(gone)
        waitFor { vm.selectedCompany.value?.id == kept.id }
        runBlocking {
            assertEquals(listOf(kept.id), repo.getAllCompanies().map { it.id })
            assertEquals(setOf(kept.id), repo.getAllUsers().map { it.companyId }.toSet())
            assertEquals(listOf(kept.id), repo.getAllEquipments().map { it.companyId })
            assertEquals(listOf(kept.id), repo.getAllRecipients().map { it.companyId })
            assertEquals(listOf(kept.id), repo.getAllRecords().map { it.companyId })
        }
        assertNull(vm.currentUser.value)
    }

    @Test
    fun loginFailuresGetTheAppTextsAndASuccessStartsTheSession() {
        val vm = viewModel()
        // A wrong password and an unknown e-mail produce the same message.
        assertEquals(false to "Usuário ou senha inválidos.", login(vm, "tecnico@acme.example", "wrong"))
        assertEquals(false to "Usuário ou senha inválidos.", login(vm, "nobody@acme.example", "x"))
        // tipoAcesso WEB blocks the mobile login even with the right password.
        setUserFields("admin-1", mapOf("tipoAcesso" to "WEB"))
        assertEquals(false to "Este usuário possui acesso somente ao sistema web.", login(vm, "admin@acme.example", "admin123"))
        // Empty deviceStatus and deviceId make this the technician's first access, which is
        // refused.
        setUserFields("tec-1", mapOf("deviceStatus" to "", "deviceId" to ""))
        assertEquals(
            false to "Primeiro acesso registrado. Solicite ao administrador web a liberação deste celular em Cadastros > Usuários.",
            login(vm, "tecnico@acme.example", "tecnico123")
        )
        assertNull(vm.currentUser.value)
        // None of the failed logins starts the sync work.
        assertFalse(syncWorkPending())

        // With this device id approved the same login goes through; success saves the remote
        // company id in fieldcheck_session and schedules fieldcheck_sync.
        setUserFields("tec-1", mapOf("deviceStatus" to "approved", "deviceId" to "7ad0bae3f2e04ca5771bfcdb73533e2e9c566e1985fda879b1d46208acc586a1"))
        assertTrue(login(vm, "tecnico@acme.example", "tecnico123").first)
        assertEquals(UserRole.TECNICO, vm.currentUser.value?.role)
        assertEquals("acme", app.getSharedPreferences("fieldcheck_session", 0).getString("remoteCompanyId", null))
        assertTrue(syncWorkPending())
    }

    @Test
    fun aFailedRecordSendEnqueuesTheSyncWorker() {
        val vm = viewModel()
        assertTrue(login(vm, "tecnico@acme.example", "tecnico123").first)
        // Cancelling the sync scheduled by the login isolates the work that the failed send
        // enqueues later.
        WorkManager.getInstance(app).cancelUniqueWork("fieldcheck_sync").result.get()
        // Saving the draft uploads it at once, so nothing is left pending for the worker.
        vm.saveDraftRecord("Subestação Norte", "0,0", null)
        waitFor { vm.editingDraftRecord.value?.isSynced == true }
        assertFalse(syncWorkPending())

        // A check-in photo path that does not exist makes the upload fail; the view model then
        // sets lastSyncError, enqueues the worker and leaves the record unsynced.
        vm.startCheckIn("/no/such/photo.jpg", 1_000L, "1,2")
        waitFor { vm.lastSyncError.value != null }
        assertTrue(syncWorkPending())
        assertFalse(runBlocking { repo.getAllRecords() }.single().isSynced)
    }

    @Test
    fun finishingADemandWhosePhotoUploadFailsLeavesTheUploadPending() {
        val vm = viewModel()
        assertTrue(login(vm, "tecnico@acme.example", "tecnico123").first)
        waitFor { vm.technicalDemands.value.any { it.id == "dem-1" } }
        val demand = vm.technicalDemands.value.single { it.id == "dem-1" }

        // The demand is still written as concluida, but the failed photo upload leaves
        // componentesUploadPendente set and an error entry prefixed by the component name.
        vm.finishDemandServiceWithComponentExchange(
            demand = demand,
            components = listOf("Disjuntor 40A"),
            componentPhotoPathsByComponent = mapOf("Disjuntor 40A" to listOf("/no/such/photo.jpg"))
        ) { _, _ -> }
        // Waiting also for isSyncing to clear ensures the demand write has finished before it is
        // read back.
        waitFor { vm.lastSyncError.value != null && !vm.isSyncing.value }
        val stored = runBlocking { FirebaseCloudRepository(app).loadTechnicalDemands("acme", "tec-1") }.single { it.id == "dem-1" }
        assertEquals("concluida", stored.status)
        assertTrue(stored.componentesUploadPendente)
        assertTrue(stored.componentesFotosErroUpload.startsWith("Disjuntor 40A: "))
    }
}
