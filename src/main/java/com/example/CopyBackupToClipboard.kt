/*
 * Copies the view model's backup JSON to the clipboard as plain text and confirms with a short
 * toast.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.ui.FieldCheckViewModel

internal suspend fun copyBackupToClipboard(
    viewModel: FieldCheckViewModel,
    clipboardManager: ClipboardManager,
    context: Context
) {
    val jsonStr = viewModel.generateBackupJson()
    clipboardManager.setText(AnnotatedString(jsonStr))
    // The toast runs after setText, so it shows only if copying did not throw.
    Toast.makeText(context, "Código de backup copiado para a Área de Transferência!", Toast.LENGTH_SHORT).show()
}
