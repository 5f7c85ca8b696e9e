/*
 * Deletes the draft record if present, resets the workflow, then returns to the demands tab with
 * that demand focused, or to the records tab, and reloads.
 */
package com.example.ui

import com.example.database.FieldCheckRecord

suspend fun FieldCheckViewModel.cancelActiveRegistration(
    draft: FieldCheckRecord?,
    returnToDemand: Boolean,
    demandIdToReturn: String?
) {
    if (draft != null) {
        repository.deleteRecord(draft)
    }
    resetWorkflow()
    if (returnToDemand) {
        _focusedTechnicalDemandId.value = demandIdToReturn
    }
    _currentTab.value = if (returnToDemand) DashboardTab.DEMANDAS else DashboardTab.REGISTROS
    reloadData()
}
