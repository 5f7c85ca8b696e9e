/*
 * Finalizes a field-check record and reports it. finalizeRecord reads the check-in and check-out
 * state and copies it into the draft. It moves each photo into a dated per-equipment folder under
 * a structured name, saves the record through the repository, clears the editing state and returns
 * to the dashboard. Then it tries a cloud send and, depending on the result and login state, falls
 * back to email. sendRecordEmailDirectly builds a Portuguese report with times, coordinates and
 * photo attachments, and sends it with the current user's SMTP settings or defaults.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.Company
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.utils.MailSender
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each ViewModel instance builds its own repository from the application context;
     * finalizeRecord uses it for record updates and company lookups.
     */
    private val repository = FieldCheckRepository(application)

    // Complete and finalize the record
    fun finalizeRecord(isSynced: Boolean = false) {
        // Without a draft there is nothing to finalize, so nothing is saved and no state is
        // cleared. The values are read here, before the coroutine starts, because the coroutine
        // later nulls these same fields.
        val draft = _editingDraftRecord.value ?: return
        val chickInPath = _checkInPhotoPath.value
        val checkInTime = _checkInTime.value
        val checkInLocation = _checkInLatLon.value
        
        val checkOutPath = _checkOutPhotoPath.value
        // A missing check-out time becomes the current time and a missing location becomes "0,0",
        // so the check-out side of the record is never null.
        val checkOutTime = _checkOutTime.value ?: System.currentTimeMillis()
        val checkOutLocation = _checkOutLatLon.value ?: "0,0"

        viewModelScope.launch {
            val finalRecord = draft.copy(
                checkInPhotoPath = chickInPath,
                checkInTime = checkInTime,
                checkInLatLon = checkInLocation,
                checkOutPhotoPath = checkOutPath,
                checkOutTime = checkOutTime,
                checkOutLatLon = checkOutLocation,
                isSynced = isSynced,
                hasSyncError = false
            )

            // Compute permanent photo file paths
            val user = _currentUser.value
            
            // Helper function to rename raw (temp) photos into permanent published names
            suspend fun computePublishedFileName(oldPath: String?, timestamp: Long, typePrefix: String): String? {
                // A null path stays null. A path whose file no longer exists is kept unchanged
                // rather than dropped.
                if (oldPath == null) return null
                val file = File(oldPath)
                if (!file.exists()) return oldPath
                
                // If it already has the published convention filename, keep it as is
                if (file.name.contains("_foto")) {
                    return oldPath
                }
                
                // Spaces are stripped before sanitizing, so "Bomba 3" becomes "Bomba3" in both the
                // folder name and the file name.
                val equipName = finalRecord.equipmentName.replace(" ", "")
                
                val date = Date(timestamp)
                val dateFormatStr = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
                val timeFormatStr = SimpleDateFormat("HHmmss", Locale.getDefault())
                val fileDateStr = dateFormatStr.format(date)
                val fileTimeStr = timeFormatStr.format(date)

                val userDir = File(getApplication<Application>().filesDir, "fieldcheck_photos")
                if (!userDir.exists()) userDir.mkdirs()

                val yyyy = SimpleDateFormat("yyyy", Locale.getDefault()).format(date)
                val mm = SimpleDateFormat("MM", Locale.getDefault()).format(date)
                val dd = SimpleDateFormat("dd", Locale.getDefault()).format(date)
                // Photos are grouped as Sites/<equipment>/yyyy/MM/dd, using the photo's own
                // timestamp rather than the save time.
                val equipDateDir = File(userDir, "Sites/${com.example.utils.PhotoProcessingUtils.sanitizeForFileName(equipName, "EQUIP")}/$yyyy/$mm/$dd")
                if (!equipDateDir.exists()) equipDateDir.mkdirs()

                val cleanEquipName = com.example.utils.PhotoProcessingUtils.sanitizeForFileName(equipName, "EQUIP")
                val recPrefix = recordPrefixForEquipment(
                    equipmentName = finalRecord.equipmentName,
                    companyId = finalRecord.companyId,
                    fallbackCompany = user?.let { repository.getCompanyById(it.companyId) },
                    selectedContractId = finalRecord.contractId.takeIf { it.isNotBlank() },
                    selectedContractName = finalRecord.contractName
                )
                // The name pattern is prefix-equipment_foto_TYPE_ddMMyyyy_HHmmss.jpg, so a
                // check-in taken at 14:30:15 ends in _CHECKIN_<date>_143015.jpg.
                val permName = "${recPrefix}-${cleanEquipName}_foto_${typePrefix}_${fileDateStr}_${fileTimeStr}.jpg"
                val permFile = File(equipDateDir, permName)

                try {
                    file.copyTo(permFile, overwrite = true)
                    // The temp file is deleted only after the copy exists and is non-empty. If the
                    // copy fails or throws, the record keeps pointing at the original temp file.
                    if (permFile.exists() && permFile.length() > 0) {
                        file.delete()
                        return permFile.absolutePath
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return oldPath
            }

            // A missing check-in time falls back to now, only to build the file name; the record
            // keeps its null check-in time.
            val namedCheckInPhoto = computePublishedFileName(chickInPath, checkInTime ?: System.currentTimeMillis(), "CHECKIN")
            val namedCheckOutPhoto = computePublishedFileName(checkOutPath, checkOutTime, "CHECKOUT")

            val recordWithPermanentPhotos = finalRecord.copy(
                checkInPhotoPath = namedCheckInPhoto,
                checkOutPhotoPath = namedCheckOutPhoto
            )

            // The record is persisted with the permanent paths before the tracking state is
            // cleared, so the saved record is complete when reloadData runs.
            repository.updateRecord(recordWithPermanentPhotos)

            // Finalize local tracking variables and exit screen
            _checkInPhotoPath.value = null
            _checkInTime.value = null
            _checkInLatLon.value = null
            _checkOutPhotoPath.value = null
            _checkOutTime.value = null
            _checkOutLatLon.value = null
            _editingDraftRecord.value = null
            _activeScreen.value = FieldCheckScreen.DASHBOARD
            reloadData()

            // When the cloud send fails for a logged-in user, the periodic email report is
            // evaluated instead. A user who is not logged in gets an immediate email whatever the
            // cloud result. A successful send for a logged-in user triggers no email.
            val cloudSyncSuccess = sendRecordToCloudIfPossible(recordWithPermanentPhotos)
            if (!cloudSyncSuccess && isUserLoggedIn.value) {
                // If cloud posting failed and the user is logged in, try a periodic email report as a fallback
                viewModelScope.launch { evaluatePeriodicEmailReport() }
            } else if (!isUserLoggedIn.value) {
                // Immediately send record email for offline logins
                viewModelScope.launch { sendRecordEmailDirectly(recordWithPermanentPhotos) }
            }
        }
    }

    /**
     * Returns false when there is no current user or no recipients; otherwise it returns
     * MailSender's result.
     */
    suspend fun sendRecordEmailDirectly(record: FieldCheckRecord): Boolean {
        val user = _currentUser.value ?: return false
        val recipientsList = _recipients.value
        val activeEmails = recipientsList.map { it.email }
        
        if (activeEmails.isEmpty()) return false

        val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // A missing check-in date becomes today's date, and missing times are shown as "00:00".
        val checkInDateStr = record.checkInTime?.let { dateFmt.format(Date(it)) } ?: dateFmt.format(Date())
        val checkInTimeStr = record.checkInTime?.let { timeFmt.format(Date(it)) } ?: "00:00"
        val checkOutTimeStr = record.checkOutTime?.let { timeFmt.format(Date(it)) } ?: "00:00"
        // Check-out coordinates take precedence over check-in coordinates, and a fixed default is
        // used when both are null.
        val latLonStr = record.checkOutLatLon ?: record.checkInLatLon ?: "-1.29336855, -47.90198758"
        
        // The text is split on the first comma and each part is trimmed. The "0,0" fallback from
        // finalizeRecord gives latitude "0" and longitude "0".
        val parts = latLonStr.split(",")
        val latStr = parts.getOrNull(0)?.trim() ?: "-1.29336855"
        val lonStr = parts.getOrNull(1)?.trim() ?: "-47.90198758"

        val subjectStr = "FieldCheck - Abertura do CA ${record.equipmentName}"
        // A blank user name falls back to the email address before it is formatted for display.
        val displayUserName = com.example.utils.PhotoProcessingUtils.formatNameFromEmail(user.name.ifBlank { user.email })
        
        val bodyStr = """
            O usuário $displayUserName realizou o registro
            
            Equipamento: ${record.equipmentName}
            
            Data: $checkInDateStr
            Hora Check-In: $checkInTimeStr
            Hora Check-Out: $checkOutTimeStr
            
            Latitude: $latStr
            Longitude: $lonStr
            
            Segue em anexo a foto do registro.
            
            FieldCheck - Registro Automatico
        """.trimIndent()

        val toAttach = mutableListOf<File>()
        // Only paths that still exist on disk are attached, check-in photo first, so the email can
        // go out with no attachments.
        record.checkInPhotoPath?.let { f -> if (File(f).exists()) toAttach.add(File(f)) }
        record.checkOutPhotoPath?.let { f -> if (File(f).exists()) toAttach.add(File(f)) }

        // A blank SMTP field falls back to a default or another user field, and a port of zero or
        // less becomes 465.
        val hostVal = user.smtpHost.ifBlank { "smtps.uhserver.com" }
        val portVal = if (user.smtpPort > 0) user.smtpPort else 465
        val usernameVal = user.smtpUsername.ifBlank { user.email }
        val passwordVal = user.smtpPasswordHash.ifBlank { user.password }
        val sslVal = user.smtpUseSslTls

        return MailSender.sendEmail(
            host = hostVal,
            port = portVal,
            username = usernameVal,
            password = passwordVal,
            useSslTls = sslVal,
            toEmails = activeEmails,
            subject = subjectStr,
            body = bodyStr,
            attachments = toAttach
        )
    }
}
