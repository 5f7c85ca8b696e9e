/*
 * Renders a Compose form for registering a new user, with name, e-mail, password and role inputs,
 * a collapsible SMTP section, a validation message and a submit button. Field values are read from
 * State parameters, but edits are written straight into the matching holders on the view model, so
 * typed text appears once it comes back through those parameters. The role menu's open flag
 * belongs to the caller, while the SMTP section's visibility is remembered locally. The SMTP
 * values are collected here from view model flows and passed to AdminSubTabUsersSmtpFields.
 * Submitting calls viewModel.createUser(), and any message it produces is shown through
 * userFormError.
 */
package com.example

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.ui.FieldCheckViewModel

/**
 * Reads from the State parameters and writes through viewModel. The only parameter it writes back
 * to is isRoleExpanded, which the dropdown opens and closes. currentUser decides which roles the
 * menu offers, and a null user counts as neither ADMIN nor SUPER_ADMIN.
 */
@Composable
fun AdminSubTabUsersContent(
    viewModel: FieldCheckViewModel,
    newUserName: State<String>,
    newUserEmail: State<String>,
    newUserPassword: State<String>,
    newUserRole: State<UserRole>,
    isRoleExpanded: MutableState<Boolean>,
    currentUser: State<FieldCheckUser?>,
    userFormError: State<String?>
) {
    // Stacks every control vertically at full width, with a 12dp gap above the first field.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        
        // Nome
        OutlinedTextField(
            value = newUserName.value,
            onValueChange = { viewModel.newUserName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome Completo *") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )
        
        // The 10dp spacers give the four inputs even spacing.
        Spacer(modifier = Modifier.height(10.dp))
        
        // Email
        OutlinedTextField(
            value = newUserEmail.value,
            onValueChange = { viewModel.newUserEmail.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-mail / Login *") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )
        
        // The password field is single-line and does not mask its text with a visual
        // transformation.
        Spacer(modifier = Modifier.height(10.dp))
        
        // Senha padrão
        OutlinedTextField(
            value = newUserPassword.value,
            onValueChange = { viewModel.newUserPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Senha Inicial *") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )
        
        Spacer(modifier = Modifier.height(10.dp))
        
        // Seleção de nível hierárquico
        Box {
            // Read-only, with a no-op onValueChange. The role can change only through the
            // dropdown items below. The else branch labels TECNICO and any other role
            // as the technician.
            OutlinedTextField(
                value = when (newUserRole.value) {
                    UserRole.SUPER_ADMIN -> "Developer do App (Super Admin)"
                    UserRole.ADMIN -> "Administrador/Contratante"
                    else -> "Técnico de Campo"
                },
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nível de Acesso *") },
                readOnly = true,
                trailingIcon = {
                    IconButton(onClick = { isRoleExpanded.value = !isRoleExpanded.value }) {
                        // The whole field is read-only, so this icon is the only way to open the
                        // menu. Its onClick flips the flag, so tapping it while the menu is open
                        // closes it.
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Expandir")
                    }
                },
                shape = RoundedCornerShape(8.dp)
            )
            
            // Each item sets the new role on the view model and then clears the expanded flag, so
            // the menu closes after a choice. Tapping outside the menu clears the flag through
            // onDismissRequest.
            DropdownMenu(
                expanded = isRoleExpanded.value,
                onDismissRequest = { isRoleExpanded.value = false }
            ) {
                // Técnico de Campo (sempre permitido criar)
                DropdownMenuItem(
                    text = { Text("Técnico de Campo") },
                    onClick = {
                        viewModel.newUserRole.value = UserRole.TECNICO
                        isRoleExpanded.value = false
                    }
                )
                
                // Administrador/Contratante (permitido se o logado não for apenas Administrador)
                if (currentUser.value?.role != UserRole.ADMIN) {
                    // Hidden only when the logged-in role is exactly ADMIN. A TECNICO, a
                    // SUPER_ADMIN or a null user (whose role comes out as null) all see this item.
                    // An ADMIN therefore gets a single choice, TECNICO.
                    DropdownMenuItem(
                        text = { Text("Administrador/Contratante") },
                        onClick = {
                            viewModel.newUserRole.value = UserRole.ADMIN
                            isRoleExpanded.value = false
                        }
                    )
                }
                
                // Super Admin (permitido se o logado for Developer/SuperAdmin)
                if (currentUser.value?.role == UserRole.SUPER_ADMIN) {
                    // Shown only to a SUPER_ADMIN. A null user yields null, which never equals
                    // SUPER_ADMIN, so the item stays hidden. A SUPER_ADMIN sees all three items,
                    // and a TECNICO or null user sees two.
                    DropdownMenuItem(
                        text = { Text("Developer do App (Super Admin)") },
                        onClick = {
                            viewModel.newUserRole.value = UserRole.SUPER_ADMIN
                            isRoleExpanded.value = false
                        }
                    )
                }
            }
        }

        // Recolhível: Configurações SMTP
        var isSmtpVisible by remember { mutableStateOf(false) }
        // The SMTP values are collected here even while the section is collapsed. They live in the
        // view model, so anything typed survives collapsing and expanding the section.
        val newUserSmtpHost by viewModel.newUserSmtpHost.collectAsStateWithLifecycle()
        val newUserSmtpPort by viewModel.newUserSmtpPort.collectAsStateWithLifecycle()
        val newUserSmtpUsername by viewModel.newUserSmtpUsername.collectAsStateWithLifecycle()
        val newUserSmtpPassword by viewModel.newUserSmtpPassword.collectAsStateWithLifecycle()
        val newUserSmtpUseSsl by viewModel.newUserSmtpUseSsl.collectAsStateWithLifecycle()

        // The 12dp spacer separates the role selector from the SMTP header.
        Spacer(modifier = Modifier.height(12.dp))
        // clickable comes before background and padding, so the whole rounded strip toggles the
        // section, including its padding. The background uses surfaceVariant at half alpha.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { isSmtpVisible = !isSmtpVisible }
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Groups the icon and the title on the left. SpaceBetween pushes the arrow to the far
            // right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative icon with a null contentDescription, so accessibility services skip
                // it.
                Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                // Bold bodyMedium title for the collapsible header.
                Text("Configurações SMTP de Envio", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            }
            // Points up while the section is open and down while it is closed, following
            // isSmtpVisible.
            Icon(if (isSmtpVisible) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp))
        }

        // AnimatedVisibility animates the fields in and out, and removes them from composition
        // once they are hidden.
        AnimatedVisibility(visible = isSmtpVisible) {
            // Passes the collected snapshot values along with the view model, so the child can
            // write edits back.
            AdminSubTabUsersSmtpFields(viewModel, newUserSmtpHost, newUserSmtpPort, newUserSmtpUsername, newUserSmtpPassword, newUserSmtpUseSsl)
        }

        // Erro validação
        if (userFormError.value != null) {
            // The spacer and the message are composed only when userFormError holds a value, so
            // the layout does not reserve an empty gap.
            Spacer(modifier = Modifier.height(8.dp))
            // Shown in the theme's error color, bold, at bodySmall size, and indented 4dp to line
            // up with the field edges.
            Text(
                text = userFormError.value!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }
        
        // Leaves 16dp of space above the submit button.
        Spacer(modifier = Modifier.height(16.dp))
        
        // Botão Submit
        Button(
            onClick = { viewModel.createUser() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp)
        ) {
            // The button passes nothing from this form to createUser(). Whatever values it uses
            // come from the view model, and the outcome reaches this form only through its
            // parameters.
            Text("Cadastrar Novo Membro", fontWeight = FontWeight.ExtraBold)
        }
    }
}
