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

    private val db = AppDatabase.getDatabase(application)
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

    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    val currentUser: StateFlow<FieldCheckUser?> = _currentUser

    private val _currentTab = MutableStateFlow(DashboardTab.DASHBOARD)
    val currentTab: StateFlow<DashboardTab> = _currentTab

    private val _adminSubTab = MutableStateFlow(AdminSubTab.LISTAR)
    val adminSubTab: StateFlow<AdminSubTab> = _adminSubTab

    private val _companies = MutableStateFlow<List<Company>>(emptyList())
    val companies: StateFlow<List<Company>> = _companies

    /**
     * Starts at 1 before any company is loaded. The id is not checked here, because
     * selectedCompany handles ids that match no company.
     */
    val activeCompanyId = MutableStateFlow(1L)
    /**
     * Falls back to the first company when no company has the active id, and is null only while
     * the list is empty. WhileSubscribed(5000) keeps the combine running for five seconds after
     * the last collector leaves, so a quick screen change does not restart it.
     */
    val selectedCompany: StateFlow<Company?> = combine(
        _companies,
        activeCompanyId
    ) { companies, selectedCompanyId ->
        companies.firstOrNull { it.id == selectedCompanyId } ?: companies.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _users = MutableStateFlow<List<FieldCheckUser>>(emptyList())
    val users: StateFlow<List<FieldCheckUser>> = _users

    private val _equipments = MutableStateFlow<List<Equipment>>(emptyList())
    val equipments: StateFlow<List<Equipment>> = _equipments

    private val _contracts = MutableStateFlow<List<Contract>>(emptyList())
    val contracts: StateFlow<List<Contract>> = _contracts

    private val _recipients = MutableStateFlow<List<RecipientEmail>>(emptyList())
    val recipients: StateFlow<List<RecipientEmail>> = _recipients

    private val _records = MutableStateFlow<List<FieldCheckRecord>>(emptyList())
    val records: StateFlow<List<FieldCheckRecord>> = _records

    private val _checklistModels = MutableStateFlow<List<RemoteChecklistModel>>(emptyList())
    val checklistModels: StateFlow<List<RemoteChecklistModel>> = _checklistModels

    private val _justifications = MutableStateFlow<List<RemoteJustification>>(emptyList())
    val justifications: StateFlow<List<RemoteJustification>> = _justifications

    private val _components = MutableStateFlow<List<RemoteComponent>>(emptyList())
    val components: StateFlow<List<RemoteComponent>> = _components

    private val _technicalDemands = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())
    val technicalDemands: StateFlow<List<RemoteTechnicalDemand>> = _technicalDemands

    private val _technicalDemandHistory = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())
    val technicalDemandHistory: StateFlow<List<RemoteTechnicalDemand>> = _technicalDemandHistory

    /**
     * Stays null until a demand is chosen for a checklist. Readers must handle the null case.
     */
    private val _activeTechnicalDemandForChecklist = MutableStateFlow<RemoteTechnicalDemand?>(null)
    val activeTechnicalDemandForChecklist: StateFlow<RemoteTechnicalDemand?> = _activeTechnicalDemandForChecklist

    private val _focusedTechnicalDemandId = MutableStateFlow<String?>(null)
    val focusedTechnicalDemandId: StateFlow<String?> = _focusedTechnicalDemandId

    /**
     * Drafts are keyed by demand id and kept in a plain map, so changing them does not notify any
     * collector.
     */
    private val componentExchangeDrafts = mutableMapOf<String, ComponentExchangeDraft>()

    private val _isSyncing = MutableStateFlow(false)
    private val _lastSyncError = MutableStateFlow<String?>(null)

    // Trims and dedupes the component names and keeps only the non-empty photo lists per component.
    private fun cleanComponentExchange(
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>>
    ): ComponentExchangeDraft {
        val mergedPhotos = mergeComponentPhotoMaps(photoPathsByComponent)
        // Photo keys join the component list so a component that has photos but was not listed
        // still appears. Listed names come first, and distinct keeps the first occurrence and is
        // case-sensitive. For example, ["Pump ", "pump"] with photos under "Valve" gives ["Pump",
        // "pump", "Valve"].
        val cleanComponents = (components + mergedPhotos.keys)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // Components without photos stay in the component list but get no map entry, so the map
        // can have fewer keys than the list.
        val cleanPhotoPathsByComponent = cleanComponents
            .associateWith { componentName -> componentPhotosForName(mergedPhotos, componentName) }
            .filterValues { it.isNotEmpty() }

        return ComponentExchangeDraft(cleanComponents, cleanPhotoPathsByComponent)
    }

    // Stores the cleaned draft for the demand, or drops it when no component is left.
    private fun rememberComponentExchangeDraft(
        demandId: String,
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>>
    ): ComponentExchangeDraft {
        val draft = cleanComponentExchange(components, photoPathsByComponent)
        // An empty draft is removed rather than stored, so an old draft for this demand does not
        // come back after every component is cleared.
        if (draft.components.isEmpty()) {
            componentExchangeDrafts.remove(demandId)
        } else {
            componentExchangeDrafts[demandId] = draft
        }
        return draft
    }
    val isSyncing: StateFlow<Boolean> = _isSyncing
    val lastSyncError: StateFlow<String?> = _lastSyncError

    // Form states for User Management
    val newUserEmail = MutableStateFlow("")
    val newUserName = MutableStateFlow("")
    val newUserPassword = MutableStateFlow("")
    val newUserRole = MutableStateFlow(UserRole.PONTO)

    // SMTP form fields
    val newUserSmtpHost = MutableStateFlow("")
    /**
     * Kept as text because it backs an input field, so it has to be parsed before use.
     */
    val newUserSmtpPort = MutableStateFlow("587")
    val newUserSmtpUsername = MutableStateFlow("")
    val newUserSmtpPassword = MutableStateFlow("")
    val newUserSmtpUseSsl = MutableStateFlow(false)

    // Form states for Equipment Management
    val newEquipmentName = MutableStateFlow("")
    val newEquipmentCity = MutableStateFlow("")
    val newEquipmentState = MutableStateFlow("")
    val newEquipmentDescription = MutableStateFlow("")

    // Form states for Recipient Management
    val newRecipientEmail = MutableStateFlow("")

    // UI error states
    val recFormError = MutableStateFlow<String?>(null)
    val userFormError = MutableStateFlow<String?>(null)

    // Form states for checking in/out
    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    val checkInPhotoPath: StateFlow<String?> = _checkInPhotoPath
    private val _checkInTime = MutableStateFlow<Long?>(null)
    val checkInTime: StateFlow<Long?> = _checkInTime
    private val _checkInLatLon = MutableStateFlow<String?>(null)
    val checkInLatLon: StateFlow<String?> = _checkInLatLon

    private val _checkOutPhotoPath = MutableStateFlow<String?>(null)
    val checkOutPhotoPath: StateFlow<String?> = _checkOutPhotoPath
    private val _checkOutTime = MutableStateFlow<Long?>(null)
    val checkOutTime: StateFlow<Long?> = _checkOutTime
    private val _checkOutLatLon = MutableStateFlow<String?>(null)
    val checkOutLatLon: StateFlow<String?> = _checkOutLatLon

    // Draft record being edited
    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)
    val editingDraftRecord: StateFlow<FieldCheckRecord?> = _editingDraftRecord

    // Image path shown in full-screen zoom
    private val _zoomedImagePath = MutableStateFlow<String?>(null)
    val zoomedImagePath: StateFlow<String?> = _zoomedImagePath

    // Reloads the local lists from the repository, then refreshes the remote data.
    private suspend fun loadAllData() {
        // Local lists are filled before the remote refreshes run. Each call finishes before the
        // next starts, so a slow remote call delays the ones after it but not the local data.
        _companies.value = repository.getAllCompanies()
        _users.value = repository.getAllUsers()
        _contracts.value = repository.getAllContracts()
        // Equipment and records go through the visibility filters before they are exposed. The
        // other lists are published exactly as the repository returns them.
        _equipments.value = visibleEquipments(repository.getAllEquipments())
        _recipients.value = repository.getAllRecipients()
        _records.value = visibleRecords(repository.getAllRecords())
        refreshRemoteChecklistModels()
        refreshRemoteJustifications()
        refreshRemoteComponents()
        refreshTechnicalDemands()
    }

}
