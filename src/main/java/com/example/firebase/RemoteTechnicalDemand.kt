/*
 * Declares an immutable value type for one demand record, grouping contract, technician,
 * equipment, checklist, route timing and completion details; it holds data only and has no
 * behaviour of its own.
 */
package com.example.firebase

/**
 * As a data class it gets value equality, hashCode, toString and copy from these properties, so a
 * changed record is made with copy. Every field from observacaoTecnico onward has a default and
 * can be omitted: the strings start empty, the lists and maps start empty, houveTrocaComponentes
 * starts null, and the three permite flags start true. The Long timestamps and the two GPS strings
 * are nullable but still required, so callers must pass them, even if only as null.
 */
data class RemoteTechnicalDemand(
    val id: String,
    val codigo: String,
    val titulo: String,
    val descricao: String,
    val companyId: String,
    val contractId: String,
    val contractName: String,
    val technicianUid: String,
    val technicianName: String,
    val equipmentId: String,
    val equipmentName: String,
    val equipmentLatitude: String,
    val equipmentLongitude: String,
    val equipmentLatLon: String,
    val checklistModeloId: String,
    val checklistNome: String,
    val priority: String,
    val sequence: Int,
    val status: String,
    val criadoEm: Long?,
    val trajetoInicioEm: Long?,
    val trajetoInicioGps: String?,
    val trajetoFimEm: Long?,
    val trajetoFimGps: String?,
    val atendimentoInicioEm: Long?,
    val concluidaEm: Long?,
    val observacaoTecnico: String = "",
    val conclusaoJustificativaId: String = "",
    val conclusaoJustificativa: String = "",
    val conclusaoJustificativaObservacaoPadrao: String = "",
    val conclusaoObservacao: String = "",
    val houveTrocaComponentes: Boolean? = null,
    val componentesTrocados: List<String> = emptyList(),
    val componentesFotos: List<String> = emptyList(),
    val componentesFotosLocais: List<String> = emptyList(),
    val componentesFotosPorItem: Map<String, List<String>> = emptyMap(),
    val componentesFotosLocaisPorItem: Map<String, List<String>> = emptyMap(),
    val componentesUploadPendente: Boolean = false,
    val componentesFotosErroUpload: String = "",
    val permiteChecklist: Boolean = true,
    val permiteTrocaComponentes: Boolean = true,
    val permiteJustificativa: Boolean = true
)
