package com.example.firebase

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class FirebaseCloudRepository {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    // Loads the profile of a signed-in Firebase user: finds the user record, resolves the company and the
    // access rights, and builds the RemoteUserProfile.
    private suspend fun loadProfileForFirebaseUser(uid: String, email: String): RemoteUserProfile {
        val userDoc = db.collection("usuarios").document(uid).get().await()
        val userData: Map<String, Any>
        val companyId: String

        if (!userDoc.exists()) {
            val companyUser = db.collectionGroup("usuarios")
                .whereEqualTo("uid", uid)
                .limit(1)
                .get()
                .await()
                .documents
                .firstOrNull()
                ?: db.collectionGroup("usuarios")
                    .whereEqualTo("email", email)
                    .limit(1)
                    .get()
                    .await()
                    .documents
                    .firstOrNull()
                ?: error("Usuário não vinculado a uma empresa.")

            val rawData = companyUser.data ?: emptyMap()
            companyId = rawData["companyId"] as? String
                ?: companyUser.reference.parent.parent?.id
                ?: ""
            userData = rawData + mapOf("companyId" to companyId, "email" to email, "authUid" to uid, "uid" to uid)
            if (companyId.isNotBlank()) {
                // Move the record under the company, keyed by the auth uid
                companyDocument(companyId, "usuarios", uid).set(userData, SetOptions.merge()).await()
                if (companyUser.id != uid) {
                    companyUser.reference.delete().await()
                }
            }
        } else {
            val rootData = userDoc.data ?: emptyMap()
            companyId = rootData["companyId"] as? String ?: ""
            if (companyId.isBlank()) {
                userData = rootData
            } else {
                val subDoc = companyDocument(companyId, "usuarios", uid).get().await()
                userData = if (subDoc.exists()) rootData + (subDoc.data ?: emptyMap()) + mapOf("companyId" to companyId, "email" to email, "authUid" to uid, "uid" to uid) else rootData
            }
        }

        val role = normalizeRemoteRole(userData["role"] ?: userData["tipo"])
        val finalCompanyId = userData["companyId"] as? String ?: companyId
        if (finalCompanyId.isBlank() && role != "SUPER_ADMIN") error("Usuário sem empresa vinculada.")
        
        val contractIds = ((userData["contractIds"] as? List<*>) ?: (userData["contratosIds"] as? List<*>))
            ?.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }.orEmpty()
        val rawContractId = userData["contractId"] as? String ?: userData["contratoId"] as? String ?: ""
        val finalContractIds = if (contractIds.isEmpty() && rawContractId.isNotBlank()) listOf(rawContractId) else contractIds
        val permissions = ((userData["permissions"] as? List<*>) ?: (userData["permissoes"] as? List<*>))
            ?.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }.orEmpty()
        
        val rawAccessType = (userData["tipoAcesso"] as? String
            ?: userData["accessType"] as? String
            ?: "")
            .uppercase()
            
        val accessType = if (rawAccessType.isNotBlank()) rawAccessType else {
            val hasApp = permissions.any { it.startsWith("APP_") }
            val hasWeb = permissions.any { it.startsWith("WEB_") }
            if (hasApp && hasWeb) "APP_WEB" else if (hasWeb) "WEB" else "APP"
        }
        
        if (accessType == "WEB") error("Este usuário possui acesso somente ao sistema web.")
        if (role == "TECNICO") enforceTechnicianDeviceBinding(uid, finalCompanyId, userData)
        
        val companyData = if (finalCompanyId.isBlank()) emptyMap() else db.collection("empresas").document(finalCompanyId).get().await().data.orEmpty()
        val userName = userData["nome"] as? String ?: userData["name"] as? String ?: email
        val companyName = companyData["nome"] as? String ?: companyData["name"] as? String ?: "Dono do sistema"
        val planName = companyData["plano"] as? String ?: companyData["planName"] as? String ?: "OWNER"
        val companyFrozen = companyData["congelada"] as? Boolean ?: false
        
        val equipmentLabel = companyData["pontoOperacaoTipo"] as? String
            ?: companyData["operationPointType"] as? String
            ?: companyData["nomenclaturaPonto"] as? String
            ?: companyData["equipmentLabel"] as? String
            ?: "equipamento"

        return RemoteUserProfile(
            uid = uid,
            email = email,
            name = userName,
            role = role,
            companyId = finalCompanyId,
            companyName = companyName,
            planName = planName,
            companyFrozen = companyFrozen,
            equipmentLabel = equipmentLabel,
            contractId = rawContractId,
            contractIds = finalContractIds,
            permissions = permissions,
            accessType = accessType,
            deviceStatus = userData["deviceStatus"] as? String ?: "",
            deviceId = userData["deviceId"] as? String ?: "",
            devicePendingId = userData["devicePendingId"] as? String ?: "",
            deviceLabel = userData["deviceLabel"] as? String ?: "",
            devicePendingLabel = userData["devicePendingLabel"] as? String ?: ""
        )
    }

}
