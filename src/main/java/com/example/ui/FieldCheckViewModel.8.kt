package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.database.Contract
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabaseProvider.getDatabase(application)
    private val dao = db.fieldCheckDao()
    /**
     * One DAO serves all four roles.
     */
    private val repository = FieldCheckRepository(
        companyDao = dao,
        siteDao = dao,
        contractDao = dao,
        userDao = dao
    )
    private val cloudRepository = FirebaseCloudRepository()

    private var remoteUserUid: String? = null

    // Runs each sync step in turn, ignoring failed steps, then syncs reminders for the signed-in user
    suspend fun syncRemoteDatabase(remoteCompanyId: String, localCompanyId: Long) {
        try { syncRemoteUsers(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteContracts(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteSites(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteRecipients(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteRecords(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        // Copied to a local val because a mutable property cannot be smart-cast to non-null.
        // Reminders sync only when this uid is set.
        val uid = remoteUserUid
        if (uid != null) {
            try { syncRemoteReminders(remoteCompanyId, uid) } catch (e: Throwable) { }
        }
    }

    private suspend fun syncRemoteUsers(remoteCompanyId: String, localCompanyId: Long) {
        val remoteUsers = cloudRepository.loadUsers(remoteCompanyId)
        for (u in remoteUsers) {
            // valueOf throws on any name that is not an exact, case-sensitive match, so unknown or
            // misspelled roles become TECNICO instead of aborting the user step.
            val roleEnum = try { UserRole.valueOf(u.role) } catch (e: Throwable) { UserRole.TECNICO }
            // A blank remote contractId is stored as null, so the user has no contract.
            val newUser = FieldCheckUser(
                email = u.email,
                displayName = u.name,
                password = "", // Usuaris remots no tenen pass local
                role = roleEnum,
                companyId = localCompanyId, // Mapegem a la nostra ID local de l'empresa
                contractId = u.contractId.ifBlank { null },
                authProvider = u.email
            )
            repository.insertUser(newUser)
        }
    }

    private suspend fun syncRemoteContracts(remoteCompanyId: String, localCompanyId: Long) {
        val remoteContracts = cloudRepository.loadContracts(remoteCompanyId)
        for (c in remoteContracts) {
            // The remote contract id is kept as is, while its company is always the local company
            // id.
            val localContract = Contract(id = c.id, name = c.name, companyId = localCompanyId, description = c.description)
            repository.insertContract(localContract)
        }
    }

}
