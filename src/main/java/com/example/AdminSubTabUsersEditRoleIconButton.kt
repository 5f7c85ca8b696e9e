/*
 * Draws the drop-down arrow that opens and closes the role menu for editing a user by flipping
 * isEditRoleExpanded. Choosing a role in the dropdown menu sets the same state back to false.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun AdminSubTabUsersEditRoleIconButton(
    isEditRoleExpanded: MutableState<Boolean>
) {
    val onClick = remember {
        // Toggles the role menu
        fun() {
            isEditRoleExpanded.value = !isEditRoleExpanded.value
        }
    }
    IconButton(
        onClick = onClick,
        content = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) }
    )
}
