package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.RecordStatus
import com.example.firebase.RemoteTechnicalDemand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    public var remoteCompanyId: String? = null
    public var remoteUserUid: String? = null

    private val repository: FieldCheckRepository

    private val _currentTab = MutableStateFlow(DashboardTab.DEMANDAS)

    private val _activeTechnicalDemandForChecklist = MutableStateFlow<RemoteTechnicalDemand?>(null)

    private val _focusedTechnicalDemandId = MutableStateFlow<String?>(null)

    private val _isSyncing = MutableStateFlow(false)

    // WORKFLOW COLLECTOR STATES (IN-MEMORY STATE)
    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    private val _checkInTime = MutableStateFlow<Long?>(null)
    private val _checkInLatLon = MutableStateFlow<String?>(null)

    private val _checkOutPhotoPath = MutableStateFlow<String?>(null)
    private val _checkOutTime = MutableStateFlow<Long?>(null)
    private val _checkOutLatLon = MutableStateFlow<String?>(null)

    // RESUMABLE DRAFT TRACKING: Keep reference of the drafted field check workflow item being resumed
    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)

    public fun finalizeAndSyncRecord(onResult: (Boolean) -> Unit) {
        // Without a draft being resumed this returns without ever calling onResult.
        val draft = _editingDraftRecord.value ?: return

        val activeDemand = _activeTechnicalDemandForChecklist.value
        // The active demand takes precedence over the id stored on the draft when choosing which
        // demand to return to.
        val demandIdToReturn = activeDemand?.id ?: draft.technicalDemandId
        val returnToDemand = !demandIdToReturn.isNullOrBlank()

        // Workflow values are read before the coroutine starts, so the record keeps what was
        // captured at call time even if the state changes afterwards.
        val inPath = _checkInPhotoPath.value
        val inTime = _checkInTime.value
        val inLoc = _checkInLatLon.value
        val outPath = _checkOutPhotoPath.value
        // A missing check-out time falls back to now and a missing location to "0,0", so a
        // completed record always has both.
        val outTime = _checkOutTime.value ?: System.currentTimeMillis()
        val outLoc = _checkOutLatLon.value ?: "0,0"

        viewModelScope.launch {
            // Fetch the latest state of this record from the database, falling back to the draft
            val freshRecord = repository.getRecordById(draft.id) ?: draft

            // Local database completion comes first so the data is persisted before any cloud sync
            val completedRecord = freshRecord.copy(
                checkOutTime = outTime,
                checkOutLatLon = outLoc,
                status = RecordStatus.COMPLETED,
                checkInTime = inTime,
                checkInPhotoPath = inPath,
                checkInLatLon = inLoc,
                checkOutPhotoPath = outPath,
                isSynced = false
            )

            repository.updateRecord(completedRecord.copy(isSynced = false))

            resetWorkflow()

            if (returnToDemand) {
                _focusedTechnicalDemandId.value = demandIdToReturn
            }
            _currentTab.value = if (returnToDemand) DashboardTab.DEMANDAS else DashboardTab.REGISTROS
            reloadData()
            
            // onResult(true) reports the local save only and fires before the cloud send, so a
            // failed upload never reaches this callback.
            onResult(true)
            _isSyncing.value = true

            try {
                sendRecordToCloudIfPossible(completedRecord)
                loadAllData()
            } finally {
                _isSyncing.value = false
            }
        }
    }

    public fun syncUnsyncedRecords(onComplete: (Int, Int) -> Unit) {
        viewModelScope.launch {
            _isSyncing.value = true
            var successCount = 0
            var failureCount = 0
            try {
                val allRecords = repository.getAllRecords()
                val unsynced =
                    allRecords.filter { (it.status == RecordStatus.COMPLETED || it.status == RecordStatus.DRAFT) && !it.isSynced }

                for (rec in unsynced) {
                    val syncedOk = sendRecordToCloudIfPossible(rec)
                    if (syncedOk) {
                        successCount++
                    } else {
                        failureCount++
                    }
                }

                // first holds successes and second holds failures, and both are added to the
                // record counts.
                val componentRetryResult = retryPendingTechnicalDemandComponentUploads()
                successCount += componentRetryResult.first
                failureCount += componentRetryResult.second

                val companyIdValue = remoteCompanyId
                val userIdValue = remoteUserUid
                if (!companyIdValue.isNullOrBlank() && !userIdValue.isNullOrBlank()) {
                    // Reminder sync needs both remote ids, and its failures are swallowed and
                    // never counted.
                    runCatching {
                        syncRemoteReminders(companyIdValue, userIdValue)
                    }
                }

                // reload all lists
                reloadData()
            } finally {
                _isSyncing.value = false
                // Always called, even after an exception, with the counts reached so far.
                onComplete(successCount, failureCount)
            }
        }
    }

}
