/*
 * Builds the backup JSON from the view model, hands it to BackupManager to send by e-mail, then
 * copies the last-backup date and due flag into the caller's Compose state.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.FieldCheckViewModel
import com.example.utils.BackupManager

internal suspend fun sendBackupEmailAndRefresh(
    viewModel: FieldCheckViewModel,
    context: Context,
    lastBackupDate: MutableState<String>,
    isBackupDue: MutableState<Boolean>
) {
    val backupJson = viewModel.generateBackupJson()
    // Dispara e-mail de backup
    BackupManager.sendBackupEmail(context, backupJson)
    
    // Atualiza status após a intenção de backup
    lastBackupDate.value = BackupManager.getLastBackupDateFormatted(context)
    isBackupDue.value = BackupManager.isBackupDue(context)
}
