package com.example.utils

/**
 * Text helpers for names shown on users and records.
 */
object PhotoProcessingUtils {
    /**
     * A display name from an e-mail's local part: "maria.silva@x.com" gives "Maria Silva".
     */
    fun formatNameFromEmail(email: String): String =
        email.substringBefore("@")
            .split('.', '_', '-')
            .filter { it.isNotBlank() }
            .joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }
            .ifBlank { email }
}
