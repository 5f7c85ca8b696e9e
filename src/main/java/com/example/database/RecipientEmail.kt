/*
 * Recipients table row; the composite key allows one address per company.
 */
package com.example.database

import androidx.room.Entity

@Entity(tableName = "recipients", primaryKeys = ["email", "companyId"])
data class RecipientEmail(
    val email: String,
    val companyId: Long 
)
