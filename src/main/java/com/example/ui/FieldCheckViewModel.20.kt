package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteTechnicalDemand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: FieldCheckRepository = FieldCheckRepository(application)
    private val cloudRepository = FirebaseCloudRepository(application, repository)
    private var remoteCompanyId: String? = null
    private var remoteContractId: String? = null
    private var remoteUserUid: String? = null
    private var remoteContractIds: List<String> = emptyList()

    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    private val _activeTechnicalDemandForChecklist = MutableStateFlow<RemoteTechnicalDemand?>(null)
    private val _lastSyncError = MutableStateFlow<String?>(null)
    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    private val _checkInTime = MutableStateFlow<Long?>(null)
    private val _checkInLatLon = MutableStateFlow<String?>(null)
    private val _checkOutPhotoPath = MutableStateFlow<String?>(null)
    private val _checkOutTime = MutableStateFlow<Long?>(null)
    private val _checkOutLatLon = MutableStateFlow<String?>(null)
    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)

    /**
     * Envia um checklist para o Firebase quando possível e o marca localmente como sincronizado.
     */
    private suspend fun sendRecordToCloudIfPossible(record: FieldCheckRecord): Boolean {
        // Each missing login value sets a readable error and returns false before any upload, so
        // the record stays unsynced.
        val companyId = remoteCompanyId ?: run {
            _lastSyncError.value = "Empresa remota não encontrada. Faça logout e login novamente."
            return false
        }
        val firebaseUid = remoteUserUid ?: run {
            _lastSyncError.value = "UID remoto do usuário não encontrado. Faça logout e login novamente."
            return false
        }
        val user = _currentUser.value ?: run {
            _lastSyncError.value = "Usuário atual não encontrado no app."
            return false
        }
        return try {
            // Equipment is matched by name and company together; if several match, the first one
            // wins.
            val equipment = repository.getAllEquipments().firstOrNull {
                it.name == record.equipmentName && it.companyId == record.companyId
            }
            // Contract falls back in order: the equipment's non-blank contract, then
            // remoteContractId, then the only entry of remoteContractIds. With zero or several
            // entries singleOrNull gives null, so the upload gets no contract.
            val contractId = equipment?.contractId?.takeIf { it.isNotBlank() }
                ?: remoteContractId
                ?: remoteContractIds.singleOrNull()
            val remoteRecordId = cloudRepository.uploadRecord(
                record = record,
                remoteCompanyId = companyId,
                remoteContractId = contractId,
                firebaseUid = firebaseUid,
                technicianName = user.name,
                technicianEmail = user.email
            )
            // Também atualiza o "preview" da demanda.
            try {
                // The demand open for this checklist takes priority over the id stored on the
                // record.
                val demandId = _activeTechnicalDemandForChecklist.value?.id ?: record.technicalDemandId
                if (!demandId.isNullOrBlank()) {
                    cloudRepository.updateTechnicalDemandPreview(
                        companyId = companyId,
                        demandId = demandId,
                        record = record,
                        checklistRecordId = remoteRecordId
                    )
                }
            } catch (_: Throwable) {
                // Uma falha no preview não impede marcar o registro como sincronizado.
            }
            // The local row is marked synced only after uploadRecord returns. If it throws, the
            // outer catch keeps the record unsynced and stores the error.
            repository.updateRecord(
                record.copy(
                    syncedWithCloud = true,
                    remoteRecordId = remoteRecordId
                )
            )
            // Keeps the open draft's flag and remote id equal to the stored row when it is the
            // same record.
            if (_editingDraftRecord.value?.id == record.id) {
                _editingDraftRecord.value = record.copy(syncedWithCloud = true, remoteRecordId = remoteRecordId)
            }
            _lastSyncError.value = null
            true
        } catch (t: Throwable) {
            // Some throwables carry no message, so the class name is used instead.
            _lastSyncError.value = t.message ?: t.javaClass.simpleName
            false
        }
    }

    /**
     * Sets only the synced flag. Nothing is uploaded and remoteRecordId is left as it was.
     */
    fun markRecordAsSynced(recordId: Long) {
        viewModelScope.launch {
            val record = repository.getAllRecords().find { it.id == recordId }
            if (record != null) {
                repository.updateRecord(record.copy(syncedWithCloud = true))
                reloadData()
            }
        }
    }

    // Guarda el estado activo del checklist como borrador (Draft)
    fun saveActiveAsDraft(responsesJson: String? = null) {
        // With no draft open, nothing is saved.
        val draftRecord = _editingDraftRecord.value ?: return
        val technicalDemandIdToReturn = _activeTechnicalDemandForChecklist.value?.id ?: draftRecord.technicalDemandId
        // A null or blank id means there is no demand to go back to.
        val shouldReturnToDemand = !technicalDemandIdToReturn.isNullOrBlank()
        // Capture current photo/time meta values synchronously so the update
        // can run in a coroutine but still use the values present at call time
        val capturedCheckInPath = _checkInPhotoPath.value
        val capturedCheckInTime = _checkInTime.value
        val capturedCheckInLatLon = _checkInLatLon.value
        val capturedCheckOutPath = _checkOutPhotoPath.value
        val capturedCheckOutTime = _checkOutTime.value
        val capturedCheckOutLatLon = _checkOutLatLon.value

        viewModelScope.launch {
            saveActiveAsDraftBody(
                responsesJson = responsesJson,
                draftRecord = draftRecord,
                capturedCheckInPath = capturedCheckInPath,
                capturedCheckInTime = capturedCheckInTime,
                capturedCheckInLatLon = capturedCheckInLatLon,
                capturedCheckOutPath = capturedCheckOutPath,
                capturedCheckOutTime = capturedCheckOutTime,
                capturedCheckOutLatLon = capturedCheckOutLatLon,
                shouldReturnToDemand = shouldReturnToDemand,
                technicalDemandIdToReturn = technicalDemandIdToReturn
            )
        }
    }
}
