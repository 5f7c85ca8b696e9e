package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteJustification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException unless the app's Application is a FieldCheckApplication.
     */
    private val database = (application as FieldCheckApplication).database
    private val fieldCheckDao = database.fieldCheckDao()
    private val cloudRepository = FirebaseCloudRepository(fieldCheckDao)

    // Current user state
    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    private var remoteCompanyId: String? = null
    private var remoteUserUid: String? = null
    private var remoteContractId: String? = null
    private var remoteContractIds: List<String> = emptyList()

    /**
     * Combining with _currentUser reruns the filter when the user changes, not only when the table
     * does; upstream stays collected for 5 s after the last subscriber leaves.
     */
    private val equipments: StateFlow<List<Equipment>> = fieldCheckDao.getAllEquipments()
        .combine(_currentUser) { list, _ -> visibleEquipments(list) }.stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
        )

    private val records: StateFlow<List<FieldCheckRecord>> = fieldCheckDao.getAllRecords().combine(_currentUser) { list, _ ->
        visibleRecords(list)
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    // Remote catalogues of the current company
    private val _checklistModels = MutableStateFlow<List<RemoteChecklistModel>>(emptyList())
    private val _justifications = MutableStateFlow<List<RemoteJustification>>(emptyList())
    private val _components = MutableStateFlow<List<RemoteComponent>>(emptyList())

    private suspend fun refreshRemoteChecklistModels() {
        val companyId = remoteCompanyId
        if (companyId.isNullOrBlank()) {
            _checklistModels.value = emptyList()
            return
        }
        val user = _currentUser.value
        // With no user, this permission check is skipped, but models are still filtered by
        // contract below.
        if (user != null && !user.hasPermission("APP_REGISTRAR")) {
            _checklistModels.value = emptyList()
            return
        }
        val contractIds = remoteContractIds.ifEmpty { listOfNotNull(remoteContractId?.takeIf { it.isNotBlank() }) }
        // Admins see every model; other users only models without contracts or sharing one of theirs
        _checklistModels.value = runCatching { cloudRepository.loadChecklistModels(companyId) }
            .getOrDefault(emptyList())
            .filter { model ->
                user?.role == UserRole.ADMIN ||
                    user?.role == UserRole.SUPER_ADMIN ||
                    model.contractIds.isEmpty() ||
                    model.contractIds.any { it in contractIds }
            }
    }

    private suspend fun refreshRemoteJustifications() {
        val companyId = remoteCompanyId
        if (companyId.isNullOrBlank()) {
            _justifications.value = emptyList()
            return
        }
        // A failed load leaves an empty list instead of throwing; models and components behave the
        // same way.
        _justifications.value = runCatching { cloudRepository.loadJustifications(companyId) }
            .getOrDefault(emptyList())
    }

    private suspend fun refreshRemoteComponents() {
        val companyId = remoteCompanyId
        if (companyId.isNullOrBlank()) {
            _components.value = emptyList()
            return
        }
        _components.value = runCatching { cloudRepository.loadComponents(companyId) }
            .getOrDefault(emptyList())
    }

    // Technicians only see their own records and local records not yet assigned or synced
    internal fun visibleRecords(
        records: List<FieldCheckRecord>
    ): List<FieldCheckRecord> {
        // With no user set yet, every record passes unfiltered; filtering only starts once
        // _currentUser holds a user.
        val safeUser = _currentUser.value ?: return records
        if (!safeUser.hasPermission("APP_VER_REGISTROS")) return emptyList()
        if (safeUser.role != UserRole.TECNICO) return records
        // A technician without a remote uid still sees local records that have neither a
        // technician uid nor a remote id.
        return remoteUserUid?.let { uid ->
            records.filter { it.technicianUid == uid || it.technicianUid.isNullOrBlank() && it.remoteId.isNullOrBlank() }
        } ?: records.filter { it.technicianUid.isNullOrBlank() && it.remoteId.isNullOrBlank() }
    }

    // Technicians only see equipments of their contracts
    private fun visibleEquipments(
        equipments: List<Equipment>
    ): List<Equipment> {
        val safeUser = _currentUser.value ?: return equipments
        if (!safeUser.hasPermission("APP_VER_EQUIPAMENTOS")) return emptyList()
        if (safeUser.role != UserRole.TECNICO) return equipments
        // The contract list wins; the single contract id is used only when the list is empty and
        // the id is not blank.
        val contractFilter = remoteContractIds.ifEmpty { listOfNotNull(remoteContractId?.takeIf { it.isNotBlank() }) }
        // A technician with no contract ids sees no equipments at all, rather than every
        // equipment.
        if (contractFilter.isEmpty()) return emptyList()
        return equipments.filter { !it.contractId.isNullOrBlank() && it.contractId in contractFilter }
    }
}
