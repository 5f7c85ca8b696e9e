/*
 * Marks a draft record as completed with both signatures and stores it locally. It then hands the
 * record to the cloud send and returns the screen to the records tab. The synced argument is
 * copied into isSynced as given.
 */
package com.example.ui

import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus

/**
 * Preserva a finalização do registro ativo, a sincronização e o retorno completo ao estado inicial.
 */
suspend fun FieldCheckViewModel.finalizeRecordAndReset(
    draft: FieldCheckRecord,
    sigInspector: String,
    signatureTime: Long?,
    signatureLocation: String?,
    holderSignature: String?,
    holderSignTime: Long,
    holderSignLocation: String?,
    synced: Boolean
) {
    // holderSignTime is non-null here, while the inspector signature time may be null.
    val completed = draft.copy(
        status = RecordStatus.COMPLETED,
        inspectorSignaturePath = sigInspector,
        inspectorSignatureTime = signatureTime,
        inspectorSignatureLocation = signatureLocation,
        holderSignaturePath = holderSignature,
        holderSignatureTime = holderSignTime,
        holderSignatureLocation = holderSignLocation,
        isSynced = synced
    )
    repository.updateRecord(completed)
    sendRecordToCloudIfPossible(completed)
    resetWorkflow()
    _currentTab.value = DashboardTab.REGISTROS
    reloadData()
}
