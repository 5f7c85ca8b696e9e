/*
 * Exposes the equipment and record tables to the UI as StateFlows. Each is filtered by
 * visibleEquipments or visibleRecords and recomputed when either the table or _currentUser emits.
 * The application's database supplies one DAO, which backs both flows and the cloud repository.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteJustification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException unless the app's Application is a FieldCheckApplication.
     */
    private val database = (application as FieldCheckApplication).database
    private val fieldCheckDao = database.fieldCheckDao()
    /**
     * The cloud repository gets the same DAO instance that feeds the local flows.
     */
    private val cloudRepository = FirebaseCloudRepository(fieldCheckDao)

    // Current user state
    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    /**
     * These are plain vars, not flows, so setting them does not re-run the equipment or record
     * filters. Only a new _currentUser value or a table change does that.
     */
    private var remoteCompanyId: String? = null
    private var remoteUserUid: String? = null
    private var remoteContractId: String? = null
    private var remoteContractIds: List<String> = emptyList()

    /**
     * Combining with _currentUser reruns the filter when the user changes, not only when the table
     * does; upstream stays collected for 5 s after the last subscriber leaves.
     */
    private val equipments: StateFlow<List<Equipment>> = fieldCheckDao.getAllEquipments()
        .combine(_currentUser) { list, _ -> visibleEquipments(list) }.stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
        )

    /**
     * The user value from combine is thrown away. It only makes visibleRecords run again.
     */
    private val records: StateFlow<List<FieldCheckRecord>> = fieldCheckDao.getAllRecords().combine(_currentUser) { list, _ ->
        visibleRecords(list)
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )
}
