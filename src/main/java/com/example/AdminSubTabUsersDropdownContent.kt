/*
 * Renders role choices as menu items for a dropdown. Each click writes its role into the view
 * model's newUserRole state and then sets the shared isRoleExpanded flag to false, closing the
 * menu. The caller owns both states, and this class only writes them.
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
import com.example.ui.FieldCheckViewModel

// Role entries of the new-user role dropdown; only a super admin may hand out SUPER_ADMIN.
internal class AdminSubTabUsersDropdownContent(
    private val viewModel: FieldCheckViewModel,
    private val currentUser: State<FieldCheckUser?>,
    private val isRoleExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // Reading the user here ties the item list to that state, so a change of signed-in user
        // recomposes and adds or drops the first item.
        val currentUser = currentUser.value
        // A null user or any other role sees only ADMIN and TECNICO.
        if (currentUser?.role == UserRole.SUPER_ADMIN) {
            // The click lambda is remembered per viewModel instance, so recompositions reuse it
            // until the view model changes.
            DropdownMenuItem(
                text = { Text(UserRole.SUPER_ADMIN.name) },
                onClick =
                    remember(viewModel) {
                        {
                            viewModel.newUserRole.value = UserRole.SUPER_ADMIN
                            isRoleExpanded.value = false
                        }
                    },
            )
        }
        DropdownMenuItem(
            text = { Text(UserRole.ADMIN.name) },
            onClick =
                remember(viewModel) {
                    {
                        viewModel.newUserRole.value = UserRole.ADMIN
                        // Clearing the flag after the role is set closes the menu once a choice is
                        // made; without it the menu would stay open.
                        isRoleExpanded.value = false
                    }
                },
        )
        DropdownMenuItem(
            text = { Text(UserRole.TECNICO.name) },
            onClick =
                remember(viewModel) {
                    {
                        viewModel.newUserRole.value = UserRole.TECNICO
                        isRoleExpanded.value = false
                    }
                },
        )
    }
}
