/*
 * Invokable action that writes true into the shared checklist-picker flag, showing the picker.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class ShowChecklistPickerAction(
    private val showChecklistPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showChecklistPicker.value = true
    }

}
