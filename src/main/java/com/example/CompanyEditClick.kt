package com.example

import com.example.database.Company

/**
 * Named `() -> Unit` callback for a company-list item.
 *
 * Holds the `onEditClick` / `comp` captured from the call-site and forwards `invoke()`
 * to `onEditClick(comp)`.
 */
internal class CompanyEditClick(
    private val onEditClick: (Company) -> Unit,
    private val comp: Company
) : () -> Unit {
    /**
     * Each instance binds one company, so each list item gets its own callback.
     */
    override fun invoke() {
        onEditClick(comp)
    }
}
