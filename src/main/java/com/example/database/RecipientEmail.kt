package com.example.database

/**
 * Unlike FieldCheckUser, companyId is required here.
 */
data class RecipientEmail(
    val email: String,
    val companyId: Long 
)
