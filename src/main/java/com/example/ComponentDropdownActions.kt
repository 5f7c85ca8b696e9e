/*
 * Function objects for the component dropdown, each holding shared MutableState references: typing
 * stores the text and opens the list, the toggle flips it, and dismissing closes it. Because they
 * write those states, the composable that owns them recomposes.
 */
package com.example

import androidx.compose.runtime.MutableState

/** Typing in the component search field keeps the text and opens the list. */
internal class ComponentAnswerChangeAction(
    private val selectedComponent: MutableState<String>,
    private val showComponentDropdown: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(text: String) {
        selectedComponent.value = text
        showComponentDropdown.value = true
    }
}

internal class DropdownToggleAction(
    private val showComponentDropdown: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showComponentDropdown.value = !showComponentDropdown.value
    }
}

internal class DropdownDismissAction(
    private val showComponentDropdown: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showComponentDropdown.value = false
    }
}
