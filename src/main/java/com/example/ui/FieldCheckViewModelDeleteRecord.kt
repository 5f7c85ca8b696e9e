package com.example.ui

import com.example.database.FieldCheckRecord

/**
 * Preserva a remoção local e a ocultação remota usadas para registros excluídos.
 */
suspend fun FieldCheckViewModel.deleteRecordAndRefresh(record: FieldCheckRecord) {
    // A null or blank remoteId skips hiding, and repeating an id adds nothing to the set.
    record.remoteId
        ?.takeIf { it.isNotBlank() }
        ?.let { remoteId ->
            val hiddenIds = hiddenRecordsPrefs.getStringSet("hiddenRemoteRecordIds", emptySet()) ?: emptySet()
            // Writes a new set rather than changing the one that was read.
            hiddenRecordsPrefs.edit().putStringSet("hiddenRemoteRecordIds", hiddenIds + remoteId).apply()
        }
    repository.deleteRecordById(record.id)
    _records.value = visibleRecords(repository.getAllRecords())
}
