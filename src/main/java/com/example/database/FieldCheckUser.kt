/*
 * Room entity for the users table, keyed by email, holding the role, optional company and contract
 * links, a comma-separated permission list and per-user SMTP and IMAP settings.
 */
package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class FieldCheckUser(
    @PrimaryKey val email: String,
    val name: String,
    val password: String,
    val role: UserRole,
    val companyId: Long? = null,
    val contractId: String? = null,
    val permissions: String = "", // Comma separated features
    // SMTP Configuration for specific technician
    val smtpHost: String = "smtps.uhserver.com",
    val smtpPort: Int = 465,
    val smtpUsername: String = "",
    val smtpPasswordHash: String = "",
    val smtpUseSslTls: Boolean = true,
    val smtpIsSimulationMode: Boolean = false,
    // IMAP Configuration for specific technician
    val imapHost: String = "imap.uhserver.com",
    val imapPort: Int = 993,
    val imapUseSslTls: Boolean = true
) {
    /**
     * Recomputed on each read: " a, ,b " yields {a, b}.
     */
    val permissionSet: Set<String>
        get() = permissions.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()

    fun hasPermission(permission: String): Boolean {
        // Checked first, so these roles override any permission list.
        if (role == UserRole.ADMIN || role == UserRole.SUPER_ADMIN) return true
        // Only an all-whitespace string counts as unrestricted; "," is not blank but gives an
        // empty set, so it denies everything.
        return if (permissions.isBlank()) {
            true // By default techs have all permissions unless restricted
        } else {
            permissionSet.contains(permission)
        }
    }
}
