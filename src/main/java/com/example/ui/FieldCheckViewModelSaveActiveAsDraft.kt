package com.example.ui

import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus

/**
 * Preserva o salvamento de rascunho, o retorno à demanda e a sincronização em segundo plano.
 */
suspend fun FieldCheckViewModel.saveActiveAsDraftBody(
    responsesJson: String?,
    draftRecord: FieldCheckRecord,
    capturedCheckInPath: String?,
    capturedCheckInTime: Long?,
    capturedCheckInLatLon: String?,
    capturedCheckOutPath: String?,
    capturedCheckOutTime: Long?,
    capturedCheckOutLatLon: String?,
    shouldReturnToDemand: Boolean,
    technicalDemandIdToReturn: String?
) {
    // isSynced is forced to false because the draft changed; a null responsesJson keeps the
    // existing answers.
    val updated = draftRecord.copy(
        status = RecordStatus.DRAFT,
        checkInPhotoPath = capturedCheckInPath,
        checkInTime = capturedCheckInTime,
        checkInLatLon = capturedCheckInLatLon,
        checkOutPhotoPath = capturedCheckOutPath,
        checkOutTime = capturedCheckOutTime,
        checkOutLatLon = capturedCheckOutLatLon,
        isSynced = false,
        checklistRespostasJson = responsesJson ?: draftRecord.checklistRespostasJson
    )
    _editingDraftRecord.value = updated
    repository.updateRecord(updated)
    resetWorkflow()
    // Demand focus is set only when returning to demands.
    if (shouldReturnToDemand) {
        _focusedTechnicalDemandId.value = technicalDemandIdToReturn
    }
    _currentTab.value = if (shouldReturnToDemand) DashboardTab.DEMANDAS else DashboardTab.REGISTROS
    reloadData()
    // Sync is launched last, after the local save, reset and navigation.
    launchBackgroundRecordSync(updated)
}
