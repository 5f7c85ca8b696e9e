/*
 * Holds the state of the field-check screens as StateFlows and coordinates a local repository with
 * a cloud repository. A session is opened by login or by restoring saved preferences, which fills
 * the remote company, user and contract ids that most cloud calls and visibility filters read;
 * logout clears the session and the company and user ids. Records follow a draft workflow: a draft
 * is created or reopened, check-in, checklist answers and check-out are written locally and then
 * pushed to the cloud, with a WorkManager job queued when an upload fails. Technical demands move
 * through route, arrival, service and conclusion steps, and component exchanges are kept as
 * per-demand drafts in memory until their photos are uploaded and the demand is finished. Most
 * public methods launch in viewModelScope and end by reloading the lists.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.componentPhotosForName
import com.example.mergeComponentPhotoMaps
import com.example.database.Company
import com.example.database.Contract
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.RecordStatus
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteChecklistModel
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteJustification
import com.example.firebase.RemoteTechnicalDemand
import com.example.firebase.RemoteUserProfile
import com.example.notifications.ReminderScheduler
import com.example.sync.FieldCheckSyncWorker
import com.example.utils.BackupManager
import com.example.utils.PhotoProcessingUtils
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = FieldCheckRepository(application)
    internal val cloudRepository = FirebaseCloudRepository(application)
    /**
     * Pending component exchanges keyed by technical demand id. The map lives only in this view
     * model, so entries last until the demand is finished, its exchange is cleared or the view
     * model is destroyed; most writes go through rememberComponentExchangeDraft, which keeps each
     * entry cleaned and drops entries left with no component.
     */
    private val componentExchangeDrafts = mutableMapOf<String, ComponentExchangeDraft>()

    /**
     * Session store: restoreSavedSession treats a stored "email" as the sign of a saved session,
     * saveSession writes the remote ids here, and startTechnicalDemandListener keeps its
     * per-company, per-user seen-demand sets in the same file, so clearSession also drops those
     * sets.
     */
    private val prefs = application.getSharedPreferences("fieldcheck_session", Context.MODE_PRIVATE)
    /**
     * Kept apart from the session file so clearSession does not touch it; syncRemoteRecords reads
     * the "hiddenRemoteRecordIds" set from it to skip records the user has hidden.
     */
    internal val hiddenRecordsPrefs = application.getSharedPreferences("fieldcheck_hidden_records", Context.MODE_PRIVATE)

    /**
     * Only logs. A coroutine launched with it that throws stops at the failing step without the
     * exception reaching the thread's default handler, and nothing is shown to the user unless the
     * step had already set _lastSyncError.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        android.util.Log.e("FieldCheckViewModel", "Erro no viewModelScope", throwable)
    }

    // --- AUTH STATE ---
    internal val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    val currentUser = _currentUser.asStateFlow()

    // --- NAVIGATION STATE ---
    internal val _currentTab = MutableStateFlow(DashboardTab.REGISTROS)
    val currentTab = _currentTab.asStateFlow()

    private val _adminSubTab = MutableStateFlow(AdminSubTab.USERS)
    val adminSubTab = _adminSubTab.asStateFlow()

    // --- DATA STATES ---
    private val _companies = MutableStateFlow<List<Company>>(emptyList())
    val companies = _companies.asStateFlow()

    internal val _selectedCompany = MutableStateFlow<Company?>(null)
    val selectedCompany = _selectedCompany.asStateFlow()
    /**
     * Local company id used when no company is selected; it starts at 1 until openSession or
     * selectCompanyForSuperAdmin sets it, so screens that read it before a login target company 1.
     */
    internal val activeCompanyId = MutableStateFlow(1L)

    private val _users = MutableStateFlow<List<FieldCheckUser>>(emptyList())
    val users = _users.asStateFlow()

    private val _equipments = MutableStateFlow<List<Equipment>>(emptyList())
    val equipments = _equipments.asStateFlow()

    private val _contracts = MutableStateFlow<List<Contract>>(emptyList())
    val contracts = _contracts.asStateFlow()

    private val _recipients = MutableStateFlow<List<RecipientEmail>>(emptyList())
    val recipients = _recipients.asStateFlow()

    internal val _records = MutableStateFlow<List<FieldCheckRecord>>(emptyList())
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

    internal val _focusedTechnicalDemandId = MutableStateFlow<String?>(null)
    val focusedTechnicalDemandId = _focusedTechnicalDemandId.asStateFlow()

    internal val _isSyncing = MutableStateFlow(false)
    val isSyncing = _isSyncing.asStateFlow()

    /**
     * Last cloud error text; a successful record upload or a completed component upload sets it
     * back to null, so it reflects the most recent outcome rather than an accumulated list.
     */
    internal val _lastSyncError = MutableStateFlow<String?>(null)
    val lastSyncError = _lastSyncError.asStateFlow()

    // --- FORM INPUT STATES: USERS ---
    val newUserEmail = MutableStateFlow("")
    val newUserName = MutableStateFlow("")
    val newUserPassword = MutableStateFlow("")
    val newUserRole = MutableStateFlow(UserRole.TECNICO)
    val newUserSmtpHost = MutableStateFlow("smtps.uhserver.com")
    val newUserSmtpPort = MutableStateFlow("465")
    val newUserSmtpUsername = MutableStateFlow("")
    val newUserSmtpPassword = MutableStateFlow("")
    val newUserSmtpUseSsl = MutableStateFlow(true)

    // --- FORM INPUT STATES: EQUIPMENTS ---
    val newEquipmentName = MutableStateFlow("")
    val newEquipmentCity = MutableStateFlow("")
    val newEquipmentState = MutableStateFlow("")
    val newEquipmentDescription = MutableStateFlow("")

    // --- FORM INPUT STATES: RECIPIENTS ---
    val newRecipientEmail = MutableStateFlow("")

    // Sub-status/Validation feedback states
    val recFormError = MutableStateFlow<String?>(null)
    val userFormError = MutableStateFlow<String?>(null)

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
    internal val _editingDraftRecord = MutableStateFlow<FieldCheckRecord?>(null)
    val editingDraftRecord = _editingDraftRecord.asStateFlow()

    // Visualizador de Zoom
    private val _zoomedImagePath = MutableStateFlow<String?>(null)
    val zoomedImagePath = _zoomedImagePath.asStateFlow()

    /**
     * Cloud listener handles; each start method removes the previous one first, so at most one of
     * each kind is active.
     */
    private var technicalDemandListener: ListenerRegistration? = null
    private var deviceBindingListener: ListenerRegistration? = null
    private var reminderListener: ListenerRegistration? = null
    /**
     * Remote session ids filled by openSession. Cloud calls, visibility filters and the listeners
     * read them; most filters prefer remoteContractIds and fall back to the single
     * remoteContractId.
     */
    private var remoteContractId: String? = null
    private var remoteContractIds: List<String> = emptyList()
    private var remoteUserUid: String? = null
    private var remoteCompanyId: String? = null
    /**
     * True for ADMIN and SUPER_ADMIN; syncRemoteSites passes it to loadSites.
     */
    private var remoteCanReadAllContracts: Boolean = false

    /**
     * seedIfNeeded completes before the first load, and restoreSavedSession comes last; it loads
     * again itself once the remote ids are set, because this first load runs with no remote
     * company and so leaves the remote lists empty.
     */
    init {
        viewModelScope.launch(coroutineExceptionHandler) {
            repository.seedIfNeeded()
            loadAllData()
            restoreSavedSession()
        }
    }

    // True for web URLs and storage paths under "empresas/".
    private fun isRemoteComponentPhotoRef(value: String): Boolean {
        val clean = value.trim()
        return clean.startsWith("http://", ignoreCase = true) ||
            clean.startsWith("https://", ignoreCase = true) ||
            clean.startsWith("empresas/", ignoreCase = true)
    }

    /**
     * Finishes a demand with a component exchange in stages: an optimistic local move to history,
     * a first remote write that sets status concluida, per-component photo uploads, then a second
     * write that either records the remote refs or flags the upload as pending. onResult reports
     * only the outcome of the first remote write.
     */
    fun finishDemandServiceWithComponentExchange(
        exchange: ComponentExchangeDraft,
        demand: RemoteTechnicalDemand,
        onResult: ((Boolean, String?) -> Unit)?
    ) {
        viewModelScope.launch {
            val finishedAt = System.currentTimeMillis()
            val cleanComponents = exchange.components
            val cleanPhotoPathsByComponent = exchange.photoPathsByComponent
            // Every local path across all components, deduplicated; for example {Bomba: [a, b],
            // Motor: [b]} gives [a, b].
            val localPhotoPaths = cleanPhotoPathsByComponent.values.flatten().distinct()

            val optimisticLockedDemand = demand.copy(
                componentesTrocados = cleanComponents,
                houveTrocaComponentes = true,
                componentesFotosLocais = localPhotoPaths,
                componentesFotosLocaisPorItem = cleanPhotoPathsByComponent,
                concluidaEm = finishedAt,
                status = "concluida"
            )

            // The demand leaves the active list and enters history immediately, before anything is
            // written remotely; it goes back if the first remote update fails.
            val activeBefore = _technicalDemands.value
            val historyBefore = _technicalDemandHistory.value
            _technicalDemands.value = _technicalDemands.value.filterNot { it.id == demand.id }
            _technicalDemandHistory.value = sortTechnicalDemandHistory(
                _technicalDemandHistory.value.filterNot { it.id == demand.id } + optimisticLockedDemand
            )
            // Reset at the end of the coroutine whatever the outcome, since runCatching keeps
            // exceptions from escaping before that line.
            _isSyncing.value = true

            // uploadCompleted decides whether _lastSyncError is cleared on success;
            // firstUpdateDone decides whether a failure rolls back the optimistic lists and is
            // reported to onResult.
            var uploadCompleted = false
            var firstUpdateDone = false
            // The whole sequence runs in one runCatching, so an exception from an update or from
            // the refresh lands in onFailure below; per-component upload failures are caught
            // separately and collected in errors.
            val syncResult = runCatching {
                cloudRepository.updateTechnicalDemand(
                    companyId = demand.companyId,
                    demandId = demand.id,
                    updates = mapOf(
                        "status" to "concluida",
                        "houveTrocaComponentes" to true,
                        "componentesTrocados" to cleanComponents,
                        "componentesSelecionados" to cleanComponents,
                        "componentesSubstituidos" to cleanComponents,
                        "componentesFotosLocais" to localPhotoPaths,
                        "componentesFotosLocaisPorItem" to cleanPhotoPathsByComponent,
                        "componentesFotoObrigatoria" to true,
                        "componentesUploadPendente" to localPhotoPaths.isNotEmpty(),
                        "atendimentoFimEm" to finishedAt,
                        "atendimentoFinalEm" to finishedAt,
                        "atendimentoEncerradoEm" to finishedAt,
                        "concluidaEm" to finishedAt,
                        "completedAt" to finishedAt,
                        "atualizadoEm" to finishedAt
                    )
                )
                // The caller is told the operation succeeded once the first remote update has. Any
                // later failure shows up only through _lastSyncError, never through onResult.
                firstUpdateDone = true
                onResult?.invoke(true, null)
                // The draft is dropped as soon as the demand is marked concluded remotely, even if
                // the photo uploads below fail; retryPendingTechnicalDemandComponentUploads later
                // works from the local paths stored on the demand instead.
                componentExchangeDrafts.remove(demand.id)

                val errors = mutableListOf<String>()
                // Each component's local paths are uploaded separately, so one failing component
                // adds a message to errors and maps to an empty list while the others still
                // upload.
                val uploadedByComponent = cleanPhotoPathsByComponent.mapValues { (component, paths) ->
                    runCatching {
                        cloudRepository.uploadTechnicalDemandComponentPhotos(demand.companyId, demand.id, paths, component)
                    }.onFailure { error ->
                        errors += "${component}: ${error.message ?: error::class.java.simpleName}"
                    }.getOrDefault(emptyList())
                }
                // Remote photo refs already on the demand plus the newly uploaded ones, per component
                val uploadedMap: Map<String, List<String>> = cleanComponents.associateWith { component ->
                    val existing = demand.componentesFotosPorItem[component]
                        ?: demand.componentesFotosPorItem.entries.firstOrNull { it.key.equals(component, ignoreCase = true) }?.value
                        ?: emptyList()
                    // uploadedByComponent has the keys of the cleaned photo map, so a component
                    // with no local photos gets an empty list here.
                    val onlyNewUploads = uploadedByComponent[component].orEmpty()
                    (existing.filter(::isRemoteComponentPhotoRef) + onlyNewUploads.filter(::isRemoteComponentPhotoRef)).distinct()
                }

                // Components left without any remote reference are dropped from the per-item map
                // written below.
                val photosByComponent: Map<String, List<String>> = uploadedMap.filterValues { it.isNotEmpty() }
                val allRemotePhotos = photosByComponent.values.flatten().distinct()
                // Example: components [Bomba, Motor] with refs only for Bomba give
                // missingComponent = Motor, which sends control to the pending branch even when no
                // upload threw.
                val missingComponent = cleanComponents.firstOrNull { photosByComponent[it].isNullOrEmpty() }

                // Success requires no upload error and at least one remote ref for every
                // component; only then is the pending flag cleared and the error field set to an
                // empty string.
                if (errors.isEmpty() && missingComponent == null) {
                    cloudRepository.updateTechnicalDemand(
                        companyId = demand.companyId,
                        demandId = demand.id,
                        updates = mapOf(
                            "status" to "concluida",
                            "houveTrocaComponentes" to true,
                            "componentesTrocados" to cleanComponents,
                            "componentesSelecionados" to cleanComponents,
                            "componentesSubstituidos" to cleanComponents,
                            "componentesFotos" to allRemotePhotos,
                            "componentesFotosLocais" to localPhotoPaths,
                            "componentesFotosPorItem" to photosByComponent,
                            "componentesFotosUrlsPorItem" to photosByComponent,
                            "componentesFotosStoragePaths" to allRemotePhotos,
                            "componentesFotosStoragePathsPorItem" to photosByComponent,
                            "componentesFotosLocaisPorItem" to cleanPhotoPathsByComponent,
                            "componentesFotoObrigatoria" to true,
                            "componentesFotosErroUpload" to "",
                            "componentesUploadPendente" to false,
                            "atendimentoFimEm" to finishedAt,
                            "atendimentoFinalEm" to finishedAt,
                            "atendimentoEncerradoEm" to finishedAt,
                            "concluidaEm" to finishedAt,
                            "completedAt" to finishedAt,
                            "atualizadoEm" to finishedAt
                        )
                    )
                } else {
                    // Example: errors ["Bomba: timeout", "Motor: denied"] give "Bomba: timeout |
                    // Motor: denied"; with no errors the message names the component that has no
                    // ref.
                    val uploadMessage = errors.joinToString(" | ").ifBlank { "Sem URL enviada para $missingComponent" }
                    // This write leaves status and the conclusion timestamps as set by the first
                    // update and only records the pending flag, the lists and the error text.
                    cloudRepository.updateTechnicalDemand(
                        companyId = demand.companyId,
                        demandId = demand.id,
                        updates = mapOf(
                            "houveTrocaComponentes" to true,
                            "componentesTrocados" to cleanComponents,
                            "componentesSelecionados" to cleanComponents,
                            "componentesSubstituidos" to cleanComponents,
                            "componentesFotosLocais" to localPhotoPaths,
                            "componentesFotosLocaisPorItem" to cleanPhotoPathsByComponent,
                            "componentesFotoObrigatoria" to true,
                            "componentesUploadPendente" to true,
                            "componentesFotosErroUpload" to uploadMessage,
                            "atualizadoEm" to System.currentTimeMillis()
                        )
                    )
                    // Upload incomplete: keep the demand pending and stop here
                    _lastSyncError.value = uploadMessage
                    return@runCatching
                }

                // The history entry is replaced with one that carries the remote refs; in the
                // pending branch above it keeps the optimistic copy with local paths only.
                val uploadedDemand = optimisticLockedDemand.copy(
                    componentesTrocados = cleanComponents,
                    houveTrocaComponentes = true,
                    componentesFotos = allRemotePhotos,
                    componentesFotosLocais = localPhotoPaths,
                    componentesFotosPorItem = photosByComponent,
                    componentesFotosLocaisPorItem = cleanPhotoPathsByComponent,
                    concluidaEm = finishedAt,
                    status = "concluida"
                )
                _technicalDemandHistory.value = sortTechnicalDemandHistory(
                    _technicalDemandHistory.value.filterNot { it.id == demand.id } + uploadedDemand
                )
                // Set before the notification and refresh, so a failure in refreshTechnicalDemands
                // still leaves uploadCompleted true but routes to onFailure, where _lastSyncError
                // gets the refresh error and no rollback happens.
                uploadCompleted = true
                // Notification failures are swallowed so they cannot keep the refresh from
                // running.
                runCatching {
                    cloudRepository.addTechnicalDemandNotification(
                        companyId = demand.companyId,
                        demandId = demand.id,
                        demand = demand,
                        type = "atendimento_finalizado",
                        message = "${demand.technicianName} finalizou o atendimento da demanda ${demand.codigo}."
                    )
                }
                // Reloads from the cloud for technicians; for other roles refreshTechnicalDemands
                // empties both lists.
                refreshTechnicalDemands()
            }
            // A run that returned early from the pending branch also counts as success here, so
            // uploadCompleted is what keeps its upload message in _lastSyncError.
            syncResult.onSuccess { if (uploadCompleted) _lastSyncError.value = null }
                .onFailure { error ->
                    _lastSyncError.value = error.message ?: error::class.java.simpleName
                    // Rollback only when the first remote write failed; after it, the optimistic
                    // lists stay as they are and onResult is not called a second time.
                    if (!firstUpdateDone) {
                        _technicalDemands.value = activeBefore
                        _technicalDemandHistory.value = historyBefore
                        onResult?.invoke(false, _lastSyncError.value)
                    }
                }
            _isSyncing.value = false
        }
    }

    // Trims and dedupes the component names and keeps only the non-empty photo lists per component.
    private fun cleanComponentExchange(
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>>
    ): ComponentExchangeDraft {
        // Names come from both the list and the merged photo keys: [" Bomba ", ""] with a merged
        // photo key "Motor" give [Bomba, Motor]. distinct is case-sensitive, so "Bomba" and
        // "bomba" both stay. The photo map then keeps only names for which componentPhotosForName
        // returns a non-empty list.
        val mergedPhotos = mergeComponentPhotoMaps(photoPathsByComponent)
        val cleanComponents = (components + mergedPhotos.keys)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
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
        // Every caller gets the cleaned draft back, even when it was just removed, so it can check
        // draft.components itself.
        val draft = cleanComponentExchange(components, photoPathsByComponent)
        if (draft.components.isEmpty()) {
            componentExchangeDrafts.remove(demandId)
        } else {
            componentExchangeDrafts[demandId] = draft
        }
        return draft
    }

    // Reloads the local lists from the repository, then refreshes the remote data.
    private suspend fun loadAllData() {
        // Local lists load first, then each remote refresh in turn; the equipment and record lists
        // pass through the role filters, which read _currentUser at this moment.
        _companies.value = repository.getAllCompanies()
        _users.value = repository.getAllUsers()
        _contracts.value = repository.getAllContracts()
        _equipments.value = visibleEquipments(repository.getAllEquipments())
        _recipients.value = repository.getAllRecipients()
        _records.value = visibleRecords(repository.getAllRecords())
        refreshRemoteChecklistModels()
        refreshRemoteJustifications()
        refreshRemoteComponents()
        refreshTechnicalDemands()
    }

    private suspend fun refreshRemoteChecklistModels() {
        // A blank company id means no remote session, so the list is emptied rather than left
        // stale.
        val companyId = remoteCompanyId
        if (companyId.isNullOrBlank()) {
            _checklistModels.value = emptyList()
            return
        }
        // With no signed-in user the permission check is skipped; the role tests below are then
        // false, so only models without contracts or sharing a contract id pass.
        val user = _currentUser.value
        if (user != null && !user.hasPermission("APP_REGISTRAR")) {
            _checklistModels.value = emptyList()
            return
        }
        // Example: remoteContractIds empty and remoteContractId "c1" give [c1]; a blank single id
        // gives [], which leaves only models with no contracts for non-admins.
        val contractIds = remoteContractIds.ifEmpty { listOfNotNull(remoteContractId?.takeIf { it.isNotBlank() }) }
        // Admins see every model; other users only models without contracts or sharing one of theirs
        _checklistModels.value = runCatching { cloudRepository.loadChecklistModels(companyId) }
            .getOrDefault(emptyList())
            .filter { model ->
                user?.role == UserRole.ADMIN ||
                    user?.role == UserRole.SUPER_ADMIN ||
                    model.contractIds.isEmpty() ||
                    model.contractIds.any { it in contractIds }
            }
    }

    /**
     * A blank company id or a failed load both leave an empty list; the components refresh below
     * follows the same rule.
     */
    private suspend fun refreshRemoteJustifications() {
        val companyId = remoteCompanyId
        if (companyId.isNullOrBlank()) {
            _justifications.value = emptyList()
            return
        }
        _justifications.value = runCatching { cloudRepository.loadJustifications(companyId) }
            .getOrDefault(emptyList())
    }

    private suspend fun refreshRemoteComponents() {
        val companyId = remoteCompanyId
        if (companyId.isNullOrBlank()) {
            _components.value = emptyList()
            return
        }
        _components.value = runCatching { cloudRepository.loadComponents(companyId) }
            .getOrDefault(emptyList())
    }

    // Technicians only see their own records and local records not yet assigned or synced
    internal fun visibleRecords(
        records: List<FieldCheckRecord>
    ): List<FieldCheckRecord> {
        // With no user every record is visible. Example for a technician with uid u1: records by
        // u1 pass, a record with no technician and no remoteId passes, a record by u2 is hidden;
        // without a uid only the unassigned, never-uploaded records remain. && binds tighter than
        // || in the filter, which is what groups the last two tests.
        val safeUser = _currentUser.value ?: return records
        if (!safeUser.hasPermission("APP_VER_REGISTROS")) return emptyList()
        if (safeUser.role != UserRole.TECNICO) return records
        return remoteUserUid?.let { uid ->
            records.filter { it.technicianUid == uid || it.technicianUid.isNullOrBlank() && it.remoteId.isNullOrBlank() }
        } ?: records.filter { it.technicianUid.isNullOrBlank() && it.remoteId.isNullOrBlank() }
    }

    // Technicians only see equipments of their contracts
    private fun visibleEquipments(
        equipments: List<Equipment>
    ): List<Equipment> {
        // Example: a technician with contracts [c1, c2] sees equipments whose contractId is c1 or
        // c2; one with no contract at all sees nothing, and equipments without a contract are
        // never shown to technicians.
        val safeUser = _currentUser.value ?: return equipments
        if (!safeUser.hasPermission("APP_VER_EQUIPAMENTOS")) return emptyList()
        if (safeUser.role != UserRole.TECNICO) return equipments
        val contractFilter = remoteContractIds.ifEmpty { listOfNotNull(remoteContractId?.takeIf { it.isNotBlank() }) }
        if (contractFilter.isEmpty()) return emptyList()
        return equipments.filter { !it.contractId.isNullOrBlank() && it.contractId in contractFilter }
    }

    internal suspend fun refreshTechnicalDemands() {
        val companyId = remoteCompanyId
        val userUid = remoteUserUid
        val currentUserData = _currentUser.value
        
        // Demands are only loaded for technicians with a remote company and uid; every other case
        // empties both the active and history lists.
        if (companyId.isNullOrBlank() || userUid.isNullOrBlank() || currentUserData?.role != UserRole.TECNICO) {
            _technicalDemands.value = emptyList()
            _technicalDemandHistory.value = emptyList()
            return
        }

        val allDemands = runCatching { cloudRepository.loadTechnicalDemands(companyId, userUid) }.getOrElse { emptyList() }
        
        // One load feeds both lists: the predicate splits active demands from concluded ones, and
        // a failed load empties both.
        _technicalDemands.value = allDemands.filter { it.isActiveForTechnician() }
        _technicalDemandHistory.value = sortTechnicalDemandHistory(allDemands.filterNot { it.isActiveForTechnician() })
    }

    private fun RemoteTechnicalDemand.isActiveForTechnician(): Boolean {
        // Example: "Concluída" lowercases to "concluída" and becomes "concluida", so it counts as
        // finished; "COMPLETED" also matches, while "atendimento" or an empty status stays active.
        val normalizedStatus = status.lowercase(Locale.ROOT).replace("í", "i").replace("ú", "u")
        return normalizedStatus != "concluida" && normalizedStatus != "completed"
    }

    /**
     * Newest concluidaEm first. Ties fall to the newest atendimentoInicioEm, then codigo
     * ascending. Null dates sort after set ones.
     */
    internal fun sortTechnicalDemandHistory(demands: List<RemoteTechnicalDemand>): List<RemoteTechnicalDemand> =
        demands.sortedWith(
            ThenByCodigoComparator(ThenByAtendimentoInicioDescendingComparator(ConcluidaEmDescendingComparator())),
        )

    /**
     * Clears any earlier listener before checking the guard, so calling it after a role change or
     * logout leaves no listener behind. Each snapshot rewrites both demand lists the same way
     * refreshTechnicalDemands does.
     */
    internal fun startTechnicalDemandListener() {
        val companyId = remoteCompanyId
        val userUid = remoteUserUid
        val currentUserData = _currentUser.value
        
        technicalDemandListener?.remove()
        technicalDemandListener = null
        
        if (companyId.isNullOrBlank() || userUid.isNullOrBlank() || currentUserData?.role != UserRole.TECNICO) return
        
        // Seen ids are stored per company and user, for example under
        // "seenTechnicalDemandIds_c1_u1". The set returned by getStringSet must not be modified,
        // hence the toMutableSet copy.
        val seenKey = "seenTechnicalDemandIds_${companyId}_${userUid}"
        val seenIds = prefs.getStringSet(seenKey, emptySet()).orEmpty().toMutableSet()
        
        technicalDemandListener = cloudRepository.observeTechnicalDemands(companyId, userUid) { allDemands ->
            val activeDemands = allDemands.filter { it.isActiveForTechnician() }
            _technicalDemands.value = activeDemands
            _technicalDemandHistory.value = sortTechnicalDemandHistory(allDemands.filterNot { it.isActiveForTechnician() })
            
            // Only ids not stored yet are added, so the preference is written only when a snapshot
            // brings a new active demand; concluded demands never enter the set.
            val newDemands = activeDemands.filter { it.id !in seenIds }
            if (newDemands.isNotEmpty()) {
                seenIds += newDemands.map { it.id }
                // Store a copy so later changes to seenIds are still detected and written.
                prefs.edit().putStringSet(seenKey, HashSet(seenIds)).apply()
            }
        }
    }

    /**
     * Same guard and removal order as the demand listener; only technicians get a binding
     * listener.
     */
    internal fun startDeviceBindingListener() {
        val companyId = remoteCompanyId
        val userUid = remoteUserUid
        val currentUserData = _currentUser.value
        
        deviceBindingListener?.remove()
        deviceBindingListener = null
        
        if (companyId.isNullOrBlank() || userUid.isNullOrBlank() || currentUserData?.role != UserRole.TECNICO) return
        
        // The callback hops into viewModelScope because onDeviceBindingChanged suspends.
        deviceBindingListener = cloudRepository.observeCurrentUserDeviceBinding(companyId, userUid) { message ->
            viewModelScope.launch {
                onDeviceBindingChanged(message)
            }
        }
    }

    // The binding listener passes the message to show after the forced logout.
    private suspend fun onDeviceBindingChanged(message: String) {
        DeviceBindingLogout(this, message).run()
    }

    /**
     * Launches and returns at once, so callers that follow it with other work do not wait for the
     * lists to refresh.
     */
    fun reloadData() {
        viewModelScope.launch(coroutineExceptionHandler) {
                        loadAllData()
        }
    }

    private suspend fun restoreSavedSession() {
        // The stored email is only used as a marker that a session was saved; its value is not
        // read further.
        if (prefs.getString("email", null) == null) return
        val savedRemoteCompanyId = prefs.getString("remoteCompanyId", null)
        val savedRemoteUserUid = prefs.getString("remoteUserUid", null)
        val savedRemoteContractId = prefs.getString("remoteContractId", null)
        val savedRemoteContractIds = prefs.getStringSet("remoteContractIds", emptySet()).orEmpty().toList()

        // Both ids are needed to restore; a partial session is wiped and the user stays signed
        // out.
        if (savedRemoteCompanyId.isNullOrBlank() || savedRemoteUserUid.isNullOrBlank()) {
            clearSession()
            return
        }

        // A failed or empty profile lookup ends the session entirely
        val profile = runCatching { cloudRepository.loadCurrentUserProfile() }.getOrNull() ?: run {
            clearSession()
            cloudRepository.logout()
            return
        }
        // The saved contract ids are passed on so openSession can fill them in when the fresh
        // profile lacks them.
        openSession(profile, savedRemoteCompanyId, savedRemoteUserUid, savedRemoteContractId, savedRemoteContractIds)
    }

    // Stores the profile's user and session, syncs, and starts the listeners: after a restore or a login.
    private suspend fun openSession(
        profile: RemoteUserProfile,
        savedRemoteCompanyId: String?,
        savedRemoteUserUid: String?,
        savedRemoteContractId: String?,
        savedRemoteContractIds: List<String>
    ) {
        // valueOf is case-sensitive: "ADMIN" gives ADMIN, while "admin" or an unknown role falls
        // back to TECNICO.
        val role = runCatching { UserRole.valueOf(profile.role) }.getOrDefault(UserRole.TECNICO)
        // A SUPER_ADMIN without a company has no local company row; everyone else gets one created
        // or refreshed from the profile.
        val localCompany = if (profile.companyId.isBlank() && role == UserRole.SUPER_ADMIN) {
            null
        } else {
            ensureRemoteCompany(profile)
        }
        val restoredUser = FieldCheckUser(
            email = profile.email,
            password = "",
            name = profile.name,
            role = role,
            companyId = localCompany?.id,
            contractId = profile.contractId.takeIf { it.isNotBlank() },
            permissions = profile.permissions.joinToString(","),
        )
        // The restored user has an empty password; the local row is written before getUserByEmail
        // below reads it back.
        repository.insertUser(restoredUser)
        remoteCompanyId = profile.companyId.takeIf { it.isNotBlank() }
        remoteUserUid = profile.uid
        remoteContractId = profile.contractId.takeIf { it.isNotBlank() }
        remoteContractIds = profile.contractIds
        remoteCanReadAllContracts = role == UserRole.ADMIN || role == UserRole.SUPER_ADMIN
        // Written with the profile values, before the saved-value fallback below fills any gaps in
        // the fields.
        saveSession(restoredUser, remoteCompanyId, remoteUserUid, remoteContractId, remoteContractIds)

        // The row read back from the repository is used from here on; restoredUser is only the
        // fallback when the lookup returns null.
        val user = repository.getUserByEmail(profile.email) ?: restoredUser
        val userCompanyId = user.companyId
        val company = userCompanyId?.let { repository.getCompanyById(it) }

        // Profile values win; the saved values only replace nulls. Example: a profile with a blank
        // contractId and a saved "c1" ends with remoteContractId = c1.
        remoteCompanyId = remoteCompanyId ?: savedRemoteCompanyId
        remoteUserUid = remoteUserUid ?: savedRemoteUserUid
        remoteContractId = remoteContractId ?: savedRemoteContractId
        if (remoteContractIds.isEmpty()) {
            remoteContractIds = savedRemoteContractIds
        }
        remoteCanReadAllContracts = user.role == UserRole.ADMIN || user.role == UserRole.SUPER_ADMIN
        userCompanyId?.let { activeCompanyId.value = it }
        _selectedCompany.value = company

        // Remote data is copied into the local company only when both a local company and a saved
        // remote company id exist; a failure anywhere in it is ignored.
        userCompanyId?.let { companyId ->
            if (!savedRemoteCompanyId.isNullOrBlank()) runCatching { syncRemoteDatabase(savedRemoteCompanyId, companyId) }
        }
        // This load runs before _currentUser is set, so on a restore the role filters see no user
        // and return the equipment and record lists unfiltered; the second load below applies
        // them.
        loadAllData()

        // The user is set before the listeners start because each start method reads _currentUser
        // for its TECNICO guard.
        _currentUser.value = user
        registerMessagingTokenIfPossible()
        startDeviceBindingListener()
        startTechnicalDemandListener()
        startReminderListener()

        // Second load with the user in place, followed by a background sync request for anything
        // left unsynced.
        loadAllData()
        enqueueCloudSync()
    }

    // Uploads what is left unsynced once a network is available; one pending run at a time.
    private fun enqueueCloudSync() {
        val request = OneTimeWorkRequestBuilder<FieldCheckSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With KEEP, a request made while "fieldcheck_sync" is still enqueued or running is
        // dropped, so repeated failures queue a single job.
        WorkManager.getInstance(getApplication()).enqueueUniqueWork("fieldcheck_sync", ExistingWorkPolicy.KEEP, request)
    }

    /**
     * The contract parameters default to the current fields, so a caller passing only the user and
     * ids stores the contracts already in memory.
     */
    private fun saveSession(
        user: FieldCheckUser,
        remoteCompanyId: String?,
        remoteUserUid: String?,
        remoteContractId: String? = this.remoteContractId,
        remoteContractIds: List<String> = this.remoteContractIds
    ) {
        prefs.edit()
            .putString("email", user.email)
            .putString("remoteCompanyId", remoteCompanyId)
            .putString("remoteUserUid", remoteUserUid)
            .putString("remoteContractId", remoteContractId)
            .putStringSet("remoteContractIds", remoteContractIds.toSet())
            .apply()
    }

    private fun clearSession() {
        // clear() removes every key of the session file, including the seen-demand sets kept by
        // the demand listener.
        prefs.edit().clear().apply()
    }

    private fun registerMessagingTokenIfPossible() {
        val companyId = remoteCompanyId
        val technicianUid = remoteUserUid
        // Same guard as the listeners: only technicians with a remote company and uid register a
        // token.
        if (companyId.isNullOrBlank() || technicianUid.isNullOrBlank() || _currentUser.value?.role != UserRole.TECNICO) return
        // Token registration failures are ignored
        viewModelScope.launch {
            runCatching {
                cloudRepository.registerMessagingToken(companyId, technicianUid)
            }
        }
    }

    /**
     * onResult is called from the coroutine after performLogin finishes, with true and an empty
     * message or false and a text from loginErrorMessage.
     */
    fun login(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch(coroutineExceptionHandler) {
            performLogin(
                email = email,
                pass = pass,
                onResult = onResult
            )
        }
    }

    private suspend fun performLogin(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        // Only the email is trimmed; the password goes to the cloud repository as typed.
        val cleanEmail = email.trim()
        try {
            val profile = cloudRepository.login(cleanEmail, pass)
            _lastSyncError.value = null
            // After a login the only saved fallback is the profile's own company id and uid, with
            // no contracts, so openSession uses the profile values alone.
            openSession(profile, profile.companyId.takeIf { it.isNotBlank() }, profile.uid, null, emptyList())
        } catch (error: Exception) {
            onResult(false, loginErrorMessage(error))
            return
        }
        // Reached only when both the cloud login and openSession finished without throwing; an
        // exception from either is turned into a failure message above.
        onResult(true, "")
    }

    private fun loginErrorMessage(error: Throwable): String {
        val errorType = error.javaClass.simpleName
        val errorText = error.message.orEmpty()
        // Specific account messages are checked before the generic credential and network tests,
        // so a message about a pending device release is not reported as a bad password.
        if (
            errorText.contains("aguardando liberação", ignoreCase = true) ||
            errorText.contains("Primeiro acesso registrado", ignoreCase = true)
        ) {
            return "Primeiro acesso registrado. Solicite ao administrador web a liberação deste celular em Cadastros > Usuários."
        }
        if (
            errorText.contains("vinculado a outro celular", ignoreCase = true) ||
            errorText.contains("desvincular", ignoreCase = true)
        ) {
            return "Este usuário já está vinculado a outro celular. Solicite a desvinculação ao administrador web."
        }
        if (errorText.contains("somente ao sistema web", ignoreCase = true)) {
            return "Este usuário possui acesso somente ao sistema web."
        }
        // Unknown users and wrong passwords get the same text. Example: a message containing
        // "EMAIL_NOT_FOUND" gives "Usuário ou senha inválidos.", one containing "timeout" gives
        // the connection text, and anything else the generic access text.
        return when {
            errorType.contains("InvalidCredentials", ignoreCase = true) ||
                errorText.contains("INVALID_LOGIN_CREDENTIALS", ignoreCase = true) ||
                errorText.contains("INVALID_PASSWORD", ignoreCase = true) ->
                "Usuário ou senha inválidos."
            errorType.contains("InvalidUser", ignoreCase = true) ||
                errorText.contains("EMAIL_NOT_FOUND", ignoreCase = true) ||
                errorText.contains("USER_NOT_FOUND", ignoreCase = true) ->
                "Usuário ou senha inválidos."
            errorType.contains("Network", ignoreCase = true) ||
                errorText.contains("network", ignoreCase = true) ||
                errorText.contains("timeout", ignoreCase = true) ->
                "Não foi possível entrar. Verifique sua conexão e tente novamente."
            else ->
                "Não foi possível validar este acesso. Confira se o usuário está ativo, vinculado à empresa e liberado para uso no app."
        }
    }

    private suspend fun ensureRemoteCompany(profile: RemoteUserProfile): Company {
        // The local company is matched by its code against the profile's remote company id; name,
        // plan, frozen flag and operation point type are overwritten from the profile each time.
        val existing = repository.getAllCompanies().firstOrNull { it.code == profile.companyId }
        if (existing != null) {
            val updated = existing.copy(
                    name = profile.companyName,
                    planName = profile.companyPlan,
                    isFrozen = profile.companyFrozen,
                    operationPointType = profile.operationPointType,
                )
            repository.updateCompany(updated)
            return updated
        }
        // A new row uses the id returned by insertCompany, so the returned Company carries the
        // real local id.
        val companyId = repository.insertCompany(
            Company(
                code = profile.companyId,
                name = profile.companyName,
                planName = profile.companyPlan,
                isFrozen = profile.companyFrozen,
                operationPointType = profile.operationPointType,
            ),
        )
        return Company(
            id = companyId,
            code = profile.companyId,
            name = profile.companyName,
            planName = profile.companyPlan,
            isFrozen = profile.companyFrozen,
                operationPointType = profile.operationPointType,
        )
    }

    // Runs each sync step in turn, ignoring failed steps, then syncs reminders for the signed-in user
    suspend fun syncRemoteDatabase(remoteCompanyId: String, localCompanyId: Long) {
        // Each step has its own try, so a failing step is skipped and the next still runs, in the
        // order users, contracts, sites, recipients, records. Reminders are synced only when a
        // remote uid is known.
        try { syncRemoteUsers(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteContracts(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteSites(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteRecipients(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        try { syncRemoteRecords(remoteCompanyId, localCompanyId) } catch (e: Throwable) { }
        val uid = remoteUserUid
        if (uid != null) {
            try { syncRemoteReminders(remoteCompanyId, uid) } catch (e: Throwable) { }
        }
    }

    private suspend fun syncRemoteUsers(remoteCompanyId: String, localCompanyId: Long) {
        val remoteUsers = cloudRepository.loadUsers(remoteCompanyId)
        for (remoteUser in remoteUsers) {
            // Unknown roles fall back to TECNICO, and every remote user is assigned to the given
            // local company.
            val roleEnum = try { UserRole.valueOf(remoteUser.role) } catch (e: Throwable) { UserRole.TECNICO }
            val newUser = FieldCheckUser(
                email = remoteUser.email,
                name = remoteUser.name,
                password = "", // Usuaris remots no tenen pass local
                role = roleEnum,
                companyId = localCompanyId, // Mapegem a la nostra ID local de l'empresa
                contractId = remoteUser.contractId.ifBlank { null },
            )
            repository.insertUser(newUser)
        }
    }

    private suspend fun syncRemoteContracts(remoteCompanyId: String, localCompanyId: Long) {
        val remoteContracts = cloudRepository.loadContracts(remoteCompanyId)
        for (remoteContract in remoteContracts) {
            // Contracts keep the remote id, which lets recordPrefixForEquipment match an
            // equipment's contractId against Contract.remoteId.
            val localContract = Contract(remoteId = remoteContract.id, name = remoteContract.name, companyId = localCompanyId, description = remoteContract.description)
            repository.insertContract(localContract)
        }
    }

    private suspend fun syncRemoteSites(remoteCompanyId: String, localCompanyId: Long) {
        // The local name shadows the field; it falls back to the single remoteContractId, or an
        // empty list when neither is set.
        val remoteContractIds = remoteContractIds.ifEmpty {
            remoteContractId?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        }
        val remoteSites = cloudRepository.loadSites(remoteCompanyId, remoteContractIds, remoteCanReadAllContracts)
        remoteSites.forEach { remoteSite ->
            val current = repository.getEquipmentByRemoteId(remoteSite.id)
            // Keeps the local id of an equipment already linked to this remote id and passes 0 for
            // a new one, so a later sync refers to the same row.
            repository.insertEquipment(
                Equipment(
                    id = current?.id ?: 0,
                    name = remoteSite.name,
                    city = remoteSite.city,
                    state = remoteSite.state,
                    description = remoteSite.description,
                    companyId = localCompanyId,
                    contractId = remoteSite.contractId?.takeIf { it.isNotBlank() },
                    remoteId = remoteSite.id,
                    latitude = remoteSite.latitude,
                    longitude = remoteSite.longitude
                )
            )
        }
    }

    private suspend fun syncRemoteRecipients(remoteCompanyId: String, localCompanyId: Long) {
        cloudRepository.loadRecipients(remoteCompanyId).forEach { recipient ->
            repository.insertRecipient(RecipientEmail(email = recipient.email, companyId = localCompanyId))
        }
    }

    private suspend fun syncRemoteRecords(remoteCompanyId: String, localCompanyId: Long) {
        // Technicians ask only for their own records; other roles pass null for the uid.
        val technicianUid = if (_currentUser.value?.role == UserRole.TECNICO) remoteUserUid else null
        val remoteRecords = cloudRepository.loadRecords(remoteCompanyId, technicianUid, remoteContractId)
        // Records hidden locally by the user are not imported again.
        val hiddenRemoteIds = hiddenRecordsPrefs.getStringSet("hiddenRemoteRecordIds", emptySet()) ?: emptySet()
        remoteRecords.forEach { remoteRecord ->
            if (remoteRecord.id in hiddenRemoteIds) {
                return@forEach
            }
            val current = repository.getRecordByRemoteId(remoteRecord.id)
            // valueOf is case-sensitive: "DRAFT" gives DRAFT, while "draft" or an unknown value is
            // treated as COMPLETED.
            val parsedStatus = remoteRecord.status.let { value ->
                runCatching { RecordStatus.valueOf(value) }.getOrDefault(RecordStatus.COMPLETED)
            }
            // Imported records are stored with isSynced = true so syncUnsyncedRecords does not
            // upload them again, and they point at the remote record through remoteId.
            repository.insertRecord(
                FieldCheckRecord(
                    id = current?.id ?: 0,
                    sequenceNumber = remoteRecord.sequenceNumber,
                    equipmentName = remoteRecord.equipmentName,
                    companyId = localCompanyId,
                    technicianUid = remoteRecord.technicianUid,
                    status = parsedStatus,
                    checkInPhotoPath = remoteRecord.checkInPhotoPathLocal,
                    checkInTime = remoteRecord.checkInTime,
                    checkInLatLon = remoteRecord.checkInLatLon,
                    checkOutPhotoPath = remoteRecord.checkOutPhotoPathLocal,
                    checkOutTime = remoteRecord.checkOutTime,
                    checkOutLatLon = remoteRecord.checkOutLatLon,
                    isSynced = true,
                    remoteId = remoteRecord.id,
                    checklistModeloId = remoteRecord.checklistModeloId,
                    checklistNome = remoteRecord.checklistNome,
                    checklistRespostasJson = remoteRecord.checklistRespostasJson,
                    technicalDemandId = remoteRecord.technicalDemandId
                )
            )
        }
    }


    suspend fun syncRemoteReminders(remoteCompanyId: String, technicianUid: String) {
        // Only technicians get reminders; a failed load schedules an empty list, and a scheduling
        // failure is ignored.
        if (_currentUser.value?.role != UserRole.TECNICO) return
        val reminders = runCatching { cloudRepository.loadReminders(remoteCompanyId, technicianUid) }
            .getOrDefault(emptyList())
        runCatching {
            ReminderScheduler.scheduleAll(
                getApplication<Application>(),
                reminders.map { reminder ->
                    ReminderScheduler.ReminderSpec(
                        id = reminder.id,
                        message = reminder.message,
                        time = reminder.time,
                        days = reminder.days,
                        active = reminder.active
                    )
                }
            )
        }
    }

    /**
     * Replaces any earlier reminder listener; each snapshot reschedules the whole list through
     * ReminderScheduler.scheduleAll with the same mapping as syncRemoteReminders.
     */
    private fun startReminderListener() {
        val companyId = remoteCompanyId
        val technicianUid = remoteUserUid
        val currentUser = _currentUser.value
        reminderListener?.remove()
        reminderListener = null
        // Reminders are only scheduled for technicians with a known company and uid.
        if (companyId.isNullOrBlank() || technicianUid.isNullOrBlank() || currentUser?.role != UserRole.TECNICO) {
            return
        }

        reminderListener = cloudRepository.observeReminders(
            companyId = companyId,
            technicianUid = technicianUid
        ) { reminders ->
            ReminderScheduler.scheduleAll(
                context = getApplication(),
                reminders = reminders.map { reminder ->
                    ReminderScheduler.ReminderSpec(
                        id = reminder.id,
                        message = reminder.message,
                        time = reminder.time,
                        days = reminder.days,
                        active = reminder.active
                    )
                }
            )
        }
    }

    fun logout() {
        // An empty list is passed to the scheduler before the listeners stop, and a failure there
        // does not stop the logout.
        runCatching { ReminderScheduler.scheduleAll(getApplication(), emptyList()) }
        technicalDemandListener?.remove()
        technicalDemandListener = null
        reminderListener?.remove()
        reminderListener = null
        deviceBindingListener?.remove()
        deviceBindingListener = null
        _currentUser.value = null
        _selectedCompany.value = null
        remoteCompanyId = null
        remoteUserUid = null
        clearSession()
        cloudRepository.logout()
        // The tab is reset last, so the next session starts on the records tab.
        _currentTab.value = DashboardTab.REGISTROS
    }

    fun selectTab(tab: DashboardTab) {
        _currentTab.value = tab
    }

    /**
     * The three remote refreshes run one after another inside one coroutine; the local tables are
     * not reloaded here.
     */
    fun refreshDemandsFromCloud() {
        viewModelScope.launch(SyncExceptionHandler(this@FieldCheckViewModel)) {
            _isSyncing.value = true
            refreshRemoteJustifications()
            refreshRemoteComponents()
            refreshTechnicalDemands()
            _isSyncing.value = false
        }
    }

    fun startDemandRoute(demand: RemoteTechnicalDemand, gps: String) {
        // Steps run in order trajeto, no_local, atendimento, concluida, and each step's guard
        // checks the timestamps of the earlier ones on the passed demand. Starting the route is
        // refused once service has started or the demand is concluded.
        if (demand.atendimentoInicioEm != null || demand.status == "concluida") return
        updateTechnicalDemand(
            demand = demand,
            updates = mapOf(
                "status" to "trajeto",
                "trajetoInicioEm" to System.currentTimeMillis(),
                "trajetoInicioGps" to gps,
                "atualizadoEm" to System.currentTimeMillis()
            ),
            notificationType = "trajeto_iniciado",
            notificationMessage = "${demand.technicianName} iniciou o trajeto da demanda ${demand.codigo}."
        )
    }

    fun finishDemandRoute(demand: RemoteTechnicalDemand, gps: String) {
        // Arrival needs a route start and no service start yet.
        if (demand.trajetoInicioEm == null || demand.atendimentoInicioEm != null || demand.status == "concluida") return
        updateTechnicalDemand(
            demand = demand,
            updates = mapOf(
                "status" to "no_local",
                "trajetoFimEm" to System.currentTimeMillis(),
                "trajetoFimGps" to gps,
                "atualizadoEm" to System.currentTimeMillis()
            ),
            notificationType = "chegou_local",
            notificationMessage = "${demand.technicianName} chegou ao local da demanda ${demand.codigo}."
        )
    }

    fun startDemandService(demand: RemoteTechnicalDemand, gps: String) {
        // Service start needs both route timestamps; a demand without a route start or end is left
        // unchanged.
        if (demand.trajetoInicioEm == null || demand.trajetoFimEm == null || demand.atendimentoInicioEm != null || demand.status == "concluida") return
        updateTechnicalDemand(
            demand = demand,
            updates = mapOf(
                "status" to "atendimento",
                "atendimentoInicioEm" to System.currentTimeMillis(),
                "atendimentoInicioGps" to gps,
                "atualizadoEm" to System.currentTimeMillis()
            ),
            notificationType = "atendimento_iniciado",
            notificationMessage = "${demand.technicianName} iniciou o atendimento no equipamento ${demand.equipmentName}."
        )
    }

    fun saveDemandComponentExchange(
        demand: RemoteTechnicalDemand,
        changedComponents: Boolean,
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>> = emptyMap()
    ) {
        // Example: changedComponents false drops any draft and persists an empty exchange, which
        // clears every component and photo field on the demand.
        val draft = if (changedComponents) {
            rememberComponentExchangeDraft(demand.id, components, photoPathsByComponent)
        } else {
            componentExchangeDrafts.remove(demand.id)
            ComponentExchangeDraft(emptyList(), emptyMap())
        }
        viewModelScope.launch(coroutineExceptionHandler) {
            persistDemandComponentExchange(
                demand,
                changedComponents,
                draft.components,
                draft.photoPathsByComponent
            )
            // The refresh runs only after persistDemandComponentExchange returns; an exception
            // there goes to the handler and skips it.
            refreshTechnicalDemands()
        }
    }

    fun saveDemandComponentExchangeDraft(
        demand: RemoteTechnicalDemand,
        components: List<String>,
        componentPhotoPathsByComponent: Map<String, List<String>> = emptyMap()
    ) {
        val draft = rememberComponentExchangeDraft(demand.id, components, componentPhotoPathsByComponent)
        // rememberComponentExchangeDraft has already removed an empty draft, so nothing is written
        // remotely in that case.
        if (draft.components.isEmpty()) return
        viewModelScope.launch(coroutineExceptionHandler) {
            persistDemandComponentExchange(demand, true, draft.components, draft.photoPathsByComponent)
        }
    }

    // Takes the given photos of one component out of the demand's pending draft.
    fun removeComponentPhotoPaths(demand: RemoteTechnicalDemand, component: String, paths: List<String>) {
        val draft = componentExchangeDrafts[demand.id] ?: return
        // Names are matched ignoring case after trimming the requested component, and every listed
        // path is removed from that component's list. A component left with no photos keeps its
        // name, because the component list is passed on unchanged.
        val remaining = draft.photoPathsByComponent.mapValues { (name, list) ->
            if (name.equals(component.trim(), ignoreCase = true)) list - paths.toSet() else list
        }
        rememberComponentExchangeDraft(demand.id, draft.components, remaining)
    }

    // Drops every photo of the demand's pending draft; its components stay.
    fun clearComponentPhotos(demand: RemoteTechnicalDemand) {
        val draft = componentExchangeDrafts[demand.id] ?: return
        rememberComponentExchangeDraft(demand.id, draft.components, emptyMap())
    }

    // Saves a technical demand's component exchange: writes the initial updates, uploads the new
    // local photos of each component and then writes the merged photo references.
    private suspend fun persistDemandComponentExchange(
        demand: RemoteTechnicalDemand,
        hadComponentExchange: Boolean,
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>>
    ) {
        // The inputs are cleaned again here, so callers may pass raw lists.
        val safeDraft = cleanComponentExchange(components, photoPathsByComponent)
        val safeComponents = if (hadComponentExchange) safeDraft.components else emptyList()
        val safePhotoPathsByComponent = if (hadComponentExchange) safeDraft.photoPathsByComponent else emptyMap()
        val safeLocalPhotoPaths = safePhotoPathsByComponent.values.flatten().distinct()

        // First write: records the exchange and marks the upload pending when there are local
        // photos, before any photo leaves the device.
        val pendingUpdates = mutableMapOf<String, Any>(
            "houveTrocaComponentes" to hadComponentExchange,
            "componentesTrocados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesSelecionados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesSubstituidos" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesFotosLocais" to if (hadComponentExchange) safeLocalPhotoPaths else emptyList<String>(),
            "componentesFotosLocaisPorItem" to if (hadComponentExchange) safePhotoPathsByComponent else emptyMap<String, List<String>>(),
            "componentesFotoObrigatoria" to hadComponentExchange,
            "componentesUploadPendente" to (hadComponentExchange && safeLocalPhotoPaths.isNotEmpty()),
            "componentesFotosErroUpload" to "",
            "atualizadoEm" to System.currentTimeMillis()
        )
        // With no exchange, every remote photo field is also emptied in the first write.
        if (!hadComponentExchange) {
            pendingUpdates["componentesFotos"] = emptyList<String>()
            pendingUpdates["componentesFotosPorItem"] = emptyMap<String, List<String>>()
            pendingUpdates["componentesFotosUrlsPorItem"] = emptyMap<String, List<String>>()
            pendingUpdates["componentesFotosStoragePaths"] = emptyList<String>()
            pendingUpdates["componentesFotosStoragePathsPorItem"] = emptyMap<String, List<String>>()
        }
        // An exception here ends the function before any upload; the caller's exception handler
        // only logs it.
        cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, pendingUpdates)

        val uploadErrors = mutableListOf<String>()
        val uploadedPhotoUrlsByComponent = mutableMapOf<String, List<String>>()
        safePhotoPathsByComponent.forEach { (component, paths) ->
            val previousLocalPaths = demand.componentesFotosLocaisPorItem[component].orEmpty()
            // Paths already stored on the demand for this component are not uploaded again.
            // Example: stored [a.jpg] and draft [a.jpg, b.jpg] upload only b.jpg; the lookup uses
            // the exact component name.
            val pathsToUpload = paths.filter { path -> path !in previousLocalPaths }
            if (pathsToUpload.isEmpty()) {
                uploadedPhotoUrlsByComponent[component] = emptyList()
            } else {
                try {
                    val urls = cloudRepository.uploadTechnicalDemandComponentPhotos(
                        demand.companyId,
                        demand.id,
                        pathsToUpload,
                        component
                    )
                    uploadedPhotoUrlsByComponent[component] = urls
                } catch (error: Throwable) {
                    uploadErrors += "$component: ${error.message ?: error.javaClass.simpleName}"
                    uploadedPhotoUrlsByComponent[component] = emptyList()
                }
            }
        }

        // Remote refs already on the demand plus the new URLs, filtered through
        // isRemoteComponentPhotoRef so local paths never reach the remote photo fields; components
        // with no ref are left out.
        val mergedPhotoUrlsByComponent = if (hadComponentExchange) {
            safeComponents.associateWith { component ->
                (demand.componentesFotosPorItem[component].orEmpty() + uploadedPhotoUrlsByComponent[component].orEmpty())
                    .filter(::isRemoteComponentPhotoRef)
                    .distinct()
            }.filterValues { paths -> paths.isNotEmpty() }
        } else {
            emptyMap()
        }
        val mergedLocalPhotoPathsByComponent = if (hadComponentExchange) {
            safeComponents.associateWith { component ->
                safePhotoPathsByComponent[component].orEmpty()
            }.filterValues { paths -> paths.isNotEmpty() }
        } else {
            emptyMap()
        }
        val mergedPhotoUrls = mergedPhotoUrlsByComponent.values.flatten().distinct()
        val mergedLocalPhotoPaths = mergedLocalPhotoPathsByComponent.values.flatten().distinct()
        // Pending if any upload failed, or if local photos exist but no remote ref does. Example:
        // a draft whose only photo is already stored locally on a demand with no URLs skips the
        // upload and ends with pending true.
        val hasUploadPending = hadComponentExchange && (uploadErrors.isNotEmpty() || (mergedLocalPhotoPaths.isNotEmpty() && mergedPhotoUrls.isEmpty()))

        val finalUpdates = mapOf(
            "houveTrocaComponentes" to hadComponentExchange,
            "componentesTrocados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
                        "componentesSelecionados" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesSubstituidos" to if (hadComponentExchange) safeComponents else emptyList<String>(),
            "componentesFotos" to mergedPhotoUrls,
            "componentesFotosLocais" to mergedLocalPhotoPaths,
            "componentesFotosPorItem" to mergedPhotoUrlsByComponent,
            "componentesFotosUrlsPorItem" to mergedPhotoUrlsByComponent,
            "componentesFotosStoragePaths" to mergedPhotoUrls,
            "componentesFotosStoragePathsPorItem" to mergedPhotoUrlsByComponent,
            "componentesFotosLocaisPorItem" to mergedLocalPhotoPathsByComponent,
            "componentesFotoObrigatoria" to hadComponentExchange,
            "componentesUploadPendente" to hasUploadPending,
            "componentesFotosErroUpload" to uploadErrors.takeIf { it.isNotEmpty() }?.joinToString(" | "),
            "atualizadoEm" to System.currentTimeMillis()
        )
        // Second write with the merged result; the error field holds the joined messages, or null
        // when every upload succeeded.
        cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, finalUpdates)
    }

    fun saveDemandConclusionJustification(
        demand: RemoteTechnicalDemand,
        justification: String,
        justificationId: String,
        fixedJustificationObservation: String? = null,
        conclusionObservation: String? = null
    ) {
        val cleanJustification = justification.trim()
        // A blank justification writes nothing; the id is trimmed but may be empty.
        if (cleanJustification.isBlank()) return

        val updates = mutableMapOf<String, Any>(
            "conclusaoJustificativa" to cleanJustification,
            "conclusaoMotivo" to cleanJustification,
            "conclusaoJustificativaId" to justificationId.trim(),
            "atualizadoEm" to System.currentTimeMillis()
        )
        // Both observation keys receive the same trimmed text, and a blank observation adds no
        // key.
        if (!fixedJustificationObservation.isNullOrBlank()) {
            val cleanFixedObservation = fixedJustificationObservation.trim()
            updates["conclusaoJustificativaObservacaoPadrao"] = cleanFixedObservation
            updates["conclusaoJustificativaObservacaoFixa"] = cleanFixedObservation
        }
        if (!conclusionObservation.isNullOrBlank()) {
            val cleanObservation = conclusionObservation.trim()
            updates["conclusaoObservacao"] = cleanObservation
            updates["observacaoConclusao"] = cleanObservation
        }

        updateTechnicalDemand(
            demand,
            updates,
            notificationType = "justificativa_adicionada",
            notificationMessage = "${demand.technicianName} adicionou justificativa na demanda ${demand.codigo}."
        )
    }

    fun finishDemandService(
        demand: RemoteTechnicalDemand,
        justification: String? = null,
        justificationId: String? = null,
        fixedJustificationObservation: String? = null,
        conclusionObservation: String? = null
    ) {
        val draftExchange = componentExchangeDrafts[demand.id]
        // The plain path applies only when there is no draft and the demand itself shows no
        // exchange: houveTrocaComponentes must be false or null and both component fields empty.
        if (
            draftExchange == null &&
            demand.houveTrocaComponentes != true &&
            demand.componentesTrocados.isEmpty() &&
            demand.componentesFotosLocaisPorItem.isEmpty()
        ) {
            val finishedAt = System.currentTimeMillis()
            val updates = mutableMapOf<String, Any>(
                "status" to "concluida",
                "atendimentoFimEm" to finishedAt,
                "atendimentoFinalEm" to finishedAt,
                "atendimentoEncerradoEm" to finishedAt,
                "concluidaEm" to finishedAt,
                "completedAt" to finishedAt,
                "atualizadoEm" to finishedAt
            )

            // A justification also marks the demand as concluded without a checklist.
            if (!justification.isNullOrBlank()) {
                val cleanJustification = justification.trim()
                updates["conclusaoJustificativa"] = cleanJustification
                updates["conclusaoMotivo"] = cleanJustification
                updates["concluidaSemChecklist"] = true
                updates["completedWithoutChecklist"] = true
            }

            if (!justificationId.isNullOrBlank()) {
                updates["conclusaoJustificativaId"] = justificationId.trim()
            }
            if (!fixedJustificationObservation.isNullOrBlank()) {
                val cleanFixedObservation = fixedJustificationObservation.trim()
                updates["conclusaoJustificativaObservacaoPadrao"] = cleanFixedObservation
                updates["conclusaoJustificativaObservacaoFixa"] = cleanFixedObservation
            }
            if (!conclusionObservation.isNullOrBlank()) {
                val cleanObservation = conclusionObservation.trim()
                updates["conclusaoObservacao"] = cleanObservation
                updates["observacaoConclusao"] = cleanObservation
            }

            updateTechnicalDemand(
                demand = demand,
                updates = updates,
                notificationType = "atendimento_finalizado",
                notificationMessage = "${demand.technicianName} finalizou o atendimento da demanda ${demand.codigo}."
            )
            return
        }

        // Keep exchanges already recorded on the demand together with any pending draft exchange.
        val demandExchange = cleanComponentExchange(
            demand.componentesTrocados + demand.componentesFotosLocaisPorItem.keys,
            demand.componentesFotosLocaisPorItem
        )
        // With a draft, its components come first and its photo map is merged over the demand's;
        // without one, the demand's own exchange is used.
        val exchange = draftExchange?.let { draft ->
            cleanComponentExchange(
                draft.components + demandExchange.components,
                mergeComponentPhotoMaps(
                    demandExchange.photoPathsByComponent,
                    draft.photoPathsByComponent
                )
            )
        } ?: demandExchange

        // The combined exchange goes through the overload below, which merges it with the stored
        // draft once more and keeps the result before finishing.
        finishDemandServiceWithComponentExchange(
            demand = demand,
            components = exchange.components,
            componentPhotoPathsByComponent = exchange.photoPathsByComponent
        )
    }

    fun finishDemandServiceWithComponentExchange(
        demand: RemoteTechnicalDemand,
        components: List<String>,
        componentPhotoPathsByComponent: Map<String, List<String>>,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        val pendingExchange = componentExchangeDrafts[demand.id]
        // The requested lists are cleaned before merging, so their blank names and empty photo
        // lists never reach the draft.
        val requestedExchange = cleanComponentExchange(components, componentPhotoPathsByComponent)

        // Combine the pending draft (if any) with the requested exchange and remember the result.
        val exchange = if (pendingExchange == null) {
            rememberComponentExchangeDraft(
                demandId = demand.id,
                components = requestedExchange.components,
                photoPathsByComponent = requestedExchange.photoPathsByComponent
            )
        } else {
            rememberComponentExchangeDraft(
                demandId = demand.id,
                components = pendingExchange.components + requestedExchange.components,
                photoPathsByComponent = mergeComponentPhotoMaps(
                    pendingExchange.photoPathsByComponent,
                    requestedExchange.photoPathsByComponent
                )
            )
        }

        // Hands the stored draft to the coroutine-based overload above, which removes it after the
        // first remote update.
        finishDemandServiceWithComponentExchange(exchange, demand, onResult)
    }

    fun saveDemandObservation(demand: RemoteTechnicalDemand, observation: String) {
        // A blank observation is still written, as an empty string in both fields.
        val cleanObservation = observation.trim()
        updateTechnicalDemand(
            demand = demand,
            updates = mapOf(
                "observacaoTecnico" to cleanObservation,
                "observacao" to cleanObservation,
                "atualizadoEm" to System.currentTimeMillis()
            )
        )
    }

    private fun updateTechnicalDemand(
        demand: RemoteTechnicalDemand,
        updates: Map<String, Any>,
        notificationType: String? = null,
        notificationMessage: String? = null
    ) {
        viewModelScope.launch(coroutineExceptionHandler) {
            // The update is not wrapped, so a failure goes to coroutineExceptionHandler and the
            // notification and refresh are skipped.
            cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, updates)
            if (!notificationType.isNullOrBlank() && !notificationMessage.isNullOrBlank()) {
                // A failed notification does not stop the refresh
                runCatching {
                    cloudRepository.addTechnicalDemandNotification(
                        demand.companyId,
                        demand.id,
                        demand,
                        notificationType,
                        notificationMessage
                    )
                }
            }
            refreshTechnicalDemands()
        }
    }

    fun selectAdminSubTab(subTab: AdminSubTab) {
        _adminSubTab.value = subTab
    }

    /**
     * Passing null clears the selection but leaves activeCompanyId as it was, so createEquipment
     * and createRecipient then fall back to that id.
     */
    fun selectCompanyForSuperAdmin(company: Company?) {
        _selectedCompany.value = company
        if (company != null) {
            activeCompanyId.value = company.id
        }
    }

    fun createCompany(
        name: String,
        code: String,
        planName: String,
        adminEmail: String,
        adminName: String,
        adminPasswordStr: String,
        onResult: (Long) -> Unit
    ) {
        viewModelScope.launch {
            val id = repository.insertCompany(
                Company(name = name, code = code, planName = planName)
            )
            if (adminEmail.isNotBlank()) {
                // A blank admin name, or one equal to the email, is replaced by a name that
                // PhotoProcessingUtils.formatNameFromEmail builds from the trimmed email.
                val displayName = if (adminName.trim().isNotBlank() && adminName.trim() != adminEmail.trim()) adminName.trim() else PhotoProcessingUtils.formatNameFromEmail(adminEmail.trim())
                val finalPassword = if (adminPasswordStr.trim().isNotBlank()) adminPasswordStr.trim() else "123456"
                val user = FieldCheckUser(
                    email = adminEmail.trim(),
                    name = displayName,
                    password = finalPassword,
                    role = UserRole.ADMIN,
                    companyId = id,
                )
                repository.insertUser(user)
            }
            // reloadData launches its own coroutine, so onResult(id) can run before the lists are
            // refreshed.
            reloadData()
            onResult(id)
        }
    }

    fun updateCompany(company: Company) {
        viewModelScope.launch {
            // The selected company is replaced only when it is the one edited, so the screens show
            // the new values without reselecting.
            repository.updateCompany(company)
            if (_selectedCompany.value?.id == company.id) {
                _selectedCompany.value = company
            }
            reloadData()
        }
    }

    fun deleteCompany(company: Company) {
        viewModelScope.launch {
            deleteCompanyCascade(company)
        }
    }

    // Creates new business User credentials with strict role controls
    fun createUser() {
        val emailStr = newUserEmail.value.trim()
        val nameStr = newUserName.value.trim()
        val passStr = newUserPassword.value.trim()
        val role = newUserRole.value

        // Data scope mapping: Super Admins can assign empty/global scope (if selecting SUPER_ADMIN role)
        // or target the active tab tenant.
        val assignedCompanyId = if (_currentUser.value?.role == UserRole.SUPER_ADMIN) {
            if (role == UserRole.SUPER_ADMIN) {
                null // No specific company scope needed for global Super Admins
            } else {
                // With no selected company this falls back to activeCompanyId, which starts at 1L
                // until set.
                _selectedCompany.value?.id ?: activeCompanyId.value
            }
        } else {
            // Customer Admin/regular roles must automatically inherit their own tenant scope
            _currentUser.value?.companyId
        }

        // Validation runs after the company scope is computed; blank fields set userFormError and
        // nothing is launched.
        if (emailStr.isEmpty() || nameStr.isEmpty() || passStr.isEmpty()) {
            userFormError.value = "Todos os campos de usuário são obrigatórios."
            return
        }

        viewModelScope.launch {
            createUser(assignedCompanyId, emailStr, nameStr, passStr, role)
        }
    }

    fun deleteUser(user: FieldCheckUser) {
        viewModelScope.launch {
            repository.deleteUser(user)
            reloadData()
        }
    }

    fun updateUserPassword(user: FieldCheckUser, newPasswordStr: String, onResult: (Boolean) -> Unit = {}) {
        // A blank password is ignored without feedback, and onResult is not called in that case.
        if (newPasswordStr.isBlank()) return
        viewModelScope.launch {
            PasswordUpdate(user, newPasswordStr, this@FieldCheckViewModel, onResult).run()
        }
    }

    fun updateUser(user: FieldCheckUser) {
        viewModelScope.launch {
            repository.updateUser(user)
            // When the edited user is the signed-in one, _currentUser is replaced so later role
            // and permission checks use the new values.
            if (_currentUser.value?.email == user.email) {
                _currentUser.value = user
            }
            reloadData()
        }
    }

    fun updateEquipment(equipment: Equipment) {
        viewModelScope.launch {
            // With a remote company the site is upserted first; its id, or null when there is no
            // remote company or the upsert failed, decides which local update runs. The contract
            // falls back to the signed-in user's contract.
            val persistedRemoteId = remoteCompanyId?.let { companyId ->
                runCatching {
                    cloudRepository.upsertSite(
                        remoteId = equipment.remoteId,
                        remoteCompanyId = companyId,
                        name = equipment.name,
                        city = equipment.city,
                        state = equipment.state,
                        description = equipment.description,
                        contractId = equipment.contractId ?: _currentUser.value?.contractId,
                        createdByName = _currentUser.value?.name.orEmpty(),
                        createdByEmail = _currentUser.value?.email.orEmpty()
                    )
                }.getOrNull()
            }
            // A returned id is stored on the local row, for example when the equipment had no
            // remote id yet.
            if (persistedRemoteId != null) {
                repository.updateEquipment(equipment.copy(remoteId = persistedRemoteId))
                reloadData()
                return@launch
            }

            repository.updateEquipment(equipment)
            reloadData()
        }
    }

    fun updateRecipient(oldRecipient: RecipientEmail, newEmailStr: String) {
        val trimmedEmail = newEmailStr.trim()
        // Blank or malformed addresses are ignored without setting recFormError.
        if (trimmedEmail.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) return
        viewModelScope.launch {
            // Delete and upsert share one runCatching, so a failed delete also skips the upsert;
            // the local row is replaced either way.
            remoteCompanyId?.let { rid ->
                runCatching {
                    cloudRepository.deleteRecipient(rid, oldRecipient.email)
                    cloudRepository.upsertRecipient(rid, trimmedEmail)
                }
            }
            repository.deleteRecipient(oldRecipient)
            repository.insertRecipient(RecipientEmail(trimmedEmail, oldRecipient.companyId))
            reloadData()
        }
    }

    // =============== EQUIPAMENTOS ===========================
    fun createEquipment() {
        val name = newEquipmentName.value.trim()
        val city = newEquipmentCity.value.trim()
        val stateVal = newEquipmentState.value.trim()
        val desc = newEquipmentDescription.value.trim()
        // The selected company wins; without one the equipment goes to activeCompanyId.
        val targetCompId = _selectedCompany.value?.id ?: activeCompanyId.value

        // Name, city and state are required; a missing one does nothing and leaves the form as it
        // is.
        if (name.isNotEmpty() && city.isNotEmpty() && stateVal.isNotEmpty()) {
            viewModelScope.launch {
                val currentUser = _currentUser.value
                val firestoreSiteId: String? = remoteCompanyId?.let { rid ->
                    runCatching {
                        cloudRepository.upsertSite(
                            remoteId = null,
                            remoteCompanyId = rid,
                            name = name,
                            city = city,
                            state = stateVal,
                            description = desc,
                            contractId = currentUser?.contractId,
                            createdByName = currentUser?.name ?: "",
                            createdByEmail = currentUser?.email ?: ""
                        )
                    }.getOrNull()
                }
                // The equipment takes the signed-in user's contract, and remoteId is null when the
                // cloud upsert was skipped or failed. The form fields are cleared only after the
                // insert.
                val eq = Equipment(name = name, city = city, state = stateVal, description = desc, companyId = targetCompId, contractId = _currentUser.value?.contractId, remoteId = firestoreSiteId)
                repository.insertEquipment(eq)
                newEquipmentName.value = ""
                newEquipmentCity.value = ""
                newEquipmentState.value = ""
                newEquipmentDescription.value = ""
                reloadData()
            }
        }
    }

    fun deleteEquipment(equipment: Equipment) {
        viewModelScope.launch { deleteEquipmentAndReload(equipment) }
    }

    fun createRecipient() {
        val rawEmail = newRecipientEmail.value.trim()
        val targetCompId = _selectedCompany.value?.id ?: activeCompanyId.value
        if (rawEmail.isEmpty()) return
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(rawEmail).matches()) {
            recFormError.value = "E-mail inválido."
            return
        }
        viewModelScope.launch {
            // No company or no plan means no limit check.
            val plan = repository.getCompanyById(targetCompId)?.plan
            if (plan != null) {
                val recipients = repository.getAllRecipients().filter { it.companyId == targetCompId }
                // The recipient count is capped by plan.maxEmails, and Int.MAX_VALUE means
                // unlimited. For example, a maximum of 3 with 3 recipients already stored rejects
                // the new one.
                if (plan.maxEmails != Int.MAX_VALUE && recipients.size >= plan.maxEmails) {
                    recFormError.value = "Limite de e-mails (${plan.maxEmails}) excedido para o plano ${plan.displayName}."
                    return@launch
                }
            }
            // Empresa: também sincroniza com a nuvem.
            remoteCompanyId?.let { rid ->
                runCatching { cloudRepository.upsertRecipient(rid, rawEmail) }
            }
            // The local insert happens whether or not the cloud upsert succeeded.
            repository.insertRecipient(RecipientEmail(rawEmail, targetCompId))
            newRecipientEmail.value = ""
            recFormError.value = null
            reloadData()
        }
    }

    fun deleteRecipient(recipient: RecipientEmail) {
        viewModelScope.launch {
            val companyId = remoteCompanyId
            if (companyId != null) {
                // Removing the recipient from the cloud is best-effort; the local copy is deleted regardless
                runCatching { cloudRepository.deleteRecipient(companyId, recipient.email) }
            }
            repository.deleteRecipient(recipient)
            reloadData()
        }
    }

    // Action: Editor Actions
    fun startCheckIn(photoPath: String, time: Long, latLon: String) {
        _checkInPhotoPath.value = photoPath
        _checkInTime.value = time
        _checkInLatLon.value = latLon

        // The capture is kept in the flows even without a draft; saveDraftRecord later reads
        // _checkInPhotoPath for a draft not tied to a demand.
        val draft = _editingDraftRecord.value?: return
        val updated = draft.copy(
            checkInPhotoPath = photoPath,
            checkInTime = time,
            checkInLatLon = latLon,
            isSynced = false
        )

        _editingDraftRecord.value = updated

        // Local write first, then the upload attempt; the record stays unsynced locally if the
        // upload fails.
        viewModelScope.launch {
            repository.updateRecord(updated)
            sendRecordToCloudIfPossible(updated)
            reloadData()
        }
    }

    /**
     * Reopens the newest matching draft of the current technician, or creates and uploads a new
     * draft record for the equipment (or technical demand).
     */
    fun saveDraftRecord(
        equipmentName: String,
        latLon: String,
        checklist: RemoteChecklistModel?,
        equipmentContractId: String? = null,
        equipmentContractName: String? = null,
        technicalDemand: RemoteTechnicalDemand? = null
    ) {
        // Set before the coroutine so the checklist screen sees the demand at once; the focused id
        // is only changed when a demand is given.
        _activeTechnicalDemandForChecklist.value = technicalDemand
        if (technicalDemand != null) {
            _focusedTechnicalDemandId.value = technicalDemand.id
        }
        val compId = _selectedCompany.value?.id ?: activeCompanyId.value

        viewModelScope.launch {
            // A draft is reused when it is a DRAFT of the same company and technician, for the
            // same demand or, without a demand, for the same equipment with no demand, and for the
            // same checklist when one is given. The newest check-in time wins, with the row id
            // standing in when no time is set.
            val existingDraft = repository
                .getAllRecords()
                .filter { record ->
                    record.status == RecordStatus.DRAFT &&
                    record.companyId == compId &&
                        (technicalDemand?.let {
                            record.technicalDemandId == it.id
                        } ?: (
                        record.equipmentName == equipmentName &&
                            record.technicalDemandId.isNullOrBlank()
                    )) &&
                        (checklist?.id.isNullOrBlank() || record.checklistModeloId == checklist?.id) &&
                    record.technicianUid == remoteUserUid
                }
                .maxByOrNull { it.checkInTime ?: it.id }

            // Reopening restores all six capture flows from the draft and creates nothing new.
            if (existingDraft != null) {
                _editingDraftRecord.value = existingDraft
                _checkInPhotoPath.value = existingDraft.checkInPhotoPath
                _checkInTime.value = existingDraft.checkInTime
                _checkInLatLon.value = existingDraft.checkInLatLon
                _checkOutPhotoPath.value = existingDraft.checkOutPhotoPath
                _checkOutTime.value = existingDraft.checkOutTime
                _checkOutLatLon.value = existingDraft.checkOutLatLon
                loadAllData()
                return@launch
            }

            // A check-in captured before the draft is reused only for drafts without a demand;
            // demand drafts start with no photo.
            val snapPhoto = if (technicalDemand == null) _checkInPhotoPath.value else null
            // Example: a captured photo with time 1000 keeps 1000; a captured photo without a
            // time, or no photo at all, uses the current time.
            val snapTime = if (snapPhoto != null) _checkInTime.value ?: System.currentTimeMillis() else System.currentTimeMillis()
            // Example: latLon "1.5,2.5" is used as given; "0,0" with a captured photo falls back
            // to the captured check-in location, and "0,0" otherwise stays "0,0".
            val snapLatLon = if (latLon != "0,0") latLon else if (snapPhoto != null) _checkInLatLon.value ?: "0,0" else "0,0"

            _checkInPhotoPath.value = snapPhoto
            _checkInTime.value = snapTime
            _checkInLatLon.value = snapLatLon
            _checkOutPhotoPath.value = null
            _checkOutTime.value = null
            _checkOutLatLon.value = null

            val compEntity = repository.getCompanyById(compId)
            // Prefix sources in order: the selected contract name, then the contract of the
            // equipment found by name, then the company.
            val rawPrefix = recordPrefixForEquipment(
                equipmentName = equipmentName,
                companyId = compId,
                fallbackCompany = compEntity,
                selectedContractId = equipmentContractId,
                selectedContractName = equipmentContractName
            )
            // The suffix is the current time in ms modulo 100000, so it lies in 0..99999; a time
            // ending in 12345 with prefix CONT gives "CONT-12345".
            val sequence = System.currentTimeMillis() % 100000
            val recordId = "$rawPrefix-$sequence"

            val rec = FieldCheckRecord(
                sequenceNumber = recordId,
                equipmentName = equipmentName,
                companyId = compId,
                technicianUid = remoteUserUid,
                status = RecordStatus.DRAFT,
                checkInPhotoPath = snapPhoto,
                checkInTime = snapTime,
                checkInLatLon = snapLatLon,
                checklistModeloId = checklist?.id,
                checklistNome = checklist?.nome,
                technicalDemandId = technicalDemand?.id
            )
            // The inserted row id is copied onto the draft so later updates and the editing-draft
            // check in sendRecordToCloudIfPossible match it.
            val insertedId = repository.insertRecord(rec)
            val savedRecord = rec.copy(id = insertedId)
            _editingDraftRecord.value = savedRecord
            reloadData()
            // _isSyncing is reset in finally, so an exception during the upload or load does not
            // leave it set.
            _isSyncing.value = true
            try {
                sendRecordToCloudIfPossible(savedRecord)
                loadAllData()
            } finally {
                _isSyncing.value = false
            }
        }
    }

    private suspend fun recordPrefixForEquipment(
        equipmentName: String,
        companyId: Long,
        fallbackCompany: Company?,
        selectedContractId: String? = null,
        selectedContractName: String? = null
    ): String? {
        // A usable selected contract name returns at once.
        recordPrefix(selectedContractName)?.let { return it }

        val allEqs = repository.getAllEquipments()
        val equipment = allEqs.firstOrNull { it.name == equipmentName && it.companyId == companyId }
        // An explicit contract id wins over the equipment's own.
        val contractId = selectedContractId?.takeIf { it.isNotBlank() } ?: equipment?.contractId
        if (contractId == null) {
            return recordPrefix(null) ?: companyRecordPrefix(fallbackCompany)
        }
        // Equipment contract ids are remote ids, so the contract is looked up by remoteId within
        // the same company; no match falls back to the company prefix.
        val contract = repository.getAllContracts().firstOrNull { it.remoteId == contractId && it.companyId == companyId }
        return recordPrefix(contract?.name) ?: companyRecordPrefix(fallbackCompany)
    }

    /**
     * Example: "Contrato Norte" becomes "CONTRATONORTE" and then "CONT"; "A-1" becomes "A1" and
     * then "A1XX"; "--" keeps no characters and pads to "XXXX". Null or blank input gives null,
     * any other input a four-character prefix.
     */
    private fun recordPrefix(source: String?): String? {
        return source
            ?.takeIf { it.isNotBlank() }
            ?.uppercase(Locale.ROOT)
            ?.filter { it.isLetterOrDigit() }
            ?.take(4)
            ?.padEnd(4, 'X')
            ?.takeIf { it.isNotBlank() }
    }

    private fun companyRecordPrefix(company: Company?): String {
        // Tries the company name, then its code, then "FCHK"; a company with no name and no code
        // gives "FCHK".
        return recordPrefix(company?.name)
            ?: recordPrefix(company?.code?.takeIf { it.isNotBlank() } ?: "FCHK")
            ?: "FCHK"
    }

    // Update the JSON checklist responses of the draft record
    fun updateActiveChecklistResponses(responsesJson: String) {
        // Without a draft nothing happens, not even in memory.
        val draft = _editingDraftRecord.value ?: return
        val updated = draft.copy(isSynced = false, checklistRespostasJson = responsesJson)
        _editingDraftRecord.value = updated

        viewModelScope.launch {
            repository.updateRecord(updated)
            sendRecordToCloudIfPossible(updated)
            reloadData()
        }
    }

    // Store the check-out photo, time and location on the draft record
    fun startCheckOut(photoPath: String, time: Long, latLon: String) {
        _checkOutPhotoPath.value = photoPath
        _checkOutTime.value = time
        _checkOutLatLon.value = latLon

        val draft = _editingDraftRecord.value ?: return
        val updated = draft.copy(
            checkOutPhotoPath = photoPath,
            checkOutTime = time,
            checkOutLatLon = latLon,
            isSynced = false
        )
        _editingDraftRecord.value = updated

        viewModelScope.launch {
            repository.updateRecord(updated)
            // Post the record to the cloud
            sendRecordToCloudIfPossible(updated)
            reloadData()
        }
    }

    public fun finalizeAndSyncRecord(onResult: (Boolean) -> Unit) {
        // Does nothing and never calls onResult when no draft is being edited.
        val draft = _editingDraftRecord.value ?: return

        val activeDemand = _activeTechnicalDemandForChecklist.value
        // The record returns to a demand when the active demand or the draft itself names one.
        val demandIdToReturn = activeDemand?.id ?: draft.technicalDemandId
        val returnToDemand = !demandIdToReturn.isNullOrBlank()

        val inPath = _checkInPhotoPath.value
        val inTime = _checkInTime.value
        val inLoc = _checkInLatLon.value
        val outPath = _checkOutPhotoPath.value
        // Missing check-out values default to now and "0,0"; check-in values are taken as they
        // are, including null.
        val outTime = _checkOutTime.value ?: System.currentTimeMillis()
        val outLoc = _checkOutLatLon.value ?: "0,0"

        viewModelScope.launch {
            // Fetch the latest state of this record from the database, falling back to the draft
            val freshRecord = repository.getRecordById(draft.id) ?: draft

            // Local database completion comes first so the data is persisted before any cloud sync
            val completedRecord = freshRecord.copy(
                checkOutTime = outTime,
                checkOutLatLon = outLoc,
                status = RecordStatus.COMPLETED,
                checkInTime = inTime,
                checkInPhotoPath = inPath,
                checkInLatLon = inLoc,
                checkOutPhotoPath = outPath,
                isSynced = false
            )

            repository.updateRecord(completedRecord.copy(isSynced = false))

            // resetWorkflow clears the capture flows and the active demand, which is why all
            // values were read into locals before the launch.
            resetWorkflow()

            if (returnToDemand) {
                _focusedTechnicalDemandId.value = demandIdToReturn
            }
            // The focused demand id survives resetWorkflow, so the demands tab opens on the demand
            // just finished.
            _currentTab.value = if (returnToDemand) DashboardTab.DEMANDAS else DashboardTab.REGISTROS
            reloadData()
            
            // Success is reported once the local write is done; the upload result only shows
            // through _lastSyncError and the queued background sync.
            onResult(true)
            _isSyncing.value = true

            try {
                sendRecordToCloudIfPossible(completedRecord)
                loadAllData()
            } finally {
                _isSyncing.value = false
            }
        }
    }

    public fun syncUnsyncedRecords(onComplete: (Int, Int) -> Unit) {
        viewModelScope.launch {
            _isSyncing.value = true
            var successCount = 0
            var failureCount = 0
            try {
                val allRecords = repository.getAllRecords()
                // Drafts are uploaded too, not only completed records.
                val unsynced =
                    allRecords.filter { (it.status == RecordStatus.COMPLETED || it.status == RecordStatus.DRAFT) && !it.isSynced }

                for (rec in unsynced) {
                    val syncedOk = sendRecordToCloudIfPossible(rec)
                    if (syncedOk) {
                        successCount++
                    } else {
                        failureCount++
                    }
                }

                // Pending component uploads count one success or failure per demand, added to the
                // record counts.
                val componentRetryResult = retryPendingTechnicalDemandComponentUploads()
                successCount += componentRetryResult.first
                failureCount += componentRetryResult.second

                val companyIdValue = remoteCompanyId
                val userIdValue = remoteUserUid
                if (!companyIdValue.isNullOrBlank() && !userIdValue.isNullOrBlank()) {
                    runCatching {
                        syncRemoteReminders(companyIdValue, userIdValue)
                    }
                }

                // reload all lists
                reloadData()
            } finally {
                _isSyncing.value = false
                // Runs in finally so the caller always gets counts, including partial ones when an
                // exception stops the loop.
                onComplete(successCount, failureCount)
            }
        }
    }

    // Retries the component photo uploads of pending technical demands and records the outcome.
    // Returns the number of demands that succeeded and failed.
    private suspend fun retryPendingTechnicalDemandComponentUploads(): Pair<Int, Int> {
        var success = 0
        var failed = 0
        // Only demands held in memory are checked; a demand counts when it is flagged pending, has
        // local photos and has an exchange marked true.
        val pending = (_technicalDemandHistory.value + _technicalDemands.value)
            .distinctBy { it.id }
            .filter { demand ->
                demand.componentesUploadPendente &&
                    demand.componentesFotosLocaisPorItem.isNotEmpty() &&
                    demand.houveTrocaComponentes == true
            }
        for (demand in pending) {
            val components = demand.componentesTrocados
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            // Paths are trimmed and files missing on this device are dropped, so only photos that
            // still exist are uploaded.
            val localPhotos = demand.componentesFotosLocaisPorItem
                .mapValues { (_, paths) -> paths.map { it.trim() }.filter { path -> path.isNotBlank() && File(path).exists() }.distinct() }
                .filterValues { it.isNotEmpty() }
            // With no component name or no surviving file, the demand is flagged with a message
            // and counted as failed without any upload.
            if (components.isEmpty() || localPhotos.isEmpty()) {
                val message = "Fotos locais dos componentes não encontradas no aparelho."
                cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, mapOf(
                    "componentesUploadPendente" to true,
                    "componentesFotosErroUpload" to message,
                    "atualizadoEm" to System.currentTimeMillis()
                ))
                _lastSyncError.value = message
                failed += 1
                continue
            }
            val uploadErrors = mutableListOf<String>()
            val uploadedByComponent = linkedMapOf<String, List<String>>()
            localPhotos.forEach { (component, paths) ->
                runCatching {
                    cloudRepository.uploadTechnicalDemandComponentPhotos(
                        demand.companyId,
                        demand.id,
                        paths,
                        component
                    )
                }
                    .onFailure { uploadErrors += "$component: ${it.message ?: it.javaClass.simpleName}" }
                    .getOrDefault(emptyList())
                    .let { urls -> uploadedByComponent[component] = urls }
            }
            // Stored refs and new URLs are looked up by exact name first and then ignoring case.
            // Example: stored {bomba: [u1]} and a new upload for Bomba [u2], both remote refs,
            // give Bomba: [u1, u2].
            val finalUrlsByComponent = components.associateWith { component ->
                val oldUrls = demand.componentesFotosPorItem[component]
                    ?: demand.componentesFotosPorItem.entries.firstOrNull { it.key.equals(component, true) }?.value
                    ?: emptyList()
                val newUrls = uploadedByComponent[component]
                    ?: uploadedByComponent.entries.firstOrNull { it.key.equals(component, true) }?.value
                    ?: emptyList()
                (oldUrls.filter(::isRemoteComponentPhotoRef) + newUrls.filter(::isRemoteComponentPhotoRef))
                    .distinct()
            }.filterValues { it.isNotEmpty() }
            val finalUrls = finalUrlsByComponent.values.flatten().distinct()
            // Every component needs at least one ref for the demand to be marked done.
            val missingComponent = components.firstOrNull { finalUrlsByComponent[it].isNullOrEmpty() }
            if (uploadErrors.isEmpty() && missingComponent == null) {
                cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, mapOf(
                    "componentesFotos" to finalUrls,
                    "componentesFotosPorItem" to finalUrlsByComponent,
                    "componentesFotosUrlsPorItem" to finalUrlsByComponent,
                    "componentesFotosStoragePaths" to finalUrls,
                    "componentesFotosStoragePathsPorItem" to finalUrlsByComponent,
                    "componentesFotosErroUpload" to "",
                    "componentesUploadPendente" to false,
                    "atualizadoEm" to System.currentTimeMillis()
                ))
                // The local copy mirrors the remote fields just written.
                val updatedDemand = demand.copy(
                    componentesFotos = finalUrls,
                    componentesFotosPorItem = finalUrlsByComponent,
                    componentesUploadPendente = false,
                    componentesFotosErroUpload = ""
                )
                _technicalDemandHistory.value = sortTechnicalDemandHistory(
                    _technicalDemandHistory.value.filterNot { it.id == demand.id } + updatedDemand
                )
                _lastSyncError.value = null
                success += 1
            } else {
                // Same message format as the finish path: joined upload errors, or the name of the
                // component left without a ref.
                val message = uploadErrors.joinToString(" | ").ifBlank { "Sem URL enviada para $missingComponent" }
                cloudRepository.updateTechnicalDemand(demand.companyId, demand.id, mapOf(
                    "componentesUploadPendente" to true,
                    "componentesFotosErroUpload" to message,
                    "atualizadoEm" to System.currentTimeMillis()
                ))
                _lastSyncError.value = message
                failed += 1
            }
        }
        return success to failed
    }

    /**
     * Envia um checklist para o Firebase quando possível e o marca localmente como sincronizado.
     */
    private suspend fun sendRecordToCloudIfPossible(record: FieldCheckRecord): Boolean {
        // Each missing piece of session state sets its own message and returns false without
        // touching the record.
        val companyId = remoteCompanyId ?: run {
            _lastSyncError.value = "Empresa remota não encontrada. Faça logout e login novamente."
            return false
        }
        val firebaseUid = remoteUserUid ?: run {
            _lastSyncError.value = "UID remoto do usuário não encontrado. Faça logout e login novamente."
            return false
        }
        val user = _currentUser.value ?: run {
            _lastSyncError.value = "Usuário atual não encontrado no app."
            return false
        }
        return try {
            val equipment = repository.getAllEquipments().firstOrNull {
                it.name == record.equipmentName && it.companyId == record.companyId
            }
            // Contract order: the equipment's contract, then remoteContractId, then the only entry
            // of remoteContractIds. Example: no equipment contract, no single id and ids [c1, c2]
            // give null, as singleOrNull returns null for two entries.
            val contractId = equipment?.contractId?.takeIf { it.isNotBlank() }
                ?: remoteContractId
                ?: remoteContractIds.singleOrNull()
            val remoteRecordId = cloudRepository.uploadRecord(
                record = record,
                remoteCompanyId = companyId,
                remoteContractId = contractId,
                userUid = firebaseUid,
                userName = user.name,
                userEmail = user.email
            )
            // Também atualiza o "preview" da demanda.
            try {
                // The active demand wins over the record's own demand id.
                val demandId = _activeTechnicalDemandForChecklist.value?.id ?: record.technicalDemandId
                if (!demandId.isNullOrBlank()) {
                    cloudRepository.updateTechnicalDemandPreview(
                        companyId = companyId,
                        demandId = demandId,
                        record = record,
                        remoteRecordId = remoteRecordId
                    )
                }
            } catch (_: Throwable) {
                // Uma falha no preview não impede marcar o registro como sincronizado.
            }
            // The local row is marked synced only after uploadRecord returns; an exception before
            // this leaves it unsynced.
            repository.updateRecord(
                record.copy(
                    isSynced = true,
                    remoteId = remoteRecordId
                )
            )
            // The editing draft is refreshed only when it is this record, so a later edit keeps
            // the remote id.
            if (_editingDraftRecord.value?.id == record.id) {
                _editingDraftRecord.value = record.copy(isSynced = true, remoteId = remoteRecordId)
            }
            _lastSyncError.value = null
            true
        } catch (t: Throwable) {
            // Any failure records the message and queues the background sync; the caller sees
            // false.
            _lastSyncError.value = t.message ?: t.javaClass.simpleName
            // The background worker retries the upload once a network is available.
            enqueueCloudSync()
            false
        }
    }

    fun markRecordAsSynced(recordId: Long) {
        viewModelScope.launch {
            // Nothing happens when no record has this id.
            val record = repository.getAllRecords().find { it.id == recordId }
            if (record != null) {
                repository.updateRecord(record.copy(isSynced = true))
                reloadData()
            }
        }
    }

    // Guarda el estado activo del checklist como borrador (Draft)
    fun saveActiveAsDraft(responsesJson: String? = null) {
        // Without an editing draft nothing is saved.
        val draftRecord = _editingDraftRecord.value ?: return
        val technicalDemandIdToReturn = _activeTechnicalDemandForChecklist.value?.id ?: draftRecord.technicalDemandId
        val shouldReturnToDemand = !technicalDemandIdToReturn.isNullOrBlank()
        // Capture current photo/time meta values synchronously so the update
        // can run in a coroutine but still use the values present at call time
        val capturedCheckInPath = _checkInPhotoPath.value
        val capturedCheckInTime = _checkInTime.value
        val capturedCheckInLatLon = _checkInLatLon.value
        val capturedCheckOutPath = _checkOutPhotoPath.value
        val capturedCheckOutTime = _checkOutTime.value
        val capturedCheckOutLatLon = _checkOutLatLon.value

        viewModelScope.launch {
            saveActiveAsDraftBody(
                responsesJson = responsesJson,
                draftRecord = draftRecord,
                capturedCheckInPath = capturedCheckInPath,
                capturedCheckInTime = capturedCheckInTime,
                capturedCheckInLatLon = capturedCheckInLatLon,
                capturedCheckOutPath = capturedCheckOutPath,
                capturedCheckOutTime = capturedCheckOutTime,
                capturedCheckOutLatLon = capturedCheckOutLatLon,
                shouldReturnToDemand = shouldReturnToDemand,
                technicalDemandIdToReturn = technicalDemandIdToReturn
            )
        }
    }

    /**
     * Upload and reload run without waiting; the outcome only shows through _lastSyncError.
     */
    internal fun launchBackgroundRecordSync(record: FieldCheckRecord) {
        viewModelScope.launch(coroutineExceptionHandler) {
            sendRecordToCloudIfPossible(record)
            loadAllData()
        }
    }

    /**
     * Cancels the active registration, returning to the linked technical demand when there is one
     */
    fun cancelActiveRegistration() {
        val draft = _editingDraftRecord.value
        val activeTd = _activeTechnicalDemandForChecklist.value
        // The active demand wins over the draft's own demand id; with neither, the registration is
        // not tied to a demand.
        val tdId = activeTd?.id ?: draft?.technicalDemandId
        val isCloudLinked = !tdId.isNullOrBlank()

        viewModelScope.launch {
            cancelActiveRegistration(draft, isCloudLinked, tdId)
        }
    }

    /**
     * Opens a draft record for the given technical demand on the demands tab
     */
    fun openTechnicalDemandDraft(record: FieldCheckRecord, demand: RemoteTechnicalDemand) {
        // Sets the demand, focus, draft and all six capture flows, then switches to the demands
        // tab.
        _activeTechnicalDemandForChecklist.value = demand
        _focusedTechnicalDemandId.value = demand.id
        _editingDraftRecord.value = record

        _checkInPhotoPath.value = record.checkInPhotoPath
        _checkInTime.value = record.checkInTime
        _checkInLatLon.value = record.checkInLatLon

        _checkOutPhotoPath.value = record.checkOutPhotoPath
        _checkOutTime.value = record.checkOutTime
        _checkOutLatLon.value = record.checkOutLatLon

        _currentTab.value = DashboardTab.DEMANDAS
    }

    /**
     * Select an existing draft for check-out registration
     */
    fun selectDraftForCheckOut(record: FieldCheckRecord) {
        // Unlike openTechnicalDemandDraft, the active demand and the focused id are left
        // untouched.
        _editingDraftRecord.value = record

        // Load check-in components into the form state
        _checkInPhotoPath.value = record.checkInPhotoPath
        _checkInTime.value = record.checkInTime
        _checkInLatLon.value = record.checkInLatLon

        // Load check-out components into the form state
        _checkOutPhotoPath.value = record.checkOutPhotoPath
        _checkOutTime.value = record.checkOutTime
        _checkOutLatLon.value = record.checkOutLatLon

        _currentTab.value = DashboardTab.DEMANDAS
    }

    /**
     * Deletes a registration
     */
    fun deleteRecord(record: FieldCheckRecord) {
        viewModelScope.launch {
            deleteRecordAndRefresh(record)
        }
    }

    fun simulateSincronizacao() {
        viewModelScope.launch(SyncExceptionHandler(this@FieldCheckViewModel)) {
            _isSyncing.value = true
            delay(2000)
            val pendingRecords = repository.getAllRecords()
            pendingRecords.forEach { rec ->
                if (!rec.isSynced) {
                    val synced = rec.copy(isSynced = true)
                    repository.updateRecord(synced)
                }
            }
            _isSyncing.value = false
            reloadData()
        }
    }

    /**
     * Clears the check-in / check-out state, the editing draft and the active demand
     */
    internal fun resetWorkflow() {
        // The focused demand id and the current tab are left as they are.
        _checkInPhotoPath.value = null
        _checkInTime.value = null
        _checkInLatLon.value = null

        _checkOutPhotoPath.value = null
        _checkOutTime.value = null
        _checkOutLatLon.value = null

        _editingDraftRecord.value = null
        _activeTechnicalDemandForChecklist.value = null
    }

    /**
     * Sets or clears zoomed image
     */
    fun selectZoomImage(path: String?) {
        _zoomedImagePath.value = path
    }

    /**
     * Generate full backup JSON string from database
     */
    suspend fun generateBackupJson(): String {
        return BackupManager.generateBackupJson(repository)
    }

    /**
     * Restore From backup JSON string
     */
    suspend fun restoreBackupFromJson(backupJson: String): Boolean {
        // Lists are reloaded only after a successful restore.
        val success = BackupManager.restoreBackupFromJson(repository, backupJson)
        if (success) {
            reloadData()
        }
        return success
    }

    /**
     * Cleaned form of a component exchange: trimmed distinct names and, per name, its non-empty
     * list of local photo paths.
     */
    data class ComponentExchangeDraft(
        val components: List<String>,
        val photoPathsByComponent: Map<String, List<String>>
    )
}
