/*
 * Renders the form for adding a recipient e-mail: a text field, an optional error line and an add
 * button. Typing writes straight into the view model's newRecipientEmail and clears recFormError.
 * What the field and the error line show comes from the newEmail and recError states passed in,
 * not from the view model. Pressing the button asks the view model to create the recipient and
 * then sets isAdding to false.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.FieldCheckViewModel

@Composable
internal fun AdminSubTabRecipientEmailsContent(
    viewModel: FieldCheckViewModel,
    newEmail: State<String>,
    recError: State<String?>,
    isAdding: MutableState<Boolean>
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Text change callback, recreated only when the view model instance changes
        val onValueChange = remember(viewModel) {
            fun(it: String) {
                viewModel.newRecipientEmail.value = it
                // Clearing the error on each keystroke hides an earlier validation message as soon
                // as the user edits the address.
                viewModel.recFormError.value = null
            }
        }
        OutlinedTextField(
            value = newEmail.value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-mail") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )
        val error = recError.value
        // When recError holds null, neither the error text nor its 4 dp spacer is composed, so the
        // field sits 16 dp above the button.
        if (error != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        val onClick = remember(viewModel) {
            fun() {
                viewModel.createRecipient()
                // isAdding is set false in the same click, once createRecipient returns, without
                // reading recError first.
                isAdding.value = false
            }
        }
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            content = { Text("Adicionar") }
        )
    }
}
