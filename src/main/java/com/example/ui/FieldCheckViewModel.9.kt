package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.RecordStatus
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.notifications.ReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow

class FieldCheckViewModel(
    application: Application,
    private val repository: FieldCheckRepository,
    private val cloudRepository: FirebaseCloudRepository,
) : AndroidViewModel(application) {
    private var remoteUserUid: String? = null
    private var remoteContractId: String? = null
    private var remoteContractIds: List<String> = emptyList()
    private var remoteCanReadAllContracts: Boolean = false
    private val hiddenRecordsPrefs by lazy {
        getApplication<Application>().getSharedPreferences("field_check_offline", Context.MODE_PRIVATE)
    }

    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)

    private suspend fun syncRemoteSites(remoteCompanyId: String, localCompanyId: Long) {
        // With no contract list, fall back to the single contract id when it is not blank, else an
        // empty list; loadSites also gets the read-all flag.
        val remoteContractIds = remoteContractIds.ifEmpty {
            remoteContractId?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        }
        val remoteSites = cloudRepository.loadSites(remoteCompanyId, remoteContractIds, remoteCanReadAllContracts)
        remoteSites.forEach { remoteSite ->
            val current = repository.getEquipmentByRemoteId(remoteSite.id)
            // Reuses the local id of the row already stored for this remote id, and passes 0 for
            // sites not seen before.
            repository.insertEquipment(
                Equipment(
                    id = current?.id ?: 0,
                    name = remoteSite.name,
                    city = remoteSite.city,
                    state = remoteSite.state,
                    description = remoteSite.description,
                    companyId = localCompanyId,
                    contractId = remoteSite.contractId?.takeIf { it.isNotBlank() },
                    remoteId = remoteSite.id,
                    latitude = remoteSite.latitude,
                    longitude = remoteSite.longitude
                )
            )
        }
    }

    private suspend fun syncRemoteRecipients(remoteCompanyId: String, localCompanyId: Long) {
        cloudRepository.loadRecipients(remoteCompanyId).forEach { recipient ->
            repository.insertRecipient(RecipientEmail(email = recipient.email, companyId = localCompanyId))
        }
    }

    private suspend fun syncRemoteRecords(remoteCompanyId: String, localCompanyId: Long) {
        // Only technicians narrow the query to their own uid; any other role, or no user, passes
        // null.
        val technicianUid = if (_currentUser.value?.role == UserRole.TECNICO) remoteUserUid else null
        val remoteRecords = cloudRepository.loadRecords(remoteCompanyId, technicianUid, remoteContractId)
        // Records hidden locally by the user are not imported again.
        val hiddenRemoteIds = hiddenRecordsPrefs.getStringSet("hiddenRemoteRecordIds", emptySet()) ?: emptySet()
        remoteRecords.forEach { remoteRecord ->
            if (remoteRecord.id in hiddenRemoteIds) {
                // Skips only this record; the loop goes on with the rest.
                return@forEach
            }
            val current = repository.getRecordByRemoteId(remoteRecord.id)
            // A status string that is not a RecordStatus name is stored as COMPLETED instead of
            // failing the whole sync.
            val parsedStatus = remoteRecord.status.let { value ->
                runCatching { RecordStatus.valueOf(value) }.getOrDefault(RecordStatus.COMPLETED)
            }
            // Rows built from cloud data are stored with isSynced set to true.
            repository.insertRecord(
                FieldCheckRecord(
                    id = current?.id ?: 0,
                    sequenceNumber = remoteRecord.sequenceNumber,
                    equipmentName = remoteRecord.equipmentName,
                    companyId = localCompanyId,
                    technicianUid = remoteRecord.technicianUid,
                    status = parsedStatus,
                    beforePhotoUri = remoteRecord.checkInPhotoPathLocal,
                    startDate = remoteRecord.checkInTime,
                    startCoordinates = remoteRecord.checkInLatLon,
                    afterPhotoUri = remoteRecord.checkOutPhotoPathLocal,
                    endDate = remoteRecord.checkOutTime,
                    endCoordinates = remoteRecord.checkOutLatLon,
                    isSynced = true,
                    remoteId = remoteRecord.id,
                    checklistModeloId = remoteRecord.checklistModeloId,
                    checklistNome = remoteRecord.checklistNome,
                    checklistRespostasJson = remoteRecord.checklistRespostasJson,
                    technicalDemandId = remoteRecord.technicalDemandId
                )
            )
        }
    }


    suspend fun syncRemoteReminders(remoteCompanyId: String, technicianUid: String) {
        // Only technicians get reminders scheduled; any other role returns before loading.
        if (_currentUser.value?.role != UserRole.TECNICO) return
        // A failed load counts as no reminders, and scheduleAll still runs with the empty list.
        val reminders = runCatching { cloudRepository.loadReminders(remoteCompanyId, technicianUid) }
            .getOrDefault(emptyList())
        // Scheduling errors are dropped so the sync itself does not fail.
        runCatching {
            ReminderScheduler.scheduleAll(
                getApplication<Application>(),
                reminders.map { reminder ->
                    ReminderScheduler.ReminderSpec(
                        key = reminder.id,
                        message = reminder.message,
                        scheduledAtMillis = reminder.time,
                        days = reminder.days,
                        active = reminder.active
                    )
                }
            )
        }
    }
}
