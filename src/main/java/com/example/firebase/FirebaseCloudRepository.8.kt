package com.example.firebase

import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.tasks.await

class FirebaseCloudRepository {

    /**
     * Reads the technician's demands once, skips documents whose "ativo" is the Boolean false, and
     * maps the remaining documents into RemoteTechnicalDemand using per-field key fallbacks and
     * defaults.
     */
    suspend fun loadTechnicalDemands(
        companyId: String,
        technicianUid: String
    ): List<RemoteTechnicalDemand> {
        // A blank id returns an empty list without querying, so the caller cannot tell this case
        // apart from a technician with no demands.
        if (companyId.isBlank() || technicianUid.isBlank()) return emptyList()

        // The query matches only the "technicianUid" field, so a document that stores only
        // "tecnicoUid" is never returned, even though the mapping below reads that key as a
        // fallback. Results are ordered by sequence, then by createdAt with missing timestamps
        // last, then by code.
        return companyCollection(companyId, "demandasTecnicas")
            .whereEqualTo("technicianUid", technicianUid)
            .get()
            .await()
            .documents
            .mapNotNull { document ->
                val data = document.data.orEmpty()
                // Documents explicitly marked inactive are skipped
                if (data["ativo"] == false) return@mapNotNull null
                // Four alternate keys are checked for the combined coordinate string. A non-String
                // value at one key moves on to the next key, and the result is null when none of
                // the keys holds a String.
                val equipmentCoordinates = (
                    data["equipmentLatLon"] as? String
                        ?: data["equipamentoLatLon"] as? String
                        ?: data["equipmentCoordinates"] as? String
                        ?: data["coordenadasEquipamento"] as? String
                    )
                // The split parts are used only when no separate latitude or longitude key is
                // present.
                val equipmentCoordinatesParts = splitRemoteCoordinates(equipmentCoordinates)
                // Each field tries its keys in order, and the first usable value wins. For string
                // fields, a value of the wrong type counts as absent and the next key is tried.
                // For remoteInt, remoteLong, remoteBoolean and the list helpers, the first key
                // that exists is converted on its own, so an unreadable value there never falls
                // back to a later key. Missing sequence becomes Int.MAX_VALUE so unsequenced
                // demands sort after all numbered ones.
                RemoteTechnicalDemand(
                    id = document.id,
                    code = data["codigo"] as? String ?: document.id,
                    title = data["titulo"] as? String
                        ?: data["title"] as? String
                        ?: "Demanda técnica",
                    description = data["descricao"] as? String
                        ?: data["description"] as? String
                        ?: "",
                    companyId = data["companyId"] as? String ?: companyId,
                    contractId = data["contractId"] as? String
                        ?: data["contratoId"] as? String
                        ?: "",
                    contractName = data["contractName"] as? String ?: "",
                    technicianUid = data["technicianUid"] as? String
                        ?: data["tecnicoUid"] as? String
                        ?: "",
                    technicianName = data["technicianName"] as? String
                        ?: data["tecnicoNome"] as? String
                        ?: "",
                    equipmentId = data["equipmentId"] as? String
                        ?: data["equipamentoId"] as? String
                        ?: "",
                    equipmentName = data["equipmentName"] as? String
                        ?: data["equipamentoNome"] as? String
                        ?: "",
                    equipmentLatitude = data["equipmentLatitude"] as? String
                        ?: data["equipamentoLatitude"] as? String
                        ?: equipmentCoordinatesParts.first,
                    equipmentLongitude = data["equipmentLongitude"] as? String
                        ?: data["equipamentoLongitude"] as? String
                        ?: equipmentCoordinatesParts.second,
                    equipmentCoordinates = equipmentCoordinates.orEmpty(),
                    checklistModelId = data["checklistModeloId"] as? String ?: "",
                    checklistModelName = data["checklistNome"] as? String ?: "",
                    priority = data["priority"] as? String
                        ?: data["prioridade"] as? String
                        ?: "media",
                    sequence = remoteInt(
                        data["sequenciaAtendimento"]
                            ?: data["sequence"]
                    ) ?: Int.MAX_VALUE,
                    status = data["status"] as? String ?: "pendente",
                    createdAt = remoteLong(data["criadoEm"] ?: data["createdAt"]),
                    routeStartedAt = remoteLong(data["trajetoInicioEm"]),
                    routeStartGps = data["trajetoInicioGps"] as? String,
                    routeEndedAt = remoteLong(data["trajetoFimEm"]),
                    routeEndGps = data["trajetoFimGps"] as? String,
                    serviceStartedAt = remoteLong(data["atendimentoInicioEm"]),
                    completedAt = remoteLong(
                        data["concluidaEm"]
                            ?: data["completedAt"]
                            ?: data["atendimentoFimEm"]
                            ?: data["atendimentoFinalEm"]
                            ?: data["atendimentoEncerradoEm"]
                    ),
                    technicianNote = data["observacaoTecnico"] as? String
                        ?: data["observacao"] as? String
                        ?: "",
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
                    componentesFotosLocais = remoteStringList(
                        data["componentesFotosLocais"]
                    ),
                    componentesFotosStoragePathsPorItem = remoteStringListMap(
                        data["componentesFotosStoragePathsPorItem"]
                            ?: data["componentesFotosPorItem"]
                            ?: data["componentesFotosUrlsPorItem"]
                            ?: data["componentPhotosByItem"]
                            ?: data["componentPhotosByComponent"]
                            ?: data["fotosPorComponente"]
                    ),
                    componentesFotosLocaisPorItem = remoteStringListMap(
                        data["componentesFotosLocaisPorItem"]
                    ),
                    componentesUploadPendente = remoteBoolean(
                        data["componentesUploadPendente"]
                            ?: data["componentPhotosUploadPending"],
                        false
                    ),
                    componentesFotosErroUpload = (
                        data["componentesFotosErroUpload"] as? String
                            ?: data["componentPhotosUploadError"] as? String
                            ?: ""
                        ),
                    permiteChecklist = remoteBoolean(
                        data["permiteChecklist"]
                            ?: data["allowChecklist"],
                        true
                    ),
                    permiteTrocaComponentes = remoteBoolean(
                        data["permiteTrocaComponentes"]
                            ?: data["allowComponentExchange"],
                        true
                    ),
                    permiteJustificativa = remoteBoolean(
                        data["permiteJustificativa"]
                            ?: data["allowJustification"],
                        true
                    )
                )
            }
            .sortedWith(
                compareBy<RemoteTechnicalDemand> { it.sequence }
                    .thenBy { it.createdAt ?: Long.MAX_VALUE }
                    .thenBy { it.code }
            )
    }

    /**
     * Pushes every snapshot, or error, for the technician's demands to onChanged through
     * handleTechnicalDemandsSnapshot until the registration is removed.
     */
    fun observeTechnicalDemands(
        companyId: String,
        technicianUid: String,
        onChanged: (List<RemoteTechnicalDemand>) -> Unit
    ): ListenerRegistration? {
        // Blank ids register nothing and onChanged is never called. Callers must handle a null
        // registration.
        if (companyId.isBlank() || technicianUid.isBlank()) return null
        // This uses the same collection and filter as loadTechnicalDemands. The caller owns the
        // returned registration and must remove it to stop receiving updates.
        return companyCollection(companyId, "demandasTecnicas")
            .whereEqualTo("technicianUid", technicianUid)
            .addSnapshotListener { snapshot, e ->
                handleTechnicalDemandsSnapshot(onChanged, companyId, snapshot, e)
            }
    }
}
