/*
 * Robolectric tests of BackupManager's JSON backup against a real FieldCheckRepository. The first
 * test writes a company with one user, one piece of equipment, one recipient and one record, then
 * exports them and deletes every row. It then restores and checks which fields come back and which
 * are left out. The second test expects restore to answer false for malformed or ill-typed input.
 * setUp and tearDown both call resetDatabase, so each test begins and ends with a reset.
 */
package com.example.utils

import androidx.test.core.app.ApplicationProvider
import com.example.database.Company
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.RecordStatus
import com.example.database.UserRole
import com.example.resetDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private lateinit var repo: FieldCheckRepository

    @Before
    fun setUp() {
        resetDatabase()
        repo = FieldCheckRepository(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun generatedBackupRestoresDeletedData() = runBlocking {
        val companyId = repo.insertCompany(Company(name = "Acme", code = "AC", planName = "ENTERPRISE"))
        // The user password and the SMTP password hash carry marker strings, so the exported JSON
        // can be searched for them below.
        repo.insertUser(FieldCheckUser("t@x.com", "Tec", "user-secret", UserRole.TECNICO, companyId, smtpPort = 587, smtpPasswordHash = "smtp-secret"))
        repo.insertEquipment(Equipment(name = "Bomba", city = "Recife", state = "PE", description = "d", companyId = companyId))
        repo.insertRecipient(RecipientEmail("r@x.com", companyId))
        repo.insertRecord(FieldCheckRecord(sequenceNumber = "AC-1", equipmentName = "Bomba", companyId = companyId, status = RecordStatus.COMPLETED, checkInLatLon = "1,2", isSynced = true))
        val json = BackupManager.generateBackupJson(repo)
        // The file leaves the device, so no password goes into it.
        assertFalse(json.contains("user-secret") || json.contains("smtp-secret"))

        repo.getAllRecords().forEach { repo.deleteRecord(it) }
        repo.getAllEquipments().forEach { repo.deleteEquipment(it) }
        repo.getAllUsers().forEach { repo.deleteUser(it) }
        repo.getAllRecipients().forEach { repo.deleteRecipient(it) }
        repo.deleteCompany(repo.getCompanyById(companyId)!!)

        // Restore answers true on success, and the company is then looked up by its old id, so ids
        // travel in the backup.
        assertTrue(BackupManager.restoreBackupFromJson(repo, json))
        assertEquals("ENTERPRISE", repo.getCompanyById(companyId)!!.planName)
        val user = repo.getUserByEmail("t@x.com")!!
        // The password was left out of the backup, so the restored user has an empty one, while
        // other fields such as smtpPort survive.
        assertEquals("", user.password)
        assertEquals(587, user.smtpPort)
        assertEquals(listOf("Bomba"), repo.getAllEquipments().map { it.name })
        assertEquals(listOf(RecipientEmail("r@x.com", companyId)), repo.getAllRecipients())
        val record = repo.getAllRecords().single()
        assertEquals(RecordStatus.COMPLETED, record.status)
        assertEquals("1,2", record.checkInLatLon)
        assertTrue(record.isSynced)
        // A restore over existing rows replaces them.
        assertTrue(BackupManager.restoreBackupFromJson(repo, json))
        // Still one record after a second restore of the same JSON, so rows are replaced by key
        // and not added again.
        assertEquals(1, repo.getAllRecords().size)
    }

    @Test
    fun restoreFailsOnBadJson() = runBlocking {
        assertFalse(BackupManager.restoreBackupFromJson(repo, "{not json"))
        // This input parses as JSON, but its user has role CHEF and no company id, and restore
        // must still report false.
        assertFalse(BackupManager.restoreBackupFromJson(repo, """{"users":[{"email":"a","name":"b","passwordHash":"c","role":"CHEF"}]}"""))
    }
}
