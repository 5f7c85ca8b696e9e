package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteTechnicalDemand
import com.example.notifications.ReminderScheduler
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val _selectedCompany = MutableStateFlow<Company?>(null)
    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    private val _currentTab = MutableStateFlow(DashboardTab.REGISTROS)
    private val _isSyncing = MutableStateFlow(false)
    private val cloudRepository = FirebaseCloudRepository()
    /**
     * Component exchange drafts are kept in memory, keyed by demand id.
     */
    private val componentExchangeDrafts = mutableMapOf<String, ComponentExchangeDraft>()
    /**
     * Every uncaught exception from coroutines launched with this handler is dropped without any
     * report.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }

    private var remoteCompanyId: String? = null
    private var remoteUserUid: String? = null
    private var reminderListener: ListenerRegistration? = null
    private var technicalDemandListener: ListenerRegistration? = null
    private var deviceBindingListener: ListenerRegistration? = null

    private fun startReminderListener() {
        val companyId = remoteCompanyId
        val technicianUid = remoteUserUid
        val currentUser = _currentUser.value
        // The old listener is removed before the checks, so a user who fails them is left with no
        // reminder listener at all.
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
                app = getApplication(),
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
        // The reminder call is wrapped so that a failure there never stops the listener removal
        // and session reset below.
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
        // After logout the dashboard starts again on REGISTROS.
        _currentTab.value = DashboardTab.REGISTROS
    }

    fun selectTab(tab: DashboardTab) {
        _currentTab.value = tab
    }

    fun refreshDemandsFromCloud() {
        viewModelScope.launch(coroutineExceptionHandler) {
            _isSyncing.value = true
            refreshRemoteJustifications()
            refreshRemoteComponents()
            refreshTechnicalDemands()
            _isSyncing.value = false
        }
    }

    fun startDemandRoute(demand: RemoteTechnicalDemand, gps: String) {
        // A route can start only before service has begun and while the demand is not "concluida".
        // Starting it again before arrival overwrites trajetoInicioEm.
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
        // Arrival needs a started route and is refused once service has begun or the demand is
        // concluded.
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
        // Service starts only after both route timestamps exist. It runs once, because a set
        // atendimentoInicioEm blocks this call and the two route steps.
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
        // When no components changed, the stored draft for this demand is discarded and an empty
        // exchange is saved with changedComponents false.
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
            // Demands are reloaded only after the exchange is saved, so the list shows the new
            // state.
            refreshTechnicalDemands()
        }
    }

    fun saveDemandComponentExchangeDraft(
        demand: RemoteTechnicalDemand,
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>> = emptyMap()
    ) {
        val draft = rememberComponentExchangeDraft(demand.id, components, photoPathsByComponent)
        // A draft with no components is never sent to the cloud.
        if (draft.components.isEmpty()) return
        viewModelScope.launch(coroutineExceptionHandler) {
            persistDemandComponentExchange(demand, true, draft.components, draft.photoPathsByComponent)
        }
    }
}
