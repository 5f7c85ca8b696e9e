/*
 * Draws the SMTP fields for a new member from plain values passed in, and every edit writes
 * straight to the matching view-model state. The fields show new text only after the caller reads
 * those states again and passes them back in, so the caller must collect them.
 */
package com.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.FieldCheckViewModel

/** The new member's SMTP settings; each edit goes to the view model's field. */
@Composable
internal fun AdminSubTabUsersSmtpFields(
    viewModel: FieldCheckViewModel,
    newUserSmtpHost: String,
    newUserSmtpPort: String,
    newUserSmtpUsername: String,
    newUserSmtpPassword: String,
    newUserSmtpUseSsl: Boolean
) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        OutlinedTextField(newUserSmtpHost, { viewModel.newUserSmtpHost.value = it }, Modifier.fillMaxWidth(), label = { Text("Servidor SMTP") }, singleLine = true)
        // The port stays text here; nothing in this function parses or checks it.
        OutlinedTextField(newUserSmtpPort, { viewModel.newUserSmtpPort.value = it }, Modifier.fillMaxWidth(), label = { Text("Porta") }, singleLine = true)
        OutlinedTextField(newUserSmtpUsername, { viewModel.newUserSmtpUsername.value = it }, Modifier.fillMaxWidth(), label = { Text("Usuário SMTP") }, singleLine = true)
        OutlinedTextField(newUserSmtpPassword, { viewModel.newUserSmtpPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Senha SMTP") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch likewise writes its new value to the view model instead of holding it
            // locally.
            Switch(checked = newUserSmtpUseSsl, onCheckedChange = { viewModel.newUserSmtpUseSsl.value = it })
            Text("Usar SSL", Modifier.padding(start = 8.dp))
        }
    }
}
