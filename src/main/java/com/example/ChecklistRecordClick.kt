/*
 * A no-argument function object holding the view model, a record and its demand, so a click
 * handler can pass both to openTechnicalDemandDraft.
 */
package com.example

import com.example.database.FieldCheckRecord
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel

/** Reopens an unfinished checklist record of a demand. */
internal class ChecklistRecordClick(
    private val viewModel: FieldCheckViewModel,
    private val record: FieldCheckRecord,
    private val demand: RemoteTechnicalDemand
) : () -> Unit {
    override fun invoke() {
        viewModel.openTechnicalDemandDraft(record, demand)
    }
}
