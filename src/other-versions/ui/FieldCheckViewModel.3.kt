/*
 * Holds the field-check screen's data for the UI. It opens the app database, hands every DAO it
 * needs to one FieldCheckRepository, and derives the selected company from the company list and an
 * active company id. selectedCompany falls back to the first company when no company has the
 * active id.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.AppDatabase
import com.example.database.Company
import com.example.database.Contract
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.UserRole
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteJustification
import com.example.firebase.RemoteTechnicalDemand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * getDatabase is given the Application, not an Activity, so the database is not tied to a
     * screen that can be destroyed.
     */
    private val db = AppDatabase.getDatabase(application)
    /**
     * Every DAO comes from the same db instance, so the repository reads and writes one database.
     */
    private val repository = FieldCheckRepository(
        companyDao = db.companyDao(),
        checklistModelDao = db.checklistModelDao(),
        technicalDemandDao = db.technicalDemandDao(),
        componentDao = db.componentDao(),
        userDao = db.userDao(),
        equipmentDao = db.equipmentDao(),
        contractDao = db.contractDao(),
        recipientDao = db.recipientDao(),
        recordDao = db.recordDao(),
        fcmTokenDao = db.fcmTokenDao()
    )

    /**
     * The active id starts at 1 until it is set.
     */
    val activeCompanyId = MutableStateFlow(1L)
    /**
     * With companies of id 3 and 5 and an active id of 1, the result is company 3, and an empty
     * list gives null. The value is null until the first combination arrives, and the upstream
     * keeps running for 5 seconds after the last collector leaves.
     */
    val selectedCompany: StateFlow<Company?> = combine(
        _companies,
        activeCompanyId
    ) { companies, selectedCompanyId ->
        companies.firstOrNull { it.id == selectedCompanyId } ?: companies.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
}
