/*
 * Renders a record's status as a small, bold, padded label.
 */
package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus

@Composable
fun RecordStatusLabel(record: FieldCheckRecord) {
    // Every status other than COMPLETED takes the else branch, so any new enum value would show as
    // a draft.
    val statusText = if (record.status == RecordStatus.COMPLETED) "CONCLUÍDO" else "RASCUNHO"
    Text(
        text = statusText,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        fontWeight = FontWeight.Bold
    )
}
