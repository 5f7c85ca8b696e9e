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

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    internal var remoteCompanyId: String? = null

    private val repository = FieldCheckRepository(application)
    private val cloudRepository = FirebaseCloudRepository()

    internal val _currentUser = MutableStateFlow<FieldCheckUser?>(null)
    val currentUser: StateFlow<FieldCheckUser?> = _currentUser.asStateFlow()

    // Company Level
    private val activeCompanyId = MutableStateFlow(1L)
    internal val _selectedCompany = MutableStateFlow<Company?>(null)

    val newEquipmentName = MutableStateFlow("")
    val newEquipmentCity = MutableStateFlow("")
    val newEquipmentState = MutableStateFlow("")
    val newEquipmentDescription = MutableStateFlow("")

    val newRecipientEmail = MutableStateFlow("")

    val recFormError = MutableStateFlow<String?>(null)

    fun updateRecipient(oldRecipient: RecipientEmail, newEmailStr: String) {
        val trimmedEmail = newEmailStr.trim()
        // Blank or malformed input returns without setting recFormError, so nothing changes and no
        // message appears.
        if (trimmedEmail.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) return
        viewModelScope.launch {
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
        // Without a selected company, the equipment goes to activeCompanyId, which starts at 1.
        val targetCompId = _selectedCompany.value?.id ?: activeCompanyId.value

        if (name.isNotEmpty() && city.isNotEmpty() && stateVal.isNotEmpty()) {
            viewModelScope.launch {
                val currentUser = _currentUser.value
                // Null when there is no remote company or the cloud call fails. The equipment is
                // then stored locally with no firestoreSiteId.
                val firestoreSiteId: String? = remoteCompanyId?.let { rid ->
                    runCatching {
                        cloudRepository.upsertSite(
                            id = null,
                            companyId = rid,
                            name = name,
                            city = city,
                            state = stateVal,
                            description = desc,
                            responsibleName = currentUser?.name ?: "",
                            responsibleEmail = currentUser?.email ?: ""
                        )
                    }.getOrNull()
                }
                val eq = Equipment(name = name, city = city, state = stateVal, description = desc, companyId = targetCompId, contractId = _currentUser.value?.contractId, firestoreSiteId = firestoreSiteId)
                repository.insertEquipment(eq)
                // Form fields are cleared only after a successful local insert. Failed validation
                // keeps the user's input.
                newEquipmentName.value = ""
                newEquipmentCity.value = ""
                newEquipmentState.value = ""
                newEquipmentDescription.value = ""
                reloadData()
            }
        }
    }

    fun deleteEquipment(equipment: Equipment) {
        viewModelScope.launch { deleteEquipmentJob(equipment) }
    }

    private suspend fun deleteEquipmentJob(equipment: Equipment) {
        // The remote site is deleted only when both ids are known, and any failure there is
        // ignored. The local row is always deleted.
        if (equipment.firestoreSiteId != null && remoteCompanyId != null) {
            runCatching { cloudRepository.deleteSite(remoteCompanyId!!, equipment.firestoreSiteId) }
        }
        repository.deleteEquipment(equipment)
        reloadData()
    }

    fun createRecipient() {
        val rawEmail = newRecipientEmail.value.trim()
        val targetCompId = _selectedCompany.value?.id ?: activeCompanyId.value
        // Empty input is ignored silently, while a malformed address sets an error.
        if (rawEmail.isEmpty()) return
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(rawEmail).matches()) {
            recFormError.value = "E-mail inválido."
            return
        }
        viewModelScope.launch {
            // With no company or no plan, no limit applies.
            val plan = repository.getCompanyById(targetCompId)?.plan
            if (plan != null) {
                val recipients = repository.getAllRecipients().filter { it.companyId == targetCompId }
                // The recipient count is capped by plan.maxEquipments, and Int.MAX_VALUE means
                // unlimited. For example, a maximum of 3 with 3 recipients already stored rejects
                // the new one.
                if (plan.maxEquipments != Int.MAX_VALUE && recipients.size >= plan.maxEquipments) {
                    recFormError.value = "Limite de equipamentos (${plan.maxEquipments}) excedido para o plano ${plan.displayName}."
                    return@launch
                }
            }
            // Empresa: também sincroniza com a nuvem.
            remoteCompanyId?.let { rid ->
                runCatching { cloudRepository.upsertRecipient(rid, rawEmail) }
            }
            repository.insertRecipient(RecipientEmail(rawEmail, targetCompId))
            newRecipientEmail.value = ""
            // The error is cleared only on success, so a previous message stays until a valid
            // insert.
            recFormError.value = null
            reloadData()
        }
    }

}
