/*
 * Room entity for a row of the companies table. The plan is stored as a name string and turned
 * into a CompanyPlan each time it is read.
 */
package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "companies")
data class Company(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val code: String,
    val planName: String = "STANDARD",
    val isFrozen: Boolean = false,
    val operationPointType: String = "equipamento"
) {
    /**
     * This is recomputed on every read, so unknown or legacy names in planName resolve as fromId
     * maps them. For example, "gold" gives ENTERPRISE.
     */
    val plan: CompanyPlan
        get() = CompanyPlan.fromId(planName)
}
