package com.example.firebase

import com.google.firebase.Timestamp
import kotlinx.coroutines.tasks.await

// This file shows part 11 of 14 of the class FirebaseCloudRepository. This part holds the
// checklist photo upload mapping, the technical demand notification write and the helpers
// that read remote values of different shapes. The members used here but declared in other
// parts are:
//   private fun companyCollection(companyId: String, name: String): CollectionReference
//   private suspend fun uploadRecordPhotoIfExists(localPath: String, remoteCompanyId: String, remoteContractId: String, recordId: String, type: String): Pair<String, String>
//   private fun String.sanitizeFirestoreId(): String
class FirebaseCloudRepository {
    private fun remoteLong(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is Timestamp -> value.toDate().time
        else -> null
    }

    private fun remoteOptionalBoolean(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is String -> when {
            value.equals("true", ignoreCase = true) || value == "1" || value.equals("sim", ignoreCase = true) -> true
            // Unrecognised strings give null here, where remoteBoolean reads them as false.
            value.equals("false", ignoreCase = true) || value == "0" || value.equals("nao", ignoreCase = true) || value.equals("não", ignoreCase = true) -> false
            else -> null
        }
        is Number -> value.toInt() != 0
        else -> null
    }

    // Any string other than a recognised "true" value reads as false; the default applies only to other types.
    private fun remoteBoolean(value: Any?, defaultValue: Boolean = true): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true) || value == "1" || value.equals("sim", ignoreCase = true)
        is Number -> value.toInt() != 0
        else -> defaultValue
    }

    /**
     * Decimal or padded strings such as "12.5" give null, while the Number 12.9 truncates to 12.
     */
    private fun remoteInt(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    private fun remoteStringList(value: Any?): List<String> {
        val raw = when (value) {
            is List<*> -> value.mapNotNull { item ->
                when (item) {
                    is String -> item
                    is Map<*, *> -> listOf("url", "photoUrl", "fotoUrl", "localPath", "path").firstNotNullOfOrNull { key -> item[key] as? String }
                    else -> null
                }
            }
            is String -> {
                val clean = value.trim()
                when {
                    // A string that looks like a JSON array but fails to parse is kept whole as
                    // one entry and is not split on commas.
                    clean.startsWith("[") && clean.endsWith("]") -> runCatching {
                        val json = org.json.JSONArray(clean)
                        (0 until json.length()).map { index -> json.optString(index) }
                    }.getOrDefault(listOf(clean))
                    clean.contains(",") -> clean.split(",")
                    else -> listOf(clean)
                }
            }
            else -> emptyList()
        }
        // Trims, drops blanks and keeps the first of any duplicates in order, so " a, b,a," gives
        // ["a", "b"].
        return raw.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }



    private suspend fun checklistResponsesWithUploadedPhotos(
        responsesJson: String?,
        remoteCompanyId: String,
        remoteContractId: String,
        recordId: String
    ): List<Map<String, Any?>> {
        if (responsesJson.isNullOrBlank()) return emptyList()
        // Unparseable JSON yields an empty list, the same as blank input.
        val array = runCatching { org.json.JSONArray(responsesJson) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                val id = item?.optString("id").orEmpty()
                val localPath = item?.optString("fotoPathLocal").orEmpty()
                // A failed upload is swallowed, and the item is still written with null
                // fotoStoragePath and fotoUrl.
                val upload = if (localPath.isNotBlank()) runCatching {
                    uploadRecordPhotoIfExists(localPath, remoteCompanyId, remoteContractId, recordId, "checklist_item_${id.sanitizeFirestoreId()}")
                }.getOrNull() else null
                add(mapOf(
                    "id" to id,
                    "ordem" to item?.optInt("ordem", index + 1),
                    "titulo" to (item?.optString("titulo").orEmpty()),
                    "resposta" to (item?.optString("resposta").orEmpty()),
                    "motivo" to (item?.optString("motivo").orEmpty()),
                    "fotoObrigatoria" to (item?.optBoolean("fotoObrigatoria", false) ?: false),
                    "fotoPathLocal" to localPath,
                    "fotoStoragePath" to upload?.first,
                    "fotoUrl" to upload?.second
                ))
            }
        }
    }

    suspend fun addTechnicalDemandNotification(companyId: String, demandId: String, demand: RemoteTechnicalDemand, type: String, message: String) {
        // Blank ids skip the write silently.
        if (companyId.isBlank() || demandId.isBlank()) return
        companyCollection(companyId, "notificacoes").add(hashMapOf(
            "category" to "technicalDemand",
            "type" to type,
            "tipo" to type,
            "companyId" to companyId,
            "demandId" to demandId,
            "demandaId" to demandId,
            "codigo" to demand.codigo,
            "titulo" to demand.titulo,
            "technicianUid" to demand.technicianUid,
            "technicianName" to demand.technicianName,
            "equipmentName" to demand.equipmentName,
            "contractName" to demand.contractName,
            "status" to (updatesStatus(type) ?: demand.status),
            "mensagem" to message,
            "criadoEm" to System.currentTimeMillis()
        )).await()
    }

    private fun updatesStatus(type: String): String? = when (type) {
        "atendimento_iniciado" -> "atendimento"
        "chegou_local" -> "no_local"
        "trajeto_iniciado" -> "trajeto"
        "atendimento_finalizado" -> "concluida"
        else -> null
    }

}
