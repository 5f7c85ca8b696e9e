package com.example.firebase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.tasks.await
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

// This file holds the last portion of a larger repository class that handles Firestore and Storage work.
// It covers contract sequence numbers, record photo upload and reading, and id sanitising.
// Members used here, declared in other parts:
//   private fun companyDocument(companyId: String, name: String, documentId: String): DocumentReference
class FirebaseCloudRepository(
    private val context: Context,
    private val storage: FirebaseStorage
) {
    private suspend fun sequenceNumberForContract(
        original: String,
        remoteCompanyId: String,
        remoteContractId: String?
    ): String {
        // Keeps the text after the first dash, so "OBRA-0012" gives "0012"; with no dash, the
        // original is returned.
        val sequence = original.substringAfter("-", "")
        if (sequence.isBlank()) return original
        val contractId = remoteContractId?.takeIf { it.isNotBlank() } ?: return original
        val contractSnapshot = companyDocument(
            companyId = remoteCompanyId,
            name = "contratos",
            documentId = contractId
        ).get().await()
        val contractName = contractSnapshot.getString("nome")
            ?: contractSnapshot.getString("name")
            ?: return original
        val prefix = recordPrefix(contractName) ?: return original
        return "$prefix-$sequence"
    }

    private fun recordPrefix(source: String?): String? {
        if (source.isNullOrBlank()) return null
        // Keeps up to four letters or digits and pads with X, so "Rio Sul" gives "RIOS" and "A-1"
        // gives "A1XX".
        return source
            .uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .take(4)
            .padEnd(4, 'X')
            .takeIf { it.isNotBlank() }
    }

    private suspend fun uploadRecordPhotoIfExists(
        localPath: String?,
        remoteCompanyId: String,
        remoteContractId: String?,
        recordId: String,
        type: String
    ): Pair<String, String>? {
        if (localPath.isNullOrBlank()) return null
        val bytes = readUploadPhotoBytes(localPath)
        // An unreadable or empty local photo throws rather than uploading an empty object.
        require(bytes.isNotEmpty()) { "Foto local vazia ou inacessível para envio: $localPath" }
        // Records without a contract are stored under a "default" contract folder.
        val safeContractId = remoteContractId?.takeIf { it.isNotBlank() } ?: "default"
        val storagePath = "empresas/$remoteCompanyId/contratos/$safeContractId/registros/$recordId/$type.jpg"
        val ref = storage.reference.child(storagePath)
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
        ref.putBytes(bytes, metadata).await()
        val downloadUrl = ref.downloadUrl.await().toString()
        return storagePath to downloadUrl
    }

    private fun readPhotoBytes(localPath: String): ByteArray {
        val parsed = runCatching { Uri.parse(localPath) }.getOrNull()

        if (parsed != null && parsed.scheme.equals("content", ignoreCase = true)) {
            return context.contentResolver.openInputStream(parsed)?.use { it.readBytes() } ?: ByteArray(0)
        }

        if (parsed != null && parsed.scheme.equals("file", ignoreCase = true)) {
            val filePath = parsed.path ?: return ByteArray(0)
            val file = File(filePath)
            return if (file.exists() && file.length() > 0L) file.readBytes() else ByteArray(0)
        }

        val file = File(localPath)
        return if (file.exists() && file.length() > 0L) file.readBytes() else ByteArray(0)
    }

    private fun readUploadPhotoBytes(localPath: String): ByteArray {
        val originalBytes = readPhotoBytes(localPath)
        // Empty reads and files of at most 4 MiB are uploaded as read, without re-encoding.
        if (originalBytes.isEmpty() || originalBytes.size <= MAX_UPLOAD_PHOTO_BYTES) {
            return originalBytes
        }

        // Bytes that cannot be decoded as an image are returned unchanged, even above the size
        // limit.
        val source = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size) ?: return originalBytes
        val largestSide = maxOf(source.width, source.height)
        val bitmap = if (largestSide > MAX_UPLOAD_IMAGE_DIMENSION) {
            // Scales the longest side down to 1920 px, keeping aspect ratio; for example,
            // 4000×3000 gives scale 0.48 and becomes 1920×1440.
            val scale = MAX_UPLOAD_IMAGE_DIMENSION.toFloat() / largestSide.toFloat()
            val targetWidth = (source.width * scale).toInt().coerceAtLeast(1)
            val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        } else {
            source
        }

        var quality = UPLOAD_START_JPEG_QUALITY
        var compressed: ByteArray
        // Tries quality 82, 72, 62, 52 and 42, at most five passes; the last result is returned
        // even if it is still over 4 MiB.
        do {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            compressed = stream.toByteArray()
            quality -= 10
        } while (compressed.size > MAX_UPLOAD_PHOTO_BYTES && quality >= UPLOAD_MIN_JPEG_QUALITY)

        // The scaled copy is a separate bitmap only when resizing happened, so it is recycled
        // apart from the source.
        if (bitmap !== source) bitmap.recycle()
        source.recycle()
        return compressed
    }

    private fun recordStatusLabel(record: FieldCheckRecord): String {
        return when {
            record.status == RecordStatus.COMPLETED -> "CONCLUIDO"
            !record.checkInPhotoPath.isNullOrBlank() -> "ABERTO"
            else -> "RASCUNHO"
        }
    }

    /**
     * Every character outside A–Z, a–z, 0–9, '_' and '-' becomes '_', capped at 120 characters; an
     * empty input gets a timestamp id.
     */
    private fun String.sanitizeFirestoreId(): String {
        return this
            .replace("/", "_")
            .replace("\\", "_")
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .take(120)
            .ifBlank { System.currentTimeMillis().toString() }
    }

    private companion object {
        const val MAX_UPLOAD_PHOTO_BYTES = 4 * 1024 * 1024
        const val MAX_UPLOAD_IMAGE_DIMENSION = 1920
        const val UPLOAD_START_JPEG_QUALITY = 82
        const val UPLOAD_MIN_JPEG_QUALITY = 42
    }
}
