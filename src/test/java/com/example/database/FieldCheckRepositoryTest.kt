/*
 * Exercises FieldCheckRepository against the Robolectric application's database, reset before and
 * after each test so every case starts empty. The cases cover the one-time super admin seed,
 * insert, update, query and delete on each table, insert-as-replace on an existing id, the plan
 * name mapping of CompanyPlan.fromId and the permission rule of FieldCheckUser.hasPermission.
 */
package com.example.database

import androidx.test.core.app.ApplicationProvider
import com.example.resetDatabase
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

@RunWith(RobolectricTestRunner::class)
class FieldCheckRepositoryTest {
    private lateinit var repo: FieldCheckRepository

    @Before
    fun setUp() {
        resetDatabase()
        repo = FieldCheckRepository(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun seedCreatesTheSuperAdminOnceAndOnlyOnAnEmptyUserTable() = runBlocking {
        // Two calls in a row still leave one user, because the seed only runs while the user table
        // is empty.
        repo.seedIfNeeded()
        repo.seedIfNeeded()
        val users = repo.getAllUsers()
        assertEquals(1, users.size)
        assertEquals(UserRole.SUPER_ADMIN, users[0].role)
        assertEquals("admin@fieldcheck.example", users[0].email)

        repo.deleteUser(users[0])
        repo.insertUser(FieldCheckUser("t@x.com", "T", "p", UserRole.TECNICO, companyId = 1))
        repo.seedIfNeeded()
        assertEquals(listOf("t@x.com"), repo.getAllUsers().map { it.email })
    }

    @Test
    fun eachTableInsertsUpdatesQueriesAndDeletes() = runBlocking {
        val companyId = repo.insertCompany(Company(name = "Acme", code = "AC"))
        // plan is derived from the stored planName: writing GOLD reads back as ENTERPRISE.
        repo.updateCompany(repo.getCompanyById(companyId)!!.copy(planName = "GOLD", isFrozen = true))
        assertEquals(CompanyPlan.ENTERPRISE, repo.getCompanyById(companyId)!!.plan)
        assertTrue(repo.getAllCompanies().single().isFrozen)

        val user = FieldCheckUser("u@x.com", "U", "secret", UserRole.ADMIN, companyId)
        repo.insertUser(user)
        repo.updateUser(user.copy(name = "New"))
        assertEquals("New", repo.getUserByEmail("u@x.com")!!.name)
        assertEquals(UserRole.ADMIN, repo.getUserByEmail("u@x.com")!!.role)

        val eqId = repo.insertEquipment(Equipment(name = "E1", city = "C", state = "S", description = "", companyId = companyId, remoteId = "site1"))
        repo.updateEquipment(repo.getEquipmentByRemoteId("site1")!!.copy(latitude = "1.5"))
        assertEquals("1.5", repo.getAllEquipments().single { it.id == eqId }.latitude)

        // The same address under two companies gives two rows, so a recipient is identified by
        // address and company together; deleting with companyId + 1 removes only that row.
        repo.insertRecipient(RecipientEmail("r@x.com", companyId))
        repo.insertRecipient(RecipientEmail("r@x.com", companyId + 1))
        assertEquals(2, repo.getAllRecipients().size)
        repo.deleteRecipient(RecipientEmail("r@x.com", companyId + 1))
        assertEquals(listOf(companyId), repo.getAllRecipients().map { it.companyId })

        // Inserting contract c1 a second time overwrites its name instead of adding a row.
        repo.insertContract(Contract("c1", "Contract", companyId))
        repo.insertContract(Contract("c1", "Renamed", companyId))
        assertEquals(listOf("Renamed"), repo.getAllContracts().map { it.name })
        repo.deleteContract(Contract("c1", "Renamed", companyId))
        assertTrue(repo.getAllContracts().isEmpty())

        // insertRecord returns the generated row id used by getRecordById, while remoteId r1 is a
        // separate lookup key.
        val recId = repo.insertRecord(FieldCheckRecord(sequenceNumber = "1", equipmentName = "E1", companyId = companyId, status = RecordStatus.DRAFT, remoteId = "r1"))
        repo.updateRecord(repo.getRecordById(recId)!!.copy(status = RecordStatus.COMPLETED))
        assertEquals(RecordStatus.COMPLETED, repo.getRecordByRemoteId("r1")!!.status)
        repo.deleteRecordById(recId)
        assertNull(repo.getRecordById(recId))

        repo.deleteEquipment(repo.getEquipmentByRemoteId("site1")!!)
        repo.deleteUser(user)
        repo.deleteCompany(repo.getCompanyById(companyId)!!)
        assertTrue(repo.getAllEquipments().isEmpty() && repo.getAllUsers().isEmpty() && repo.getAllCompanies().isEmpty())
    }

    @Test
    fun insertWithAnExistingIdReplacesTheRow() = runBlocking {
        // Passing the generated id back into insertRecord replaces that row: one record remains,
        // with the later status.
        val id = repo.insertRecord(FieldCheckRecord(sequenceNumber = "1", equipmentName = "E", companyId = 1, status = RecordStatus.DRAFT))
        repo.insertRecord(FieldCheckRecord(id = id, sequenceNumber = "1", equipmentName = "E", companyId = 1, status = RecordStatus.COMPLETED))
        assertEquals(listOf(RecordStatus.COMPLETED), repo.getAllRecords().map { it.status })

        val eq = repo.insertEquipment(Equipment(name = "A", city = "", state = "", description = "", companyId = 1))
        repo.insertEquipment(Equipment(id = eq, name = "B", city = "", state = "", description = "", companyId = 1))
        assertEquals(listOf("B"), repo.getAllEquipments().map { it.name })
    }

    @Test
    fun planFromIdMapsCurrentAndLegacyNamesAndFallsBackToStandard() {
        // fromId ignores case, maps the legacy names bronze, SILVER and Platinum to STANDARD,
        // PROFESSIONAL and ENTERPRISE, and falls back to STANDARD for a name it does not know.
        assertEquals(CompanyPlan.PROFESSIONAL, CompanyPlan.fromId("professional"))
        assertEquals(CompanyPlan.INFINITY, CompanyPlan.fromId("INFINITY"))
        assertEquals(CompanyPlan.STANDARD, CompanyPlan.fromId("bronze"))
        assertEquals(CompanyPlan.PROFESSIONAL, CompanyPlan.fromId("SILVER"))
        assertEquals(CompanyPlan.ENTERPRISE, CompanyPlan.fromId("Platinum"))
        assertEquals(CompanyPlan.STANDARD, CompanyPlan.fromId("unknown"))
    }

    @Test
    fun hasPermissionLetsAdminsThroughAndLimitsTechniciansToTheirList() {
        fun user(role: UserRole, permissions: String) = FieldCheckUser("e", "n", "p", role, permissions = permissions)
        // Admins and super admins pass whatever their list holds, and a technician with a blank
        // list also passes any check.
        assertTrue(user(UserRole.ADMIN, "x").hasPermission("y"))
        assertTrue(user(UserRole.SUPER_ADMIN, ",").hasPermission("y"))
        assertTrue(user(UserRole.TECNICO, "  ").hasPermission("y"))
        // The list is split on commas with entries trimmed, so " a, ,b " grants b, while "," (only
        // empty entries) grants nothing, unlike a blank string.
        assertTrue(user(UserRole.TECNICO, " a, ,b ").hasPermission("b"))
        assertFalse(user(UserRole.TECNICO, "a,b").hasPermission("c"))
        assertFalse(user(UserRole.TECNICO, ",").hasPermission("a"))
    }
}
