package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.RecipientEmail
import com.example.firebase.FirebaseCloudRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    private var remoteCompanyId: String? = null
    private val repository = FieldCheckRepository(application)
    private val cloudRepository = FirebaseCloudRepository()

    fun deleteRecipient(recipient: RecipientEmail) {
        viewModelScope.launch {
            // Copied to a local so the null check can smart-cast, since the property is a mutable
            // var.
            val companyId = remoteCompanyId
            if (companyId != null) {
                // Removing the recipient from the cloud is best-effort; the local copy is deleted regardless
                runCatching { cloudRepository.deleteRecipient(companyId, recipient.email) }
            }
            repository.deleteRecipient(recipient)
            reloadData()
        }
    }

    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    private val _checkInTime = MutableStateFlow<Long?>(null)
    private val _checkInLatLon = MutableStateFlow<String?>(null)

    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)

    // Action: Editor Actions
    fun startCheckIn(photoPath: String, time: Long, latLon: String) {
        _checkInPhotoPath.value = photoPath
        _checkInTime.value = time
        _checkInLatLon.value = latLon

        // Without a draft being edited, the check-in values stay only in these state flows;
        // nothing is saved or sent.
        val draft = _editingDraftRecord.value?: return
        // The changed draft is flagged as not synced.
        val updated = draft.copy(
            checkInPhotoPath = photoPath,
            checkInTime = time,
            checkInLatLon = latLon,
            isSynced = false
        )

        _editingDraftRecord.value = updated

        viewModelScope.launch {
            // The record is stored locally before the cloud send, so the edit is kept even if
            // sending does not happen.
            repository.updateRecord(updated)
            sendRecordToCloudIfPossible(updated)
            reloadData()
        }
    }

}
