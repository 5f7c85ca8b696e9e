/*
 * Adds the role choices for editing a user to an enclosing column, such as a dropdown menu's
 * content. Each item writes its role into editUserRole and sets isEditRoleExpanded false, which
 * closes the menu that the edit-role icon button opens.
 */
package com.example

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.database.FieldCheckUser
import com.example.database.UserRole

@Composable
internal fun ColumnScope.AdminSubTabUsersDropdownMenu(
    currentUser: State<FieldCheckUser?>,
    editUserRole: MutableState<UserRole>,
    isEditRoleExpanded: MutableState<Boolean>
) {
    // Only a super admin may grant the super admin role
    if (currentUser.value
            ?.role == UserRole.SUPER_ADMIN
    ) {
        // remember has no keys, so the handlers keep the editUserRole and isEditRoleExpanded
        // objects passed on first composition.
        val onSuperAdminClick = remember {
            fun() {
                editUserRole.value = UserRole.SUPER_ADMIN
                isEditRoleExpanded.value = false
            }
        }
        DropdownMenuItem(
            text = { Text("Super Admin") },
            onClick = onSuperAdminClick
        )
    }
    // Administrador and Técnico are always listed, so a null current user or any role other than
    // SUPER_ADMIN sees only these two items.
    val onAdminClick = remember {
        fun() {
            editUserRole.value = UserRole.ADMIN
            isEditRoleExpanded.value = false
        }
    }
    DropdownMenuItem(
        text = { Text("Administrador") },
        onClick = onAdminClick
    )
    val onTecnicoClick = remember {
        fun() {
            editUserRole.value = UserRole.TECNICO
            isEditRoleExpanded.value = false
        }
    }
    DropdownMenuItem(
        text = { Text("Técnico") },
        onClick = onTecnicoClick
    )
}
