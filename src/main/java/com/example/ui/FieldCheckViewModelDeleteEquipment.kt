package com.example.ui

import com.example.database.Equipment

/**
 * Tenta a exclusão remota quando o cadastro possuía remoteId, ignorando falhas, e depois exclui o local.
 */
suspend fun FieldCheckViewModel.deleteEquipmentAndReload(equipment: Equipment) {
    // Remote deletion failures are ignored; the local equipment is deleted anyway.
    equipment.remoteId?.let { remoteId ->
        runCatching { cloudRepository.deleteSite(remoteId) }
    }
    repository.deleteEquipment(equipment)
    reloadData()
}
