/*
 * Builds, sends and restores a JSON copy of the repository's companies, users, equipment,
 * recipients and records, and keeps the time of the last send in shared preferences so callers can
 * ask whether a new copy is due. generateBackupJson reads each table through the repository and
 * returns an indented JSON string. sendBackupEmail writes that string to a cache file, offers it
 * through a FileProvider URI in a share chooser, and then stamps the time that isBackupDue and
 * getLastBackupDateFormatted read. restoreBackupFromJson parses the same layout back into entities
 * in the order it was written and ends with the repository's seed step.
 */
package com.example.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.database.Company
import com.example.database.Equipment
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.RecordStatus
import com.example.database.UserRole
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton with no fields of its own; the only state it keeps between calls is the timestamp in
 * shared preferences.
 */
object BackupManager {
    /**
     * The preferences file and key are shared by isBackupDue, recordBackupSuccess and
     * getLastBackupDateFormatted, and the stored value is epoch milliseconds.
     */
    private const val PREFS_NAME = "backup_prefs"
    private const val KEY_LAST_BACKUP = "last_backup_timestamp"

    // Verifica se já passou 24 horas do último backup automático
    fun isBackupDue(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as 0, so the difference equals the current epoch time, far above a
        // day, and the first call on a fresh install returns true.
        val lastBackup = prefs.getLong(KEY_LAST_BACKUP, 0L)
        val currentTime = System.currentTimeMillis()
        // 24 * 60 * 60 is computed as Int and then multiplied by 1000L, giving the Long value
        // 86,400,000.
        val twentyFourHoursInMillis = 24 * 60 * 60 * 1000L
        // Example: a last backup at 10:00 gives false at 09:59 the next day and true from 10:00
        // on; if the clock is moved back before the stamp, the difference is negative and the
        // result stays false.
        return (currentTime - lastBackup) >= twentyFourHoursInMillis
    }

    // Marca o último backup
    fun recordBackupSuccess(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk in the background, but the new value is visible at once to later
        // reads of the same preferences in this process.
        prefs.edit().putLong(KEY_LAST_BACKUP, System.currentTimeMillis()).apply()
    }

    // Obtém a data do último backup formatada
    fun getLastBackupDateFormatted(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastBackup = prefs.getLong(KEY_LAST_BACKUP, 0L)
        // 0 is the same sentinel that isBackupDue reads as never backed up.
        if (lastBackup == 0L) return "Nunca"
        // The pattern is day first with a 24-hour clock, in the device's default locale.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        return sdf.format(Date(lastBackup))
    }

    // Exporta todas as tabelas do FieldCheck para JSON
    suspend fun generateBackupJson(repository: FieldCheckRepository): String {
        val backupObj = JSONObject()
        // Restore never reads backupVersion or generatedAt; they are only written into the file.
        backupObj.put("backupVersion", 1)
        backupObj.put("generatedAt", System.currentTimeMillis())

        // 1. Serializar Empresas
        val companiesArray = JSONArray()
        repository.getAllCompanies().forEach { comp ->
            val compObj = JSONObject()
            compObj.put("id", comp.id)
            compObj.put("name", comp.name)
            compObj.put("code", comp.code)
            compObj.put("planName", comp.planName)
            compObj.put("isFrozen", comp.isFrozen)
            companiesArray.put(compObj)
        }
        backupObj.put("companies", companiesArray)

        // 2. Serializar Usuários (sem senha nem senha SMTP: o arquivo é enviado para fora do aparelho)
        val usersArray = JSONArray()
        repository.getAllUsers().forEach { usr ->
            val usrObj = JSONObject()
            usrObj.put("email", usr.email)
            usrObj.put("name", usr.name)
            usrObj.put("role", usr.role.name)
            // JSONObject.NULL keeps the key in the output, and restoreBackupFromJson turns it back
            // into null through isNull.
            usrObj.put("companyId", usr.companyId ?: JSONObject.NULL)
            // The SMTP and IMAP settings are written without any password field, so a restore of
            // this file gets empty strings for both passwords.
            usrObj.put("smtpHost", usr.smtpHost)
            usrObj.put("smtpPort", usr.smtpPort)
            usrObj.put("smtpUsername", usr.smtpUsername)
            usrObj.put("smtpUseSslTls", usr.smtpUseSslTls)
            usrObj.put("smtpIsSimulationMode", usr.smtpIsSimulationMode)
            usrObj.put("imapHost", usr.imapHost)
            usrObj.put("imapPort", usr.imapPort)
            usrObj.put("imapUseSslTls", usr.imapUseSslTls)
            usersArray.put(usrObj)
        }
        backupObj.put("users", usersArray)

        // 3. Serializar Equipamentos
        val equipArray = JSONArray()
        repository.getAllEquipments().forEach { eq ->
            val eqObj = JSONObject()
            eqObj.put("id", eq.id)
            eqObj.put("name", eq.name)
            eqObj.put("city", eq.city)
            eqObj.put("state", eq.state)
            eqObj.put("description", eq.description)
            // companyId is written as a plain value here, and restore reads it with getLong, so it
            // must be present there.
            eqObj.put("companyId", eq.companyId)
            equipArray.put(eqObj)
        }
        backupObj.put("equipments", equipArray)

        // 4. Serializar Emails Destinatários
        val recipientsArray = JSONArray()
        repository.getAllRecipients().forEach { rec ->
            val recObj = JSONObject()
            recObj.put("email", rec.email)
            recObj.put("companyId", rec.companyId)
            recipientsArray.put(recObj)
        }
        backupObj.put("recipients", recipientsArray)

        // 5. Serializar Histórico de Registros
        val recordsArray = JSONArray()
        repository.getAllRecords().forEach { record ->
            val recordObj = JSONObject()
            recordObj.put("id", record.id)
            recordObj.put("sequenceNumber", record.sequenceNumber)
            recordObj.put("equipmentName", record.equipmentName)
            recordObj.put("companyId", record.companyId)
            recordObj.put("status", record.status.name)
            // Each nullable record field is written as JSONObject.NULL when absent, which matches
            // the isNull checks in restoreBackupFromJson.
            recordObj.put("checkInPhotoPath", record.checkInPhotoPath ?: JSONObject.NULL)
            recordObj.put("checkInTime", record.checkInTime ?: JSONObject.NULL)
            recordObj.put("checkInLatLon", record.checkInLatLon ?: JSONObject.NULL)
            recordObj.put("checkOutPhotoPath", record.checkOutPhotoPath ?: JSONObject.NULL)
            recordObj.put("checkOutTime", record.checkOutTime ?: JSONObject.NULL)
            recordObj.put("checkOutLatLon", record.checkOutLatLon ?: JSONObject.NULL)
            recordObj.put("isSynced", record.isSynced)
            recordsArray.put(recordObj)
        }
        backupObj.put("records", recordsArray)

        // The argument 4 indents nested values by four spaces per level.
        return backupObj.toString(4)
    }

    // Salva o JSON em arquivo temporário e abre o seletor para envio por email
    fun sendBackupEmail(context: Context, backupJson: String) {
        try {
            // The name has one-second resolution, so two sends in the same second write to the
            // same file.
            val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "fieldcheck_auto_backup_$dateStr.json"
            val backupFile = File(context.cacheDir, filename)
            backupFile.writeText(backupJson)

            // The authority must match a provider the app declares for the cache directory;
            // otherwise getUriForFile throws and the catch below shows the toast.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )

            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_SUBJECT, "Backup Automático Diário - FieldCheck ($dateStr)")
                putExtra(Intent.EXTRA_TEXT, "Prezado Administrador,\n\nSegue em anexo o arquivo de backup automático gerado pelo sistema FieldCheck.\n\nEste arquivo de segurança assegura que as empresas, os usuários credenciados e o histórico de registros não sejam perdidos nas próximas atualizações do aplicativo.")
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // The read grant lets the app the user picks open the content URI without access
                // to the cache directory.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(emailIntent, "Enviar Backup por E-mail")
            // NEW_TASK lets the chooser start even when the context passed in is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The timestamp below is set once the chooser is launched, whatever the user then does
            // in it, so isBackupDue returns false for the next 24 hours.
            context.startActivity(chooser)

            // Atualiza o último backup após abrir o seletor de email
            recordBackupSuccess(context)
        } catch (e: Exception) {
            // Any exception before the stamp leaves the timestamp unchanged, so isBackupDue keeps
            // returning true.
            Toast.makeText(context, "Erro ao preparar backup: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Lê o backup JSON e restaura as tabelas; retorna false em qualquer erro (um cancelamento é repassado)
    suspend fun restoreBackupFromJson(
        repository: FieldCheckRepository,
        backupJson: String
    ): Boolean {
        return try {
            // Text that is not a JSON object throws JSONException here, and the method returns
            // false.
            val backupObj = JSONObject(backupJson)

            // Restaurar Empresas
            if (backupObj.has("companies")) {
                // A missing section is skipped; sections are restored as companies, users,
                // equipment, recipients, records, the order generateBackupJson writes them.
                val array = backupObj.getJSONArray("companies")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // id, name and code are required; a missing one throws and ends the whole
                    // restore with false, while rows inserted before it stay inserted.
                    val comp = Company(
                        id = o.getLong("id"),
                        name = o.getString("name"),
                        code = o.getString("code"),
                        planName = o.optString("planName", "BRONZE"),
                        isFrozen = o.optBoolean("isFrozen", false)
                    )
                    repository.insertCompany(comp)
                }
            }

            // Restaurar Usuários
            if (backupObj.has("users")) {
                val array = backupObj.getJSONArray("users")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // isNull is true for a missing key as well as for JSON null, so both give a
                    // null companyId.
                    val usr = FieldCheckUser(
                        companyId = if (o.isNull("companyId")) null else o.getLong("companyId"),
                        email = o.getString("email"),
                        name = o.getString("name"),
                        password = o.optString("passwordHash", ""),
                        role = UserRole.valueOf(o.getString("role")),
                        smtpHost = o.optString("smtpHost", "smtps.uhserver.com"),
                        smtpPort = o.optInt("smtpPort", 465),
                        smtpUsername = o.optString("smtpUsername", ""),
                        smtpPasswordHash = o.optString("smtpPasswordHash", ""),
                        smtpUseSslTls = o.optBoolean("smtpUseSslTls", true),
                        smtpIsSimulationMode = o.optBoolean("smtpIsSimulationMode", false),
                        imapHost = o.optString("imapHost", "imap.uhserver.com"),
                        imapPort = o.optInt("imapPort", 993),
                        imapUseSslTls = o.optBoolean("imapUseSslTls", true)
                    )
                    repository.insertUser(usr)
                }
            }

            // Restaurar Equipamentos
            if (backupObj.has("equipments")) {
                val array = backupObj.getJSONArray("equipments")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // Every equipment field is required, with getString and getLong throwing when
                    // a key is missing.
                    val eq = Equipment(
                        id = o.getLong("id"),
                        name = o.getString("name"),
                        city = o.getString("city"),
                        state = o.getString("state"),
                        description = o.getString("description"),
                        companyId = o.getLong("companyId")
                    )
                    repository.insertEquipment(eq)
                }
            }

            // Restaurar Emails Destinatários
            if (backupObj.has("recipients")) {
                val array = backupObj.getJSONArray("recipients")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // Both fields are required; a recipient without companyId ends the restore.
                    val rec = RecipientEmail(
                        email = o.getString("email"),
                        companyId = o.getLong("companyId")
                    )
                    repository.insertRecipient(rec)
                }
            }

            // Restaurar Histórico de Registros
            if (backupObj.has("records")) {
                val array = backupObj.getJSONArray("records")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // Status must match a RecordStatus name; the six nullable fields come back as
                    // null when missing or JSON null, and isSynced defaults to false.
                    val record = FieldCheckRecord(
                        id = o.getLong("id"),
                        sequenceNumber = o.getString("sequenceNumber"),
                        equipmentName = o.getString("equipmentName"),
                        companyId = o.getLong("companyId"),
                        status = RecordStatus.valueOf(o.getString("status")),
                        checkInPhotoPath = if (o.isNull("checkInPhotoPath")) null else o.getString("checkInPhotoPath"),
                        checkInTime = if (o.isNull("checkInTime")) null else o.getLong("checkInTime"),
                        checkInLatLon = if (o.isNull("checkInLatLon")) null else o.getString("checkInLatLon"),
                        checkOutPhotoPath = if (o.isNull("checkOutPhotoPath")) null else o.getString("checkOutPhotoPath"),
                        checkOutTime = if (o.isNull("checkOutTime")) null else o.getLong("checkOutTime"),
                        checkOutLatLon = if (o.isNull("checkOutLatLon")) null else o.getString("checkOutLatLon"),
                        isSynced = o.optBoolean("isSynced", false)
                    )
                    repository.insertRecord(record)
                }
            }

            // Executa o seed do repositório, se necessário
            repository.seedIfNeeded()
            // true is returned only after every present section has been inserted and the seed
            // step has finished.
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels; this catch must come before
            // the Exception catch, since CancellationException is itself an Exception.
            throw e
        } catch (e: Exception) {
            // Rows inserted before the failing entry are not removed here.
            false
        }
    }
}
