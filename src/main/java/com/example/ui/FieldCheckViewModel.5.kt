package com.example.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteTechnicalDemand
import com.google.firebase.firestore.ListenerRegistration
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var cloudRepository: FirebaseCloudRepository
    private lateinit var prefs: SharedPreferences
    private lateinit var coroutineExceptionHandler: CoroutineExceptionHandler
    private var deviceBindingListener: ListenerRegistration? = null
    var remoteCompanyId: String? = null
    var remoteUserUid: String? = null
    internal lateinit var _currentUser: MutableStateFlow<FieldCheckUser?>

    internal val _technicalDemands = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())

    private var technicalDemandListener: ListenerRegistration? = null
    internal val _technicalDemandHistory = MutableStateFlow<List<RemoteTechnicalDemand>>(emptyList())

    internal suspend fun refreshTechnicalDemands() {
        val companyId = remoteCompanyId
        val userUid = remoteUserUid
        val currentUserData = _currentUser.value
        
        if (companyId.isNullOrBlank() || userUid.isNullOrBlank() || currentUserData?.role != UserRole.TECNICO) {
            _technicalDemands.value = emptyList()
            _technicalDemandHistory.value = emptyList()
            return
        }

        // A failed load becomes an empty list, which clears both lists instead of throwing.
        val allDemands = runCatching { cloudRepository.loadTechnicalDemands(companyId, userUid) }.getOrElse { emptyList() }
        
        _technicalDemands.value = allDemands.filter { it.isActiveForTechnician() }
        _technicalDemandHistory.value = sortTechnicalDemandHistory(allDemands.filterNot { it.isActiveForTechnician() })
    }

    private fun RemoteTechnicalDemand.isActiveForTechnician(): Boolean {
        // Lowercasing with Locale.ROOT and folding í and ú lets "Concluída", "concluida" and
        // "COMPLETED" all count as done; any other status, blank included, stays active.
        val normalizedStatus = status.lowercase(Locale.ROOT).replace("í", "i").replace("ú", "u")
        return normalizedStatus != "concluida" && normalizedStatus != "completed"
    }

    /**
     * Newest completedAt first. Ties fall to completedByTechnicianAt, then startedAt, then
     * publicProtocol ascending. Null dates sort after set ones.
     */
    internal fun sortTechnicalDemandHistory(demands: List<RemoteTechnicalDemand>): List<RemoteTechnicalDemand> =
        demands.sortedWith(
            compareByDescending<RemoteTechnicalDemand> { it.completedAt }
                .thenByDescending { it.completedByTechnicianAt }
                .thenByDescending { it.startedAt }
                .thenBy { it.publicProtocol },
        )

    internal fun startTechnicalDemandListener() {
        val companyId = remoteCompanyId
        val userUid = remoteUserUid
        val currentUserData = _currentUser.value
        
        // The old listener is removed before the guard, so a logout or role change leaves nothing
        // attached, and repeat calls never stack listeners.
        technicalDemandListener?.remove()
        technicalDemandListener = null
        
        if (companyId.isNullOrBlank() || userUid.isNullOrBlank() || currentUserData?.role != UserRole.TECNICO) return
        
        // Seen ids are scoped per company and user, so switching accounts starts a separate set.
        val seenKey = "seenTechnicalDemandIds_${companyId}_${userUid}"
        // Read once when the listener starts and then kept in the closure for every snapshot.
        val seenIds = prefs.getStringSet(seenKey, emptySet()).orEmpty().toMutableSet()
        
        technicalDemandListener = cloudRepository.observeTechnicalDemands(companyId, userUid) { allDemands ->
            val activeDemands = allDemands.filter { it.isActiveForTechnician() }
            _technicalDemands.value = activeDemands
            _technicalDemandHistory.value = sortTechnicalDemandHistory(allDemands.filterNot { it.isActiveForTechnician() })
            
            // seenIds only ever grows, so a demand that drops out and later reappears is not
            // counted as new again.
            val newDemands = activeDemands.filter { it.id !in seenIds }
            if (newDemands.isNotEmpty()) {
                seenIds += newDemands.map { it.id }
                // Store a copy so later changes to seenIds are still detected and written.
                prefs.edit().putStringSet(seenKey, HashSet(seenIds)).apply()
            }
        }
    }

    internal fun startDeviceBindingListener() {
        val companyId = remoteCompanyId
        val userUid = remoteUserUid
        val currentUserData = _currentUser.value
        
        deviceBindingListener?.remove()
        deviceBindingListener = null
        
        if (companyId.isNullOrBlank() || userUid.isNullOrBlank() || currentUserData?.role != UserRole.TECNICO) return
        
        deviceBindingListener = cloudRepository.observeCurrentUserDeviceBinding(companyId, userUid) { status ->
            viewModelScope.launch {
                onDeviceBindingChanged(status)
            }
        }
    }

    fun reloadData() {
        // Failures from loadAllData go to coroutineExceptionHandler.
        viewModelScope.launch(coroutineExceptionHandler) {
                        loadAllData()
        }
    }

}
