package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.database.Company
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import kotlinx.coroutines.flow.MutableStateFlow

// Restores a saved session at startup. Members used here but declared in the rest of the class:
// suspend fun loadAllData()
// fun startTechnicalDemandListener()
// fun startDeviceBindingListener()
// fun saveSession(user: FieldCheckUser, remoteCompanyIdValue: String?, remoteUserUidValue: String?, remoteContractIdValue: String?, remoteContractIdsValue: List<String>)
// private fun clearSession()
// fun registerMessagingTokenIfPossible()
// suspend fun ensureRemoteCompany(profile: RemoteUserProfile): Company?
// suspend fun syncRemoteDatabase(remoteCompanyId: String, localCompanyId: Long)
// fun startReminderListener()
class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    val repository: FieldCheckRepository = (application as FieldCheckApp).repository
    val cloudRepository = FirebaseCloudRepository(application)
    private val prefs = application.getSharedPreferences("field_check_session", Context.MODE_PRIVATE)

    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    private val activeCompanyId = MutableStateFlow<Long?>(null)
    private val _selectedCompany = MutableStateFlow<Company?>(null)
    var remoteCompanyId: String? = null
        private set
    var remoteUserUid: String? = null
        private set
    var remoteContractId: String? = null
        private set
    var remoteContractIds: List<String> = emptyList()
        private set
    var remoteCanReadAllContracts: Boolean = false
        private set

    private suspend fun restoreSavedSession() {
        if (prefs.getString("email", null) == null) return
        val savedRemoteCompanyId = prefs.getString("remoteCompanyId", null)
        val savedRemoteUserUid = prefs.getString("remoteUserUid", null)
        val savedRemoteContractId = prefs.getString("remoteContractId", null)
        val savedRemoteContractIds = prefs.getStringSet("remoteContractIds", emptySet()).orEmpty().toList()

        // A saved session must carry both a remote company id and a user uid. If either is missing
        // or blank, the whole session is cleared, even for roles that could work without a
        // company.
        if (savedRemoteCompanyId.isNullOrBlank() || savedRemoteUserUid.isNullOrBlank()) {
            clearSession()
            return
        }

        // A failed or empty profile lookup ends the session entirely
        val profile = runCatching { cloudRepository.loadCurrentUserProfile() }.getOrNull() ?: run {
            clearSession()
            cloudRepository.logout()
            return
        }

        // A role string that matches no UserRole falls back to TECNICO.
        val role = runCatching { UserRole.valueOf(profile.role) }.getOrDefault(UserRole.TECNICO)
        // Only a SUPER_ADMIN with a blank profile company gets no local company, so companyId is
        // null.
        val localCompany = if (profile.companyId.isBlank() && role == UserRole.SUPER_ADMIN) {
            null
        } else {
            ensureRemoteCompany(profile)
        }
        val restoredUser = FieldCheckUser(
            email = profile.email,
            password = "",
            name = profile.name,
            role = role,
            companyId = localCompany?.id,
            contractId = profile.contractId.takeIf { it.isNotBlank() },
            permissions = profile.permissions.joinToString(","),
            remoteEmail = profile.email
        )
        repository.insertUser(restoredUser)
        remoteCompanyId = profile.companyId.takeIf { it.isNotBlank() }
        remoteUserUid = profile.uid
        remoteContractId = profile.contractId.takeIf { it.isNotBlank() }
        remoteContractIds = profile.contractIds
        remoteCanReadAllContracts = role == UserRole.ADMIN || role == UserRole.SUPER_ADMIN
        saveSession(restoredUser, remoteCompanyId, remoteUserUid, remoteContractId, remoteContractIds)

        val user = repository.getUserByEmail(profile.email) ?: restoredUser
        val userCompanyId = user.companyId
        val company = userCompanyId?.let { repository.getCompanyById(it) }

        // Profile values win; saved preferences only fill ones the profile left blank or empty.
        // These fallbacks come after saveSession, so they are not written back.
        remoteCompanyId = remoteCompanyId ?: savedRemoteCompanyId
        remoteUserUid = remoteUserUid ?: savedRemoteUserUid
        remoteContractId = remoteContractId ?: savedRemoteContractId
        if (remoteContractIds.isEmpty()) {
            remoteContractIds = savedRemoteContractIds
        }
        // Recomputed from the stored user's role, which can differ from the profile's.
        remoteCanReadAllContracts = user.role == UserRole.ADMIN || user.role == UserRole.SUPER_ADMIN
        userCompanyId?.let { activeCompanyId.value = it }
        _selectedCompany.value = company

        // The sync uses the company id read from preferences, not the profile's. Any failure is
        // swallowed, so restoring continues without it.
        userCompanyId?.let { companyId ->
            if (!savedRemoteCompanyId.isNullOrBlank()) runCatching { syncRemoteDatabase(savedRemoteCompanyId, companyId) }
        }
        loadAllData()

        // The current user is published only after sync and the first data load.
        _currentUser.value = user
        registerMessagingTokenIfPossible()
        startDeviceBindingListener()
        startTechnicalDemandListener()
        startReminderListener()

        // Loads again after the listeners have started.
        loadAllData()
    }
}
