/*
 * Fixed set of subscription plans with their limits on users, equipment and retention days. A
 * lookup turns a stored plan name, current or legacy, into one of these plans.
 */
package com.example.database

enum class CompanyPlan(
    val idStr: String,
    val displayName: String,
    val maxUsers: Int,
    val maxEquipments: Int,
    val retentionDays: Int,
    val storageLimitGb: Int? = null
) {
    STANDARD("STANDARD", "Standard", 5, 10, 7),
    PROFESSIONAL("PROFESSIONAL", "Professional", 10, 20, 15),
    ENTERPRISE("ENTERPRISE", "Enterprise", 30, 50, 30),
    /**
     * Only INFINITY sets storageLimitGb (100), and the other plans leave it null. INFINITY's other
     * three limits are Int.MAX_VALUE.
     */
    INFINITY("INFINITY", "Infinity", Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, 100);

    /**
     * The email limit always equals the user limit, for example 5 for STANDARD.
     */
    val maxEmails: Int
        get() = maxUsers

    companion object {
        fun fromId(id: String): CompanyPlan {
            // Matching ignores case, so "professional" finds PROFESSIONAL. Any name that is
            // neither current nor legacy falls back to STANDARD rather than failing.
            val normalizedId = id.uppercase()
            // Legacy plan names map onto the current plans
            return values().find { it.idStr == normalizedId } ?: when (normalizedId) {
                "BRONZE" -> STANDARD
                "SILVER" -> PROFESSIONAL
                "GOLD" -> ENTERPRISE
                "PLATINUM" -> ENTERPRISE
                else -> STANDARD
            }
        }
    }
}
