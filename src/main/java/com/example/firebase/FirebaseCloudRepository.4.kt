package com.example.firebase

import kotlinx.coroutines.tasks.await

// Suspend loaders that read sites, users, contracts and recipients from Firestore
// and map each document to its remote model.
class FirebaseCloudRepository {

    /**
     * Each site field reads its Portuguese key first and falls back to the English one, so a
     * document holding both keeps the Portuguese value.
     */
    suspend fun loadSites(
        companyId: String,
        contractIds: List<String> = emptyList(),
        readAllContracts: Boolean = false
    ): List<RemoteSite> {
        // When readAllContracts is true, contractIds is ignored. When it is false and contractIds
        // is empty, no query runs and the result is empty.
        val remoteDocuments = if (readAllContracts) {
            companyCollection(companyId, "equipamentos").get().await().documents
        } else {
            // Runs one query per distinct contract id, one after another. distinctBy drops any
            // document returned by more than one query.
            contractIds
                .distinct()
                .flatMap { contractId ->
                    companyCollection(companyId, "equipamentos")
                        .whereEqualTo("contractId", contractId)
                        .get()
                        .await()
                        .documents
                }
                .distinctBy { it.id }
        }
        // Separate latitude and longitude fields win over a combined coordinate string, which is
        // split only when they are absent.
        return remoteDocuments.map { document ->
            val data = document.data.orEmpty()
            RemoteSite(
                id = document.id,
                name = data["nome"] as? String
                    ?: data["name"] as? String
                    ?: "Site sem nome",
                city = data["cidade"] as? String
                    ?: (data["city"] as? String)
                    .orEmpty(),
                state = data["estado"] as? String
                    ?: (data["state"] as? String)
                    .orEmpty(),
                description = data["descricao"] as? String
                    ?: (data["description"] as? String)
                    .orEmpty(),
                contractId = data["contractId"] as? String
                    ?: (data["contratoId"] as? String)
                    .orEmpty(),
                latitude = data["latitude"] as? String
                    ?: data["lat"] as? String
                    ?: splitRemoteCoordinates(
                        data["coordenadas"] as? String
                            ?: data["coordinates"] as? String
                            ?: data["latLon"] as? String
                    ).first,
                longitude = data["longitude"] as? String
                    ?: data["lng"] as? String
                    ?: data["lon"] as? String
                    ?: splitRemoteCoordinates(
                        data["coordenadas"] as? String
                            ?: data["coordinates"] as? String
                            ?: data["latLon"] as? String
                    ).second
            )
        }
    }

    suspend fun loadUsers(companyId: String): List<RemoteCompanyUser> {
        return companyCollection(companyId, "usuarios").get().await().documents.map { document ->
            val data = document.data.orEmpty()
            val role = normalizeRemoteRole(data["role"] ?: data["tipo"])
            // Email falls back to the document id, and name falls back to email, then to the id.
            RemoteCompanyUser(
                id = document.id,
                email = data["email"] as? String ?: document.id,
                name = data["nome"] as? String
                    ?: data["name"] as? String
                    ?: data["email"] as? String
                    ?: document.id,
                role = role,
                contractId = data["contractId"] as? String
                    ?: (data["contratoId"] as? String)
                    .orEmpty()
            )
        }
    }

    suspend fun loadContracts(companyId: String): List<RemoteContract> {
        // Only documents whose ativo field equals the boolean true are returned; a missing field
        // or a string value is excluded.
        return companyCollection(companyId, "contratos")
            .whereEqualTo("ativo", true)
            .get()
            .await()
            .documents
            .map { document ->
                val data = document.data.orEmpty()
                // A companyId stored on the document overrides the argument.
                RemoteContract(
                    id = document.id,
                    name = data["nome"] as? String ?: data["name"] as? String ?: document.id,
                    companyId = data["companyId"] as? String ?: companyId,
                    description = data["descricao"] as? String
                        ?: (data["description"] as? String)
                        .orEmpty()
                )
            }
    }

    suspend fun loadRecipients(companyId: String): List<RemoteRecipient> {
        // A missing, non-string or blank email becomes blank and the recipient is dropped.
        return companyCollection(companyId, "destinatarios")
            .get()
            .await()
            .documents
            .map { document ->
                RemoteRecipient(
                    id = document.id,
                    email = document.data?.get("email") as? String
                        ?: ""
                )
            }
            .filter { it.email.isNotBlank() }
    }

}
