package com.example.firebase

import kotlinx.coroutines.tasks.await

// Loads the justifications and components stored for a company in Firestore, maps each
// document to its model, drops inactive entries and returns them sorted.
class FirebaseCloudRepository {

    suspend fun loadJustifications(remoteCompanyId: String): List<RemoteJustification> {
        // A blank id returns nothing without querying Firestore.
        if (remoteCompanyId.isBlank()) {
            return emptyList()
        }

        val snapshot = companyCollection(
            companyId = remoteCompanyId,
            name = "justificativas"
        ).get().await()

        // A document with no data becomes an empty map and is dropped for having no text. Sorting
        // is case-sensitive, so "Zeta" comes before "alpha".
        return snapshot.documents.mapNotNull { document ->
            val data = document.data.orEmpty()

            val active = data["ativo"] as? Boolean

            // Only an explicit false hides an entry; a missing or non-boolean "ativo" keeps it.
            if (active == false) {
                return@mapNotNull null
            }

            // First of the known text keys that holds a string
            val text = data["texto"] as? String
                ?: data["titulo"] as? String
                ?: data["title"] as? String
                ?: data["nome"] as? String
                ?: data["justificativa"] as? String
                ?: ""

            // A blank string under an earlier key still ends the chain, so "texto" = " " drops the
            // entry even when "titulo" is set.
            if (text.isBlank()) {
                return@mapNotNull null
            }

            // A string "companyId" in the document wins over the requested id.
            RemoteJustification(
                id = document.id,
                text = text,
                remoteCompanyId = data["companyId"] as? String ?: remoteCompanyId,
                fixedObservation = data["observacaoPadrao"] as? String
                    ?: data["observacaoFixa"] as? String
                    ?: data["fixedObservation"] as? String
                    ?: data["observacao"] as? String
                    ?: data["descricao"] as? String
                    ?: ""
            )
        }.sortedBy { it.text }
    }

    suspend fun loadComponents(remoteCompanyId: String): List<RemoteComponent> {
        if (remoteCompanyId.isBlank()) {
            return emptyList()
        }

        val snapshot = companyCollection(
            companyId = remoteCompanyId,
            name = "componentes"
        ).get().await()

        return snapshot.documents.mapNotNull { document ->
            val data = document.data.orEmpty()

            val active = data["ativo"] as? Boolean

            if (active == false) {
                return@mapNotNull null
            }

            // First of the known name keys that holds a string
            val name = data["nome"] as? String
                ?: data["name"] as? String
                ?: data["titulo"] as? String
                ?: data["title"] as? String
                ?: data["componente"] as? String
                ?: ""

            // As with justifications, an entry with no usable name is dropped.
            if (name.isBlank()) {
                return@mapNotNull null
            }

            RemoteComponent(
                id = document.id,
                name = name,
                remoteCompanyId = data["companyId"] as? String ?: remoteCompanyId,
                description = data["descricao"] as? String
                    ?: data["description"] as? String
                    ?: data["observacao"] as? String
                    ?: data["observation"] as? String
                    ?: ""
            )
        }.sortedBy { it.name }
    }

}
