/*
 * Turns loosely shaped remote data into typed values. A comma-separated coordinate string becomes
 * a trimmed latitude/longitude pair. A document map becomes a RemoteReminder, where each field
 * accepts several alternative keys.
 */
@file:JvmName("FirebaseCloudRepositoryKt")

package com.example.firebase

private const val MAX_UPLOAD_PHOTO_DIMENSION = 1920

private const val MAX_UPLOAD_PHOTO_BYTES = 4 * 1024 * 1024

internal fun splitRemoteCoordinates(value: String?): Pair<String, String> {
    // A null value is treated as empty, so both parts come back empty. For example, " -12.5,
    // -38.4" yields ("-12.5", "-38.4"), while "abc" yields ("abc", "").
    val parts = value.orEmpty().split(",")
    val lat = parts.getOrNull(0)?.trim().orEmpty()
    val lon = parts.getOrNull(1)?.trim().orEmpty()
    return lat to lon
}

internal fun remoteReminderFromDocument(id: String, data: Map<String, Any?>): RemoteReminder {
    // The first key holding a non-null value wins, checked in the order days, dias, weekdays.
    val daysField = data["days"] ?: data["dias"] ?: data["weekdays"]
    // A list keeps only Number entries, truncated to Int. A string is split on commas, so "1, 2,x"
    // gives [1, 2]. Any other shape gives an empty list.
    val days = when (daysField) {
        is List<*> -> daysField.mapNotNull { (it as? Number)?.toInt() }
        is String -> daysField.split(",").mapNotNull { it.trim().toIntOrNull() }
        else -> emptyList()
    }

    // A value of the wrong type is skipped like a missing key. Message falls back through message,
    // mensagem, title and titulo to an empty string, and active defaults to true.
    return RemoteReminder(
        id = id,
        message = data["message"] as? String ?: data["mensagem"] as? String ?: data["title"] as? String ?: data["titulo"] as? String ?: "",
        time = data["time"] as? String ?: data["horario"] as? String ?: "",
        days = days,
        active = data["active"] as? Boolean ?: data["ativo"] as? Boolean ?: true
    )
}
