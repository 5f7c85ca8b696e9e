package com.example

import com.example.database.Company

/**
 * Named `() -> Unit` callback for a company-list item.
 *
 * Holds the `onDeleteClick` / `comp` captured from the call-site and forwards `invoke()`
 * to `onDeleteClick(comp)`.
 */
internal class CompanyDeleteClick(
    private val onDeleteClick: (Company) -> Unit,
    private val comp: Company
) : () -> Unit {
    /**
     * The company is fixed at construction, so every invocation passes that same item.
     */
    override fun invoke() {
        onDeleteClick(comp)
    }
}
