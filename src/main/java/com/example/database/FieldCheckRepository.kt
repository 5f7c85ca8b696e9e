/*
 * Gives suspend access to stored companies, users, equipment, recipient emails, contracts and
 * records by passing each call to one DAO taken from FieldCheckDatabase. Every method, seeding
 * included, switches to Dispatchers.IO with withContext, so callers may call them from the main
 * thread and suspend until the DAO returns. The only state is the database and DAO fields set at
 * construction. Nothing is cached, so each read returns what the DAO gives at call time.
 * seedIfNeeded makes sure at least one user exists before any code looks users up, for example by
 * email.
 */
package com.example.database

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FieldCheckRepository(private val context: Context) {
    /**
     * The context is only used here. The database is fetched once for each repository instance.
     */
    private val db = FieldCheckDatabase.getInstance(context)
    /**
     * Every method below shares this one DAO and adds only the dispatcher switch.
     */
    private val dao = db.dao()

    // Seeds a default super admin when no user exists yet
    suspend fun seedIfNeeded(): Unit = withContext(Dispatchers.IO) {
        // The whole user list is read only to test whether it is empty. Any existing user,
        // whatever its role, skips the insert, so later calls do nothing.
        val users = dao.getAllUsers()
        if (users.isEmpty()) {
            // The seeded user has no company.
            dao.insertUser(
                FieldCheckUser(
                    email = "admin@fieldcheck.example",
                    name = "DemoAdmin",
                    password = "CHANGE_ME_PASSWORD",
                    role = UserRole.SUPER_ADMIN,
                    companyId = null
                )
            )
        }
    }

    // Company operations
    suspend fun getAllCompanies(): List<Company> = withContext(Dispatchers.IO) { dao.getAllCompanies() }
    /**
     * Returns whatever Long the DAO insert gives back, as do insertEquipment and insertRecord.
     * insertUser, insertRecipient and insertContract return Unit instead.
     */
    suspend fun insertCompany(company: Company): Long = withContext(Dispatchers.IO) { dao.insertCompany(company) }
    suspend fun updateCompany(company: Company): Unit = withContext(Dispatchers.IO) { dao.updateCompany(company) }
    suspend fun deleteCompany(company: Company): Unit = withContext(Dispatchers.IO) { dao.deleteCompany(company) }
    /**
     * Yields null when the DAO finds no company for this id, so callers must handle the missing
     * case.
     */
    suspend fun getCompanyById(id: Long): Company? = withContext(Dispatchers.IO) { dao.getCompanyById(id) }

    // User operations
    suspend fun getAllUsers(): List<FieldCheckUser> = withContext(Dispatchers.IO) { dao.getAllUsers() }
    suspend fun getUserByEmail(email: String): FieldCheckUser? = withContext(Dispatchers.IO) { dao.getUserByEmail(email) }
    suspend fun insertUser(user: FieldCheckUser): Unit = withContext(Dispatchers.IO) { dao.insertUser(user) }
    suspend fun updateUser(user: FieldCheckUser): Unit = withContext(Dispatchers.IO) { dao.updateUser(user) }
    suspend fun deleteUser(user: FieldCheckUser): Unit = withContext(Dispatchers.IO) { dao.deleteUser(user) }

    // Equipment operations
    suspend fun getAllEquipments(): List<Equipment> = withContext(Dispatchers.IO) { dao.getAllEquipments() }
    /**
     * Looks equipment up by its remote string id instead of the Long key, and returns null when
     * nothing matches.
     */
    suspend fun getEquipmentByRemoteId(remoteId: String): Equipment? = withContext(Dispatchers.IO) { dao.getEquipmentByRemoteId(remoteId) }
    suspend fun insertEquipment(equipment: Equipment): Long = withContext(Dispatchers.IO) { dao.insertEquipment(equipment) }
    suspend fun updateEquipment(equipment: Equipment): Unit = withContext(Dispatchers.IO) { dao.updateEquipment(equipment) }
    suspend fun deleteEquipment(equipment: Equipment): Unit = withContext(Dispatchers.IO) { dao.deleteEquipment(equipment) }

    // Recipient operations
    suspend fun getAllRecipients(): List<RecipientEmail> = withContext(Dispatchers.IO) { dao.getAllRecipients() }
    suspend fun insertRecipient(recipient: RecipientEmail): Unit = withContext(Dispatchers.IO) { dao.insertRecipient(recipient) }
    suspend fun deleteRecipient(recipient: RecipientEmail): Unit = withContext(Dispatchers.IO) { dao.deleteRecipient(recipient) }

    // Contract operations
    suspend fun getAllContracts(): List<Contract> = withContext(Dispatchers.IO) { dao.getAllContracts() }
    suspend fun insertContract(contract: Contract): Unit = withContext(Dispatchers.IO) { dao.insertContract(contract) }
    suspend fun deleteContract(contract: Contract): Unit = withContext(Dispatchers.IO) { dao.deleteContract(contract) }

    // Record operations
    suspend fun getAllRecords(): List<FieldCheckRecord> = withContext(Dispatchers.IO) { dao.getAllRecords() }
    suspend fun getRecordByRemoteId(remoteId: String): FieldCheckRecord? = withContext(Dispatchers.IO) { dao.getRecordByRemoteId(remoteId) }
    /**
     * Records can be found by either key: this Long id, or the remote string id above.
     */
    suspend fun getRecordById(id: Long): FieldCheckRecord? = withContext(Dispatchers.IO) { dao.getRecordById(id) }
    suspend fun insertRecord(record: FieldCheckRecord): Long = withContext(Dispatchers.IO) { dao.insertRecord(record) }
    suspend fun updateRecord(record: FieldCheckRecord): Unit = withContext(Dispatchers.IO) { dao.updateRecord(record) }
    suspend fun deleteRecord(record: FieldCheckRecord): Unit = withContext(Dispatchers.IO) { dao.deleteRecord(record) }
    /**
     * Deletes by key without first loading the record, unlike deleteRecord, which takes the whole
     * object.
     */
    suspend fun deleteRecordById(id: Long): Unit = withContext(Dispatchers.IO) { dao.deleteRecordById(id) }
}
