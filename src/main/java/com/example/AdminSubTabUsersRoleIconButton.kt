/*
 * Draws a drop-down arrow that flips isRoleExpanded on each tap. One tap opens the role menu bound
 * to that state, and the next tap closes it.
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
internal fun AdminSubTabUsersRoleIconButton(
    isRoleExpanded: MutableState<Boolean>
) {
    val onClick = remember {
        // Toggles the role menu
        fun() {
            isRoleExpanded.value = !isRoleExpanded.value
        }
    }
    IconButton(
        onClick = onClick,
        content = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) }
    )
}
