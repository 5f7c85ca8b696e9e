/*
 * Holds the screen state for field checks, exposing local records, users and productivity history
 * from FieldCheckRepository, plus remote users, technical demands and components from
 * FirebaseConfigurationRepository. Every derived StateFlow starts collecting when the UI
 * subscribes and stops five seconds after the last subscriber leaves, showing an empty list or
 * null until the first value arrives. The current user comes from combining the session JSON with
 * the remote user list. sendRecordToCloudIfPossible hands the draft, the active demand and a
 * notification-updating callback to CheckInFlowManager.
 */
package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteTechnicalDemand
import com.example.utils.BackupManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * id and timestamp are filled at construction, so two notifications with equal title and message
 * still differ, because equality on this data class includes the random id and creation time.
 */
data class AppNotification(
    val id: String = java.util.UUID.randomUUID().toString(),
    val title: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)

enum class DashboardTab {
    DEMANDAS,
    ROTA,
    HISTORICO,
    MAIS
}

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each ViewModel instance builds its own repository and session helpers from the application
     * context.
     */
    private val repository = FieldCheckRepository(application)
    private val sessionManager = FirebaseSessionManager(application)
    private val firebaseRepository = FirebaseConfigurationRepository()

    // Public reactive states observed from UI
    val allRecords: StateFlow<List<FieldCheckRecord>> = repository.allRecords
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val registeredUsers: StateFlow<List<User>> = repository.getAllUsersFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val productivityHistory: StateFlow<List<ProductivityHistory>> = repository.getAllProductivityHistoryFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val ioDispatcher = Dispatchers.IO
    /**
     * Only logs failures; a coroutine launched with this handler ends without rethrowing to the
     * caller.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("FieldCheckViewModel", "Falha em processamento em segundo plano", throwable)
    }

    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError

    /**
     * Remote users are turned into local User values whose passwordHash and salt are fixed
     * constant strings; only username, role and firebaseUid come from the remote entry.
     */
    val firebaseUsers: StateFlow<List<User>> = firebaseRepository.firebaseUsers.map { list ->
        list.map { u ->
            User(
                username = u.username,
                passwordHash = "FIREBASE_MANAGED",
                salt = "FIREBASE_SALT",
                role = u.role,
                firebaseUid = u.firebaseUid
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Current active session user
    val currentUser: StateFlow<User?> = sessionManager.currentUserJson.combine(firebaseUsers) { userJson, fUsers ->
        userJson?.let { json ->
            val foundFb = fUsers.find { it.username == json.username && it.role == json.role }
            // A remote user wins when both username and role match the session. For example,
            // session "ana" with role R and a remote "ana" with role R returns the remote entry. A
            // null session gives null.
            if (foundFb != null) return@combine foundFb

            // With no remote match, a session user that already has a firebaseUid is returned
            // unchanged.
            if (json.firebaseUid.isNotBlank()) {
                return@combine json
            }

            // Otherwise a new User is built from the session's own fields.
            User(
                username = json.username,
                passwordHash = json.passwordHash,
                salt = json.salt,
                role = json.role,
                firebaseUid = json.firebaseUid
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Authentication states
    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError

    private val _isAuthLoading = MutableStateFlow(false)
    val isAuthLoading: StateFlow<Boolean> = _isAuthLoading

    // Dashboard navigation tab
    private val _currentTab = MutableStateFlow(DashboardTab.DEMANDAS)
    /**
     * The dashboard opens on DEMANDAS.
     */
    val currentTab: StateFlow<DashboardTab> = _currentTab

    // Technical demands and components
    val activeTechnicalDemands: StateFlow<List<RemoteTechnicalDemand>> = firebaseRepository.technicalDemands.map { demands ->
        demands.filter { !it.isConcluido }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Both demand lists filter the same source on isConcluido, so each demand appears in exactly
     * one of them.
     */
    val completedTechnicalDemands: StateFlow<List<RemoteTechnicalDemand>> = firebaseRepository.technicalDemands.map { demands ->
        demands.filter { it.isConcluido }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val components: StateFlow<List<RemoteComponent>> = firebaseRepository.components
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Read once by sendRecordToCloudIfPossible when it is called.
     */
    private val _activeTechnicalDemandForChecklist = MutableStateFlow<RemoteTechnicalDemand?>(null)

    // Vincula a aba de demandas com a demanda escolhida / focada no fichário ampliado
    private val _focusedTechnicalDemandId = MutableStateFlow<String?>(null)

    private val _isTechnicalDemandLoading = MutableStateFlow(false)

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    // Check-in / check-out fields for the split workflow
    private val _checkInPhotoPath = MutableStateFlow<String?>(null)
    private val _checkInTime = MutableStateFlow<Long?>(null)
    private val _checkInLatLon = MutableStateFlow<String?>(null)

    private val _checkOutPhotoPath = MutableStateFlow<String?>(null)
    private val _checkOutTime = MutableStateFlow<Long?>(null)
    private val _checkOutLatLon = MutableStateFlow<String?>(null)
    /**
     * The draft being edited, also read by sendRecordToCloudIfPossible.
     */
    private val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)

    // Full screen zoom state for photos
    private val _zoomedImagePath = MutableStateFlow<String?>(null)

    /**
     * Takes the draft and the active demand at call time and returns CheckInFlowManager's result.
     * If either changes while the upload is suspended, this call is not affected.
     */
    internal suspend fun sendRecordToCloudIfPossible(record: FieldCheckRecord): Boolean {
        val currentDraft = _editingDraftRecord.value
        val activeTd = _activeTechnicalDemandForChecklist.value
        return CheckInFlowManager.sendRecordToCloudIfPossible(
            viewModel = this,
            record = record,
            currentDraft = currentDraft,
            activeTd = activeTd,
            updateAppNotifications = { now, title, message, imagePathsToUpload ->
                val currentList = _appNotifications.value.filter {
                    // Matching uses substring containment, and the new notification is then put at
                    // the head of the list. With image paths, an old entry is removed only if its
                    // title contains the new title and its message contains the new message. For
                    // example, new "Sync"/"3 fotos" keeps old "Sync"/"2 fotos".
                    if (imagePathsToUpload != null) {
                        !it.title.contains(title) || !it.message.contains(message)
                    } else {
                        // Without image paths, any old entry whose title contains the new title is
                        // removed, whatever its message.
                        !it.title.contains(title)
                    }
                }
                _appNotifications.value = mutableListOf(
                    AppNotification(title = title, message = message)
                ) + currentList
            }
        )
    }
}
