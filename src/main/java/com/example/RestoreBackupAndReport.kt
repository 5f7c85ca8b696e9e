/*
 * Restores the app from pasted backup JSON through the view model and reports the outcome with a
 * long toast.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.ui.FieldCheckViewModel
import com.example.utils.BackupManager

internal suspend fun restoreBackupAndReport(
    viewModel: FieldCheckViewModel,
    context: Context,
    restoreJsonText: MutableState<String>,
    showRestoreDialog: MutableState<Boolean>,
    lastBackupDate: MutableState<String>,
    isBackupDue: MutableState<Boolean>
) {
    // Trimming drops whitespace picked up when pasting.
    val jsonToRestore = restoreJsonText.value.trim()
    val success = viewModel.restoreBackupFromJson(jsonToRestore)
    // Only on success is the data reloaded, the dialog closed, the input cleared and the backup
    // status reread. On failure the dialog and text stay, so the JSON can be corrected.
    if (success) {
        Toast.makeText(context, "✅ Sistema Restaurado com Sucesso!", Toast.LENGTH_LONG).show()
        viewModel.reloadData()
        showRestoreDialog.value = false
        restoreJsonText.value = ""
        lastBackupDate.value = BackupManager.getLastBackupDateFormatted(context)
        isBackupDue.value = BackupManager.isBackupDue(context)
    } else {
        Toast.makeText(context, "❌ Falha ao restaurar: Código JSON inválido ou corrompido.", Toast.LENGTH_LONG).show()
    }
}
