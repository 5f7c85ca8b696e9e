/*
 * Callback that sets the shared checklist-picker visibility flag to false when invoked.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class DismissChecklistPickerAction(
    private val showChecklistPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showChecklistPicker.value = false
    }

}
