package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.RecordStatus
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteTechnicalDemand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    private var remoteUserUid: String? = null

    private val repository: FieldCheckRepository

    private val _selectedCompany = MutableStateFlow<Company?>(null)
    /**
     * Built while _selectedCompany is still null, so this always starts at 1L.
     */
    private val activeCompanyId = MutableStateFlow(_selectedCompany.value?.id ?: 1L)

    private val _activeTechnicalDemandForChecklist = MutableStateFlow<RemoteTechnicalDemand?>(null)
    private val _focusedTechnicalDemandId = MutableStateFlow<String?>(null)

    private val _isSyncing = MutableStateFlow(false)

    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)

    // Check-in / check-out photo, time and location of the draft being edited
    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    private val _checkInTime = MutableStateFlow<Long?>(null)
    private val _checkInLatLon = MutableStateFlow<String?>("")

    private val _checkOutPhotoPath = MutableStateFlow<String?>(null)
    private val _checkOutTime = MutableStateFlow<Long?>(null)
    private val _checkOutLatLon = MutableStateFlow<String?>("")

    /**
     * Reopens the newest matching draft of the current technician, or creates and uploads a new
     * draft record for the equipment (or technical demand).
     */
    fun saveDraftRecord(
        equipmentName: String,
        latLon: String,
        checklist: RemoteChecklistModel?,
        equipmentContractId: String? = null,
        equipmentContractName: String? = null,
        technicalDemand: RemoteTechnicalDemand? = null
    ) {
        _activeTechnicalDemandForChecklist.value = technicalDemand
        if (technicalDemand != null) {
            _focusedTechnicalDemandId.value = technicalDemand.id
        }
        // The chosen company wins; activeCompanyId is only the fallback.
        val compId = _selectedCompany.value?.id ?: activeCompanyId.value

        viewModelScope.launch {
            val existingDraft = repository
                .getAllRecords()
                .filter { record ->
                    record.status == RecordStatus.DRAFT &&
                    record.companyId == compId &&
                        (technicalDemand?.let {
                            /**
                             * With a technical demand, drafts match by demand id. Without one,
                             * they match by equipment name and must have no demand. A blank
                             * checklist id accepts any checklist, and the technician uid must
                             * match, where null matches null.
                             */
                            record.technicalDemandId == it.id
                        } ?: (
                        record.equipmentName == equipmentName &&
                            record.technicalDemandId.isNullOrBlank()
                    )) &&
                        (checklist?.id.isNullOrBlank() || record.checklistModeloId == checklist?.id) &&
                    record.technicianUid == remoteUserUid
                }
                .maxByOrNull { it.checkInTime ?: it.id }

            // Reusing a draft restores its check-in and check-out state and skips creating a
            // record.
            if (existingDraft != null) {
                _editingDraftRecord.value = existingDraft
                _checkInPhotoPath.value = existingDraft.checkInPhotoPath
                _checkInTime.value = existingDraft.checkInTime
                _checkInLatLon.value = existingDraft.checkInLatLon
                _checkOutPhotoPath.value = existingDraft.checkOutPhotoPath
                _checkOutTime.value = existingDraft.checkOutTime
                _checkOutLatLon.value = existingDraft.checkOutLatLon
                loadAllData()
                return@launch
            }

            // A check-in photo taken beforehand carries over only for equipment drafts, never for
            // demand drafts.
            val snapPhoto = if (technicalDemand == null) _checkInPhotoPath.value else null
            // A time taken earlier is kept only together with its photo; otherwise the draft
            // starts now.
            val snapTime = if (snapPhoto != null) _checkInTime.value ?: System.currentTimeMillis() else System.currentTimeMillis()
            // "0,0" counts as no fix, so an earlier location with a photo is used instead, else
            // "0,0" stays.
            val snapLatLon = if (latLon != "0,0") latLon else if (snapPhoto != null) _checkInLatLon.value ?: "0,0" else "0,0"

            _checkInPhotoPath.value = snapPhoto
            _checkInTime.value = snapTime
            _checkInLatLon.value = snapLatLon
            _checkOutPhotoPath.value = null
            _checkOutTime.value = null
            _checkOutLatLon.value = null

            val compEntity = repository.getCompanyById(compId)
            val rawPrefix = recordPrefixForEquipment(
                equipmentName = equipmentName,
                companyId = compId,
                fallbackCompany = compEntity,
                selectedContractId = equipmentContractId,
                selectedContractName = equipmentContractName
            )
            // Keeps the last five digits of the clock, 0 to 99999; 1700000123456 gives 23456, so
            // the id becomes "<prefix>-23456".
            val sequence = System.currentTimeMillis() % 100000
            val recordId = "$rawPrefix-$sequence"

            val rec = FieldCheckRecord(
                recordId = recordId,
                equipmentName = equipmentName,
                companyId = compId,
                technicianUid = remoteUserUid,
                status = RecordStatus.DRAFT,
                checkInPhotoPath = snapPhoto,
                checkInTime = snapTime,
                checkInLatLon = snapLatLon,
                checklistModeloId = checklist?.id,
                checklistModeloNome = checklist?.nome,
                technicalDemandId = technicalDemand?.id
            )
            val insertedId = repository.insertRecord(rec)
            // Carries the generated row id so later saves and the upload refer to the stored row.
            val savedRecord = rec.copy(id = insertedId)
            _editingDraftRecord.value = savedRecord
            // The new draft shows locally before the upload is attempted.
            reloadData()
            _isSyncing.value = true
            try {
                sendRecordToCloudIfPossible(savedRecord)
                loadAllData()
            } finally {
                _isSyncing.value = false
            }
        }
    }

}
