package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository
import com.example.firebase.RemoteUserProfile
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    private var remoteCompanyId: String? = null
    private var remoteContractId: String? = null
    private var remoteUserUid: String? = null
    private val repository = FieldCheckRepository(application)
    private val cloudRepository = FirebaseCloudRepository()
    private val prefs: SharedPreferences = application.getSharedPreferences("facilityguard_session", Context.MODE_PRIVATE)
    /**
     * Uncaught exceptions in coroutines launched with this handler are dropped without any effect.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private var remoteContractIds: List<String> = emptyList()
    private val _currentUser = MutableStateFlow<FieldCheckUser?>(null)

    /**
     * The contract arguments default to the current fields, so callers that omit them keep the
     * stored contract state.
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
        // This removes every key in the session file, not only the ones written by `saveSession`.
        prefs.edit().clear().apply()
    }

    private fun registerMessagingTokenIfPossible() {
        // Copying the fields to locals lets the null checks hold inside the coroutine even if the
        // fields change later.
        val companyId = remoteCompanyId
        val technicianUid = remoteUserUid
        // Only technicians with both a remote company id and a remote user uid register a
        // messaging token.
        if (companyId.isNullOrBlank() || technicianUid.isNullOrBlank() || _currentUser.value?.role != UserRole.TECNICO) return
        // Token registration failures are ignored
        viewModelScope.launch {
            runCatching {
                cloudRepository.registerMessagingToken(companyId, technicianUid)
            }
        }
    }

    fun login(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch(coroutineExceptionHandler) {
            performLogin(
                email = email,
                pass = pass,
                onResult = onResult
            )
        }
    }

    private fun loginErrorMessage(error: Throwable): String {
        val errorType = error.javaClass.simpleName
        val errorText = error.message.orEmpty()
        // The server's access messages are checked before the error type, so a first-access or
        // device-binding rejection gets its own text even when the exception type would also match
        // a case below.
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
        // A wrong password and an unknown email get the same message.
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
        // Remote companies are matched by their `code`, which holds the remote company id, not by
        // the local row id.
        val existing = repository.getAllCompanies().firstOrNull { it.code == profile.companyId }
        if (existing != null) {
            val updated = existing.copy(
                    name = profile.companyName,
                    plan = profile.companyPlan,
                    frozen = profile.companyFrozen,
                    operationPointType = profile.operationPointType,
                )
            repository.updateCompany(updated)
            return updated
        }
        val companyId = repository.insertCompany(
            Company(
                code = profile.companyId,
                name = profile.companyName,
                plan = profile.companyPlan,
                frozen = profile.companyFrozen,
                operationPointType = profile.operationPointType,
            ),
        )
        // `insertCompany` returns the generated local id, so the returned copy carries it, unlike
        // the `Company` passed to the insert.
        return Company(
            id = companyId,
            code = profile.companyId,
            name = profile.companyName,
            plan = profile.companyPlan,
            frozen = profile.companyFrozen,
                operationPointType = profile.operationPointType,
        )
    }

}
