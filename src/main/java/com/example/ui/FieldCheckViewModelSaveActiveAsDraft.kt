package com.example.ui

import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus

/**
 * Preserva o salvamento de rascunho, o retorno à demanda e a sincronização em segundo plano.
 */
suspend fun FieldCheckViewModel.saveActiveAsDraftAndReturn(
    checklistJson: String?,
    draft: FieldCheckRecord,
    sigInspector: String,
    signatureTime: Long?,
    signatureLocation: String?,
    holderSignature: String?,
    holderSignTime: Long?,
    holderSignLocation: String?,
    returnToDemands: Boolean,
    currentDemandReturn: String?
) {
    // isSynced is forced to false because the draft changed; a null checklistJson keeps the
    // existing answers.
    val updated = draft.copy(
        status = RecordStatus.DRAFT,
        inspectorSignaturePath = sigInspector,
        inspectorSignatureTime = signatureTime,
        inspectorSignatureLocation = signatureLocation,
        holderSignaturePath = holderSignature,
        holderSignatureTime = holderSignTime,
        holderSignatureLocation = holderSignLocation,
        isSynced = false,
        checklistRespostasJson = checklistJson ?: draft.checklistRespostasJson
    )
    _editingDraftRecord.value = updated
    repository.updateRecord(updated)
    resetWorkflow()
    // Demand focus is set only when returning to demands.
    if (returnToDemands) {
        _focusedTechnicalDemandId.value = currentDemandReturn
    }
    _currentTab.value = if (returnToDemands) DashboardTab.DEMANDAS else DashboardTab.REGISTROS
    reloadData()
    // Sync is launched last, after the local save, reset and navigation.
    launchBackgroundRecordSync(updated)
}
