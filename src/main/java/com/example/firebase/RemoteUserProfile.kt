/*
 * Holds one user's profile as an immutable value: identity, role, company details and frozen flag,
 * plus optional contract, permission, access and device fields.
 */
package com.example.firebase

/**
 * As a data class it compares by every property, so profiles differing only in a device field are
 * unequal. Only the first eight parameters are required; the rest fall back to their defaults.
 */
data class RemoteUserProfile(
    val uid: String,
    val email: String,
    val name: String,
    val role: String,
    val companyId: String,
    val companyName: String,
    val companyPlan: String,
    val companyFrozen: Boolean,
    val operationPointType: String = "equipamento",
    val contractId: String = "",
    val contractIds: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
    val accessType: String = "",
    val deviceStatus: String = "",
    val deviceId: String = "",
    val devicePendingId: String = "",
    val deviceLabel: String = "",
    val devicePendingLabel: String = ""
)
