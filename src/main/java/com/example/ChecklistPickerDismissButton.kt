/*
 * Text button that closes the checklist picker by setting the shared flag false; the action is
 * remembered per state object, so recompositions reuse it.
 */
package com.example

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ChecklistPickerDismissButton(showChecklistPicker: MutableState<Boolean>) {
    TextButton(
        onClick = remember(showChecklistPicker) { DismissChecklistPickerAction(showChecklistPicker) },
        content = { Text("Fechar") }
    )
}
