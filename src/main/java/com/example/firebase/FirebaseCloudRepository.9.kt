package com.example.firebase

import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

// Maps Firestore technical-demand snapshots into demand objects, sorts them, and writes partial demand updates.
// Members used here but declared elsewhere in the class:
// private fun companyDocument(companyId: String, name: String, documentId: String): DocumentReference
// private fun remoteLong(value: Any?): Long?
// private fun remoteInt(value: Any?): Int?
// private fun remoteBoolean(value: Any?, defaultValue: Boolean): Boolean
// private fun remoteOptionalBoolean(value: Any?): Boolean?
// private fun remoteStringList(value: Any?): List<String>
// private fun remoteStringListMap(value: Any?): Map<String, List<String>>
class FirebaseCloudRepository {

    /**
     * A null snapshot, as Firestore delivers alongside an error, still calls onChanged, with an
     * empty list.
     */
    private fun handleTechnicalDemandsSnapshot(
        onChanged: (List<RemoteTechnicalDemand>) -> Unit,
        companyId: String,
        snapshot: QuerySnapshot?,
        e: FirebaseFirestoreException?
    ) {
        // A document with no data is treated as an empty map, so it still yields a demand built
        // entirely from defaults, with its id as codigo. Only an "ativo" field holding exactly
        // Boolean false drops a document; a missing, null or non-Boolean "ativo" keeps it. The
        // result is ordered by sequence, then creation time, then codigo, so the order stays
        // stable between snapshots. For example, a demand with sequence 2 comes before one with no
        // sequence, whatever their creation times.
        val demands = snapshot
            ?.documents
            .orEmpty()
            .mapNotNull { doc ->
                val data = doc.data ?: emptyMap()
                // Inactive demands are skipped
                if (data["ativo"] == false) return@mapNotNull null

                // The first key holding a String wins; a key holding any other type is skipped in
                // favour of the next one.
                val equipmentCoordinates = data["equipmentLatLon"] as? String
                    ?: data["equipamentoLatLon"] as? String
                    ?: data["equipmentCoordinates"] as? String
                    ?: data["coordenadasEquipamento"] as? String
                // These split values are used only when neither explicit latitude/longitude key
                // holds a String.
                val fallbackCoordinates = splitRemoteCoordinates(equipmentCoordinates)

                // In the chains of raw values passed to remoteInt, remoteLong and the other
                // converters, "?:" falls through only on a missing or null key. A present value of
                // the wrong type blocks the later keys. A missing sequence becomes Int.MAX_VALUE
                // and a missing creation time sorts as Long.MAX_VALUE, so those demands go after
                // the ones that have them.
                RemoteTechnicalDemand(
                    id = doc.id,
                    codigo = data["codigo"] as? String ?: doc.id,
                    titulo = data["titulo"] as? String ?: data["title"] as? String ?: "Demanda técnica",
                    descricao = data["descricao"] as? String ?: data["description"] as? String ?: "",
                    companyId = data["companyId"] as? String ?: companyId,
                    contractId = data["contractId"] as? String ?: data["contratoId"] as? String ?: "",
                    contractName = data["contractName"] as? String ?: "",
                    technicianUid = data["technicianUid"] as? String ?: data["tecnicoUid"] as? String ?: "",
                    technicianName = data["technicianName"] as? String ?: data["tecnicoNome"] as? String ?: "",
                    equipmentId = data["equipmentId"] as? String ?: data["equipamentoId"] as? String ?: "",
                    equipmentName = data["equipmentName"] as? String ?: data["equipamentoNome"] as? String ?: "",
                    equipmentLatitude = data["equipmentLatitude"] as? String
                        ?: data["equipamentoLatitude"] as? String
                        ?: fallbackCoordinates.first,
                    equipmentLongitude = data["equipmentLongitude"] as? String
                        ?: data["equipamentoLongitude"] as? String
                        ?: fallbackCoordinates.second,
                    equipmentLatLon = equipmentCoordinates.orEmpty(),
                    checklistModelId = data["checklistModeloId"] as? String ?: "",
                    checklistName = data["checklistNome"] as? String ?: "",
                    priority = data["priority"] as? String ?: data["prioridade"] as? String ?: "media",
                    sequencia = remoteInt(data["sequenciaAtendimento"] ?: data["sequence"]) ?: Int.MAX_VALUE,
                    status = data["status"] as? String ?: "pendente",
                    criadoEmMillis = remoteLong(data["criadoEm"] ?: data["createdAt"]),
                    trajetoInicioEmMillis = remoteLong(data["trajetoInicioEm"]),
                    trajetoInicioGps = data["trajetoInicioGps"] as? String,
                    trajetoFimEmMillis = remoteLong(data["trajetoFimEm"]),
                    trajetoFimGps = data["trajetoFimGps"] as? String,
                    atendimentoInicioEmMillis = remoteLong(data["atendimentoInicioEm"]),
                    concluidaEmMillis = remoteLong(
                        data["concluidaEm"]
                            ?: data["completedAt"]
                            ?: data["atendimentoFimEm"]
                            ?: data["atendimentoFinalEm"]
                            ?: data["atendimentoEncerradoEm"]
                    ),
                    observacaoTecnico = data["observacaoTecnico"] as? String ?: data["observacao"] as? String ?: "",
                    conclusaoJustificativaId = data["conclusaoJustificativaId"] as? String ?: "",
                    conclusaoJustificativa = data["conclusaoJustificativa"] as? String
                        ?: data["conclusaoMotivo"] as? String
                        ?: "",
                    conclusaoJustificativaObservacaoPadrao = data["conclusaoJustificativaObservacaoPadrao"] as? String
                        ?: data["conclusaoJustificativaObservacaoFixa"] as? String
                        ?: "",
                    conclusaoObservacao = data["conclusaoObservacao"] as? String
                        ?: data["observacaoConclusao"] as? String
                        ?: "",
                    houveTrocaComponentes = remoteOptionalBoolean(
                        data["houveTrocaComponentes"]
                            ?: data["trocaComponentes"]
                            ?: data["componentesTrocadosConfirmado"]
                            ?: data["componentExchange"]
                            ?: data["changedComponentsConfirmed"]
                    ),
                    componentesTrocados = remoteStringList(
                        data["componentesTrocados"]
                            ?: data["componentesSelecionados"]
                            ?: data["componentesSubstituidos"]
                            ?: data["componentsChanged"]
                            ?: data["changedComponents"]
                            ?: data["selectedComponents"]
                    ),
                    componentesFotosStoragePaths = remoteStringList(
                        data["componentesFotosStoragePaths"]
                            ?: data["componentesFotos"]
                            ?: data["componentesFotosUrls"]
                            ?: data["componentPhotos"]
                            ?: data["componentPhotoUrls"]
                            ?: data["fotosComponentes"]
                    ),
                    componentesFotosLocais = remoteStringList(data["componentesFotosLocais"]),
                    componentesFotosStoragePathsPorItem = remoteStringListMap(
                        data["componentesFotosStoragePathsPorItem"]
                            ?: data["componentesFotosPorItem"]
                            ?: data["componentesFotosUrlsPorItem"]
                            ?: data["componentPhotosByItem"]
                            ?: data["componentPhotosByComponent"]
                            ?: data["fotosPorComponente"]
                    ),
                    componentesFotosLocaisPorItem = remoteStringListMap(data["componentesFotosLocaisPorItem"]),
                    componentesUploadPendente = remoteBoolean(
                        data["componentesUploadPendente"] ?: data["componentPhotosUploadPending"],
                        false
                    ),
                    componentesFotosErroUpload = data["componentesFotosErroUpload"] as? String
                        ?: data["componentPhotosUploadError"] as? String
                        ?: "",
                    permiteChecklist = remoteBoolean(data["permiteChecklist"] ?: data["allowChecklist"], true),
                    permiteTrocaComponentes = remoteBoolean(data["permiteTrocaComponentes"] ?: data["allowComponentExchange"], true),
                    permiteJustificativa = remoteBoolean(data["permiteJustificativa"] ?: data["allowJustification"], true)
                )
            }
            .sortedWith(
                compareBy<RemoteTechnicalDemand> { it.sequencia }
                    .thenBy { it.criadoEmMillis ?: Long.MAX_VALUE }
                    .thenBy { it.codigo }
            )
        // Each snapshot sends the whole filtered list, not the changes since the previous one.
        onChanged(demands)
    }

    /**
     * Atualiza uma demanda técnica remota.
     */
    suspend fun updateTechnicalDemand(
        companyId: String,
        demandId: String,
        updates: Map<String, Any?>
    ) {
        // Null values are dropped before writing, so a null in updates leaves that field as stored
        // rather than clearing it. With merge, fields not named in updates are kept, and a missing
        // document is created. await suspends until the write finishes and rethrows its failure.
        companyDocument(companyId, "demandasTecnicas", demandId)
            .set(updates.filterValues { it != null }, SetOptions.merge())
            .await()
    }

}
