/*
 * A callback that hides the component picker by setting its shared visibility flag to false.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class HideComponentPicker(
    private val showComponentPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showComponentPicker.value = false
    }
}
