package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteComponent
import com.example.firebase.RemoteTechnicalDemand
import com.example.utils.PhotoProcessingUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = FieldCheckRepository(application.applicationContext)
    private val cloudRepository = FirebaseCloudRepository(application.applicationContext)

    // Component exchanges recorded per demand id that are not yet persisted
    private val componentExchangeDrafts = mutableMapOf<String, ComponentExchangeDraft>()
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("FieldCheckViewModel", "Erro não capturado em operação em segundo plano", throwable)
    }

    // The currently active/selected company context.
    private val activeCompanyId = MutableStateFlow<Long?>(null)

    // Admin SubTab state
    private val _adminSubTab = MutableStateFlow(AdminSubTab.OVERVIEW)

    // Selected Company for Super Admins
    private val _selectedCompany = MutableStateFlow<Company?>(null)

    private val components: StateFlow<List<RemoteComponent>> = MutableStateFlow(emptyList())

    fun saveDemandConclusionJustification(
        demand: RemoteTechnicalDemand,
        justification: String,
        justificationId: String,
        fixedJustificationObservation: String? = null,
        conclusionObservation: String? = null
    ) {
        val cleanJustification = justification.trim()
        if (cleanJustification.isBlank()) return

        val updates = mutableMapOf<String, Any>(
            "conclusaoJustificativa" to cleanJustification,
            "conclusaoMotivo" to cleanJustification,
            "conclusaoJustificativaId" to justificationId.trim(),
            "atualizadoEm" to System.currentTimeMillis()
        )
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
        val exchange = draftExchange?.let { draft ->
            cleanComponentExchange(
                draft.components + demandExchange.components,
                mergeComponentPhotoMaps(
                    demandExchange.photoPathsByComponent,
                    draft.photoPathsByComponent
                )
            )
        } ?: demandExchange

        finishDemandServiceWithComponentExchange(
            demand = demand,
            components = exchange.components,
            photoPathsByComponent = exchange.photoPathsByComponent
        )
    }

    fun finishDemandServiceWithComponentExchange(
        demand: RemoteTechnicalDemand,
        components: List<String>,
        photoPathsByComponent: Map<String, List<String>>,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        val pendingExchange = componentExchangeDrafts[demand.id]
        val requestedExchange = cleanComponentExchange(components, photoPathsByComponent)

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

        viewModelScope.launch {
            try {
                persistDemandComponentExchange(
                    demand,
                    exchange.components.isNotEmpty(),
                    exchange.components,
                    exchange.photoPathsByComponent
                )
                onResult?.invoke(true, null)
            } catch (error: Exception) {
                onResult?.invoke(false, error.localizedMessage)
            }
        }
    }

    fun saveDemandObservation(demand: RemoteTechnicalDemand, observation: String) {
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
                val displayName = if (adminName.trim().isNotBlank() && adminName.trim() != adminEmail.trim()) adminName.trim() else PhotoProcessingUtils.formatNameFromEmail(adminEmail.trim())
                val finalPassword = if (adminPasswordStr.trim().isNotBlank()) adminPasswordStr.trim() else "123456"
                val user = FieldCheckUser(
                    email = adminEmail.trim(),
                    name = displayName,
                    password = finalPassword,
                    role = UserRole.ADMIN,
                    companyId = id,
                    userLogin = adminEmail.trim(),
                    userPassword = finalPassword
                )
                repository.insertUser(user)
            }
            reloadData()
            onResult(id)
        }
    }

}
