package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.Equipment
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.firebase.FirebaseCloudRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

    private suspend fun deleteEquipmentJob(equipment: Equipment) {
        // The remote site is deleted only when both ids are known, and any failure there is
        // ignored. The local row is always deleted.
        if (equipment.firestoreSiteId != null && remoteCompanyId != null) {
            runCatching { cloudRepository.deleteSite(remoteCompanyId!!, equipment.firestoreSiteId) }
        }
        repository.deleteEquipment(equipment)
        reloadData()
    }
}
