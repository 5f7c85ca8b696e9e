package com.example.firebase

// This file shows part 12 of 14 of the FirebaseCloudRepository class. This part holds the
// helper that turns loosely typed remote data into a map of names to photo lists.
// Members used here but declared in other parts:
//   private fun remoteStringList(value: Any?): List<String>
class FirebaseCloudRepository {

    /**
     * Accepts a name-to-paths map or a list of records; any other input gives an empty map.
     */
    private fun remoteStringListMap(value: Any?): Map<String, List<String>> =
        when (value) {
            is Map<*, *> -> value.entries
                .mapNotNull { (key, item) ->
                    val safeKey = key?.toString()?.trim().orEmpty()
                    if (safeKey.isBlank()) return@mapNotNull null
                    val paths = remoteStringList(item)
                    if (paths.isEmpty()) null else safeKey to paths
                }
                .toMap()
            is List<*> -> value.mapNotNull { item ->
                val safeMap = item as? Map<*, *> ?: return@mapNotNull null
                // First non-null key wins, so a blank "componente" hides a later "name" and drops
                // the record.
                val safeName = safeMap["componente"] ?: safeMap["component"] ?: safeMap["nome"] ?: safeMap["name"]
                val safeKey = safeName?.toString()?.trim().orEmpty()
                if (safeKey.isBlank()) return@mapNotNull null
                val paths = remoteStringList(safeMap["fotos"] ?: safeMap["photos"] ?: safeMap["urls"] ?: safeMap["paths"])
                // Names with no paths are dropped; duplicate names keep the last record, as toMap
                // does.
                if (paths.isEmpty()) null else safeKey to paths
            }.toMap()
            else -> emptyMap()
        }

}
