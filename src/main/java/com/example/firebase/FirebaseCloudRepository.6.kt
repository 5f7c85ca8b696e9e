package com.example.firebase

import kotlinx.coroutines.tasks.await

class FirebaseCloudRepository {

    suspend fun upsertRecipient(remoteCompanyId: String, email: String): String {
        val existing = companyCollection(remoteCompanyId, "destinatarios")
            .whereEqualTo("email", email)
            .limit(1)
            .get()
            .await()
            .documents
            .firstOrNull()
        // Returns the first match, so repeated calls for one email reuse its document.
        if (existing != null) return existing.id

        val added = companyCollection(remoteCompanyId, "destinatarios")
            .add(
                hashMapOf(
                    "companyId" to remoteCompanyId,
                    "email" to email
                )
            )
            .await()
        return added.id
    }

    suspend fun deleteRecipient(remoteCompanyId: String, email: String) {
        // Removes every document with this email, one delete at a time.
        companyCollection(remoteCompanyId, "destinatarios")
            .whereEqualTo("email", email)
            .get()
            .await()
            .documents
            .forEach { it.reference.delete().await() }
    }

    suspend fun loadChecklistModels(remoteCompanyId: String): List<RemoteChecklistModel> {
        val snap = companyCollection(remoteCompanyId, "checklistModelos")
            .whereEqualTo("ativo", true)
            .get()
            .await()

        // Items come from itens, then descricoes, then perguntas; a field that is not a list is
        // passed over.
        val itensByRow = snap.documents.mapNotNull { doc ->
            val rawItens = (doc.get("itens") as? List<*>)
                ?: (doc.get("descricoes") as? List<*>)
                ?: (doc.get("perguntas") as? List<*>)
                ?: emptyList<Any?>()
            val itens = rawItens.mapIndexedNotNull { idx, raw ->
                val map = raw as Map<*, *>
                val texto = (map["texto"] ?: map["titulo"] ?: map["title"] ?: map["descricao"])
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                if (texto.isBlank()) return@mapIndexedNotNull null
                val respostasRaw = (map["respostas"] as? List<*>) ?: (map["responses"] as? List<*>) ?: emptyList<Any?>()
                // A non-empty response list takes precedence, so opcoes and the item-level photo
                // flags are ignored.
                val respostas = if (respostasRaw.isNotEmpty()) {
                    respostasRaw.mapIndexedNotNull { respIdx, rawResp ->
                        val mapResp = rawResp as Map<*, *>
                        val respTexto = (mapResp["texto"] ?: mapResp["valor"] ?: mapResp["label"] ?: mapResp["titulo"])
                            ?.toString()
                            ?.trim()
                            .orEmpty()
                        if (respTexto.isBlank()) return@mapIndexedNotNull null
                        // Fallback ids use the position in the raw list, so skipped blank answers
                        // leave gaps: if the second answer is blank, the third still gets resp_3.
                        val respId = (mapResp["id"] ?: "resp_${respIdx + 1}").toString()
                        val fotoObrigatoria = (mapResp["fotoObrigatoria"] as? Boolean)
                            ?: (mapResp["exigeFoto"] as? Boolean)
                            ?: (mapResp["requiresPhoto"] as? Boolean)
                            ?: false
                        RemoteChecklistResponse(respId, respTexto, fotoObrigatoria)
                    }
                } else {
                    val opcoes = (map["opcoes"] as? List<*>)
                        ?.mapNotNull { opt -> opt?.toString()?.trim()?.takeIf { it.isNotBlank() } }
                        .orEmpty()
                    val fotoPara = (map["exigeFotoQuandoCritico"] as? Boolean)
                        ?: (map["fotoObrigatoria"] as? Boolean)
                        ?: (map["exigeFoto"] as? Boolean)
                        ?: false
                    // An item with neither responses nor options still gets two answers: "OK" as
                    // resp_1 and "Não OK" as resp_2.
                    val fallback = if (opcoes.isEmpty()) listOf("OK", "Não OK") else opcoes
                    // Legacy items only require a photo on the critical answer
                    fallback.mapIndexed { optIdx, opt ->
                        RemoteChecklistResponse(
                            "resp_${optIdx + 1}",
                            opt,
                            fotoPara && opt.equals("Não OK", ignoreCase = true)
                        )
                    }
                }
                if (respostas.isEmpty()) return@mapIndexedNotNull null
                RemoteChecklistItem(
                    (map["id"] ?: "item_${idx + 1}").toString(),
                    texto,
                    (map["obrigatorio"] as? Boolean) ?: true,
                    (map["exigeDialogo"] as? Boolean)
                        ?: (map["caixaDialogo"] as? Boolean)
                        ?: (map["permiteObservacao"] as? Boolean)
                        ?: (map["exigeMotivo"] as? Boolean)
                        ?: (map["exigeMotivoQuandoCritico"] as? Boolean)
                        ?: false,
                    respostas
                )
            }

            val nome = (doc.getString("nome") ?: doc.getString("name"))?.trim().orEmpty()
            // Models with no name or no usable item are dropped, including those whose items are
            // all blank.
            if (nome.isBlank() || itens.isEmpty()) return@mapNotNull null
            RemoteChecklistModel(
                doc.id,
                nome,
                doc.getString("companyId") ?: remoteCompanyId,
                ((doc.get("contractIds") as? List<*>) ?: (doc.get("contratosIds") as? List<*>))
                    ?.mapNotNull { it?.toString()?.takeIf { v -> v.isNotBlank() } }
                    .orEmpty(),
                doc.getBoolean("exigirFotoCheckIn")
                    ?: doc.getBoolean("fotoCheckInObrigatoria")
                    ?: true,
                doc.getBoolean("exigirFotoCheckOut")
                    ?: doc.getBoolean("fotoCheckOutObrigatoria")
                    ?: true,
                itens
            )
        }
        return itensByRow.sortedBy { it.nome }
    }
}
