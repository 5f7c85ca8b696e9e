package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.Contract
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteJustification
import com.example.firebase.RemoteTechnicalDemand
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FieldCheckRepository(application)
    private val cloudRepository = FirebaseCloudRepository(application)
    /**
     * Held only in memory, so drafts are lost when this ViewModel is cleared.
     */
    private val componentExchangeDrafts = mutableMapOf<String, ComponentExchangeDraft>()

    private val prefs = application.getSharedPreferences("fieldcheck_session", Context.MODE_PRIVATE)
    /**
     * A separate preferences file from the session one, so each can be cleared without touching
     * the other.
     */
    private val hiddenRecordsPrefs = application.getSharedPreferences("fieldcheck_hidden_records", Context.MODE_PRIVATE)

    /**
     * Logs uncaught failures from coroutines launched with it instead of letting them crash the
     * app.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        android.util.Log.e("FieldCheckViewModel", "Erro no viewModelScope", throwable)
    }

    // --- AUTH STATE ---
    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    val currentUser = _currentUser.asStateFlow()

    // --- NAVIGATION STATE ---
    private val _currentTab = MutableStateFlow(DashboardTab.REGISTROS)
    val currentTab = _currentTab.asStateFlow()

    private val _adminSubTab = MutableStateFlow(AdminSubTab.USERS)
    val adminSubTab = _adminSubTab.asStateFlow()

    // --- DATA STATES ---
    private val _companies = MutableStateFlow<List<Company>>(emptyList())
    val companies = _companies.asStateFlow()

    private val _selectedCompany = MutableStateFlow<Company?>(null)
    val selectedCompany = _selectedCompany.asStateFlow()
    private val activeCompanyId = MutableStateFlow(1L)

    private val _users = MutableStateFlow<List<FieldCheckUser>>(emptyList())
    val users = _users.asStateFlow()

    private val _equipments = MutableStateFlow<List<Equipment>>(emptyList())
    val equipments = _equipments.asStateFlow()

    private val _contracts = MutableStateFlow<List<Contract>>(emptyList())
    val contracts = _contracts.asStateFlow()

    private val _recipients = MutableStateFlow<List<RecipientEmail>>(emptyList())
    val recipients = _recipients.asStateFlow()

    private val _records = MutableStateFlow<List<FieldCheckRecord>>(emptyList())
    val records = _records.asStateFlow()

    private val _checklistModels = MutableStateFlow<List<RemoteChecklistModel>>(emptyList())
    val checklistModels = _checklistModels.asStateFlow()

    private val _justifications = MutableStateFlow<List<RemoteJustification>>(emptyList())
    val justifications = _justifications.asStateFlow()

    private val _components = MutableStateFlow<List<RemoteComponent>>(emptyList())
    val components = _components.asStateFlow()

    private val _technicalDemands = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())
    val technicalDemands = _technicalDemands.asStateFlow()
    private val _technicalDemandHistory = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())
    val technicalDemandHistory = _technicalDemandHistory.asStateFlow()

    private val _activeTechnicalDemandForChecklist = MutableStateFlow<RemoteTechnicalDemand?>(null)
    val activeTechnicalDemandForChecklist = _activeTechnicalDemandForChecklist.asStateFlow()

    private val _focusedTechnicalDemandId = MutableStateFlow<String?>(null)
    val focusedTechnicalDemandId = _focusedTechnicalDemandId.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing = _isSyncing.asStateFlow()

    private val _lastSyncError = MutableStateFlow<String?>(null)
    val lastSyncError = _lastSyncError.asStateFlow()

    // --- FORM INPUT STATES: USERS ---
    private val newUserEmail = MutableStateFlow("")
    private val newUserName = MutableStateFlow("")
    private val newUserPassword = MutableStateFlow("")
    private val newUserRole = MutableStateFlow(UserRole.TECNICO)
    private val newUserSmtpHost = MutableStateFlow("smtps.uhserver.com")
    /**
     * Kept as text because it backs a form field. 465 is the standard implicit-TLS SMTP port,
     * matching the SSL default below.
     */
    private val newUserSmtpPort = MutableStateFlow("465")
    private val newUserSmtpUsername = MutableStateFlow("")
    private val newUserSmtpPassword = MutableStateFlow("")
    private val newUserSmtpUseSsl = MutableStateFlow(true)

    // --- FORM INPUT STATES: EQUIPMENTS ---
    private val newEquipmentName = MutableStateFlow("")
    private val newEquipmentCity = MutableStateFlow("")
    private val newEquipmentState = MutableStateFlow("")
    private val newEquipmentDescription = MutableStateFlow("")

    // --- FORM INPUT STATES: RECIPIENTS ---
    private val newRecipientEmail = MutableStateFlow("")

    // Sub-status/Validation feedback states
    private val recFormError = MutableStateFlow<String?>(null)
    private val userFormError = MutableStateFlow<String?>(null)

    // --- CAPTURE & REPORT STATES ---
    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    val checkInPhotoPath = _checkInPhotoPath.asStateFlow()

    private val _checkInTime = MutableStateFlow<Long?>(null)
    val checkInTime = _checkInTime.asStateFlow()

    private val _checkInLatLon = MutableStateFlow<String?>(null)
    val checkInLatLon = _checkInLatLon.asStateFlow()

    private val _checkOutPhotoPath = MutableStateFlow<String?>(null)
    val checkOutPhotoPath = _checkOutPhotoPath.asStateFlow()

    private val _checkOutTime = MutableStateFlow<Long?>(null)
    val checkOutTime = _checkOutTime.asStateFlow()

    private val _checkOutLatLon = MutableStateFlow<String?>(null)
    val checkOutLatLon = _checkOutLatLon.asStateFlow()

    // Edição de Rascunho
    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)
    val editingDraftRecord = _editingDraftRecord.asStateFlow()

    // Visualizador de Zoom
    private val _zoomedImagePath = MutableStateFlow<String?>(null)
    val zoomedImagePath = _zoomedImagePath.asStateFlow()

    private var technicalDemandListener: ListenerRegistration? = null
    private var deviceBindingListener: ListenerRegistration? = null
    private var reminderListener: ListenerRegistration? = null
    private var remoteContractId: String? = null
    private var remoteContractIds: List<String> = emptyList()
    private var remoteUserUid: String? = null
    private var remoteCompanyId: String? = null
    private var remoteCanReadAllContracts: Boolean = false

    init {
        // The steps run one after another in this coroutine. If one throws, the later steps do not
        // run and the handler only logs the error.
        viewModelScope.launch(coroutineExceptionHandler) {
            repository.seedIfNeeded()
            loadAllData()
            restoreSavedSession()
        }
    }

    // True for web URLs and storage paths under "empresas/".
    private fun isRemoteComponentPhotoRef(value: String): Boolean {
        // Leading and trailing spaces are ignored before the prefix check. Any other value, such
        // as a local file path, is not treated as remote.
        val clean = value.trim()
        return clean.startsWith("http://", ignoreCase = true) ||
            clean.startsWith("https://", ignoreCase = true) ||
            clean.startsWith("empresas/", ignoreCase = true)
    }

    // Exact key first, then a case-insensitive match.
    private fun componentPhotosForName(
        photosByComponent: Map<String, List<String>>,
        componentName: String
    ): List<String> {
        // An exact match wins. Otherwise the first key in map iteration order that matches
        // ignoring case is used. With no match the result is an empty list, never null. The name
        // is not trimmed here.
        return photosByComponent[componentName]
            ?: photosByComponent.entries.firstOrNull { it.key.equals(componentName, ignoreCase = true) }?.value.orEmpty()
    }

    /**
     * Combines per-component photo lists whose names may differ in case or surrounding spaces,
     * keeping insertion order.
     */
    private fun mergeComponentPhotoMaps(vararg maps: Map<String, List<String>>): Map<String, List<String>> {
        val merged = linkedMapOf<String, MutableList<String>>()
        maps.forEach { source ->
            source.forEach { (component, paths) ->
                val cleanComponent = component.trim()
                // Entries with blank names are dropped. return@forEach skips only this entry, not
                // the rest of the map.
                if (cleanComponent.isBlank()) return@forEach
                // The first spelling seen across all maps becomes the key, and later keys that
                // differ only in case join it. For example, {"Motor": [a]} then {"motor ": [b, a]}
                // gives {"Motor": [a, b]}.
                val key = merged.keys.firstOrNull { it.equals(cleanComponent, ignoreCase = true) } ?: cleanComponent
                // Paths are trimmed and blanks removed, so an entry with only blank paths adds no
                // key.
                val cleanPaths = paths.map { it.trim() }.filter { it.isNotBlank() }
                if (cleanPaths.isNotEmpty()) {
                    merged.getOrPut(key) { mutableListOf() }.addAll(cleanPaths)
                }
            }
        }
        // distinct() keeps the first occurrence of each path, so order follows the order of the
        // maps passed in.
        return merged.mapValues { (_, paths) -> paths.distinct() }
            .filterValues { paths -> paths.isNotEmpty() }
    }

}
