/*
 * Invokable action that writes false into the shared checklist-picker flag, hiding the picker.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class HideChecklistPickerAction(
    private val showChecklistPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showChecklistPicker.value = false
    }

}
