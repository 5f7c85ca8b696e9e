/*
 * Renders an input form for a new equipment or location entry, with name, city, state code and
 * optional description fields, followed by a save button. Each field displays the State passed in
 * but writes its edits straight to the matching view model field. The caller must pass States that
 * reflect those same fields, or typed text will not appear. Saving calls the view model's
 * createEquipment and then closes the form by clearing isAdding.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.FieldCheckViewModel

@Composable
internal fun EquipmentFormContent(
    viewModel: FieldCheckViewModel,
    newName: State<String>,
    newCity: State<String>,
    newState: State<String>,
    newDesc: State<String>,
    isAdding: MutableState<Boolean>,
    operationPointLabel: String
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        OutlinedTextField(
            value = newName.value,
            onValueChange = { viewModel.newEquipmentName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome do Local / Equipamento", fontWeight = FontWeight.Bold) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )
        Spacer(modifier = Modifier.height(10.dp))
        // City and state share the row by weight: after the 10dp gap, city takes 1.5/2.2, about
        // 68%, and the state code takes the rest.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = newCity.value,
                onValueChange = { viewModel.newEquipmentCity.value = it },
                modifier = Modifier.weight(1.5f),
                label = { Text("Cidade") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
            // Input is uppercased on every keystroke, so typing "sp" stores "SP"; length is not
            // limited.
            OutlinedTextField(
                value = newState.value,
                onValueChange = { viewModel.newEquipmentState.value = it.uppercase() },
                modifier = Modifier.weight(0.7f),
                label = { Text("UF") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Unlike the other fields this one is not singleLine, so longer descriptions wrap.
        OutlinedTextField(
            value = newDesc.value,
            onValueChange = { viewModel.newEquipmentDescription.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descrição (Opcional)") },
            shape = RoundedCornerShape(8.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        // isAdding is cleared right after createEquipment returns, with no check of any result, so
        // the form always closes on click.
        Button(
            onClick = {
                viewModel.createEquipment()
                isAdding.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp)
        ) {
            // The caller's label completes the button text, for example "Salvar Equipamento".
            Text("Salvar $operationPointLabel", fontWeight = FontWeight.Bold)
        }
    }
}
