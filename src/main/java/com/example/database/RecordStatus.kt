/*
 * Status values for a record: DRAFT or COMPLETED.
 */
package com.example.database

enum class RecordStatus {
    DRAFT, COMPLETED
}
