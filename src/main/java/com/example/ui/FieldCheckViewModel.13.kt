package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.Equipment
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = FieldCheckRepository(application)
    private val cloudRepository = FirebaseCloudRepository.getInstance()

    // 1. Authentication & Session Management
    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)

    // 2. Navigation State & Company Partition Context
    private val _selectedCompany = MutableStateFlow<Company?>(null)
    private val activeCompanyId = MutableStateFlow(0L)

    // User creation form state
    private val newUserEmail = MutableStateFlow("")
    private val newUserName = MutableStateFlow("")
    private val newUserPassword = MutableStateFlow("")
    private val newUserRole = MutableStateFlow(UserRole.REPORTER)
    private val userFormError = MutableStateFlow<String?>(null)

    private var remoteCompanyId: String? = null

    fun updateCompany(company: Company) {
        viewModelScope.launch {
            repository.updateCompany(company)
            // Only the same company is swapped in, so a different selection stays untouched.
            if (_selectedCompany.value?.id == company.id) {
                _selectedCompany.value = company
            }
            reloadData()
        }
    }

    fun deleteCompany(company: Company) {
        viewModelScope.launch {
            repository.deleteCompany(company)
            reloadData()
        }
    }

    // Creates new business User credentials with strict role controls
    fun createUser() {
        val emailStr = newUserEmail.value.trim()
        val nameStr = newUserName.value.trim()
        val passStr = newUserPassword.value.trim()
        val role = newUserRole.value

        // Data scope mapping: Super Admins can assign empty/global scope (if selecting SUPER_ADMIN role)
        // or target the active tab tenant.
        val assignedCompanyId = if (_currentUser.value?.role == UserRole.SUPER_ADMIN) {
            if (role == UserRole.SUPER_ADMIN) {
                null // No specific company scope needed for global Super Admins
            } else {
                // With no selected company this falls back to activeCompanyId, which starts at 0L
                // until set.
                _selectedCompany.value?.id ?: activeCompanyId.value
            }
        } else {
            // Customer Admin/regular roles must automatically inherit their own tenant scope
            _currentUser.value?.companyId
        }

        // Trimmed values are checked, so whitespace-only fields count as empty; nothing is saved
        // then.
        if (emailStr.isEmpty() || nameStr.isEmpty() || passStr.isEmpty()) {
            userFormError.value = "Todos os campos de usuário são obrigatórios."
            return
        }

        viewModelScope.launch {
            repository.createUser(emailStr, nameStr, passStr, role, assignedCompanyId)
            userFormError.value = null
            reloadData()
        }
    }

    fun deleteUser(user: FieldCheckUser) {
        viewModelScope.launch {
            repository.deleteUser(user)
            reloadData()
        }
    }

    fun updateUserPassword(user: FieldCheckUser, newPasswordStr: String, onResult: (Boolean) -> Unit = {}) {
        // A blank password returns early without calling onResult.
        if (newPasswordStr.isBlank()) return
        viewModelScope.launch {
            val success = repository.updateUserPassword(user, newPasswordStr)
            onResult(success)
            reloadData()
        }
    }

    fun updateUser(user: FieldCheckUser) {
        viewModelScope.launch {
            repository.updateUser(user)
            // Users are matched by email, so editing your own account refreshes the session user.
            if (_currentUser.value?.email == user.email) {
                _currentUser.value = user
            }
            reloadData()
        }
    }

    fun updateEquipment(equipment: Equipment) {
        viewModelScope.launch {
            // The cloud write runs only when remoteCompanyId is set, and any exception from it is
            // swallowed, so a failed or skipped upsert still falls through to a local-only save.
            val persistedRemoteId = remoteCompanyId?.let { companyId ->
                runCatching {
                    cloudRepository.upsertSite(
                        equipmentId = equipment.remoteId,
                        companyId = companyId,
                        name = equipment.name,
                        city = equipment.city,
                        state = equipment.state,
                        description = equipment.description,
                        contractId = equipment.contractId ?: _currentUser.value?.contractId,
                        createdByName = _currentUser.value?.name.orEmpty(),
                        createdByEmail = _currentUser.value?.email.orEmpty()
                    )
                }.getOrNull()
            }
            // The id returned by the cloud replaces the equipment's remoteId, so an entry created
            // remotely on this save is linked locally.
            if (persistedRemoteId != null) {
                repository.updateEquipment(equipment.copy(remoteId = persistedRemoteId))
                reloadData()
                return@launch
            }

            // Reached when there is no remote company or the cloud call failed; the equipment
            // keeps its existing remoteId.
            repository.updateEquipment(equipment)
            reloadData()
        }
    }

}
