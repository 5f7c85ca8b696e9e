package com.example.firebase

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.security.MessageDigest
import kotlinx.coroutines.tasks.await

class FirebaseCloudRepository(private val context: Context) {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    private fun companyCollection(companyId: String, name: String) =
        db.collection("empresas").document(companyId).collection(name)

    private fun companyDocument(companyId: String, name: String, docId: String) =
        companyCollection(companyId, name).document(docId)

    private fun currentDeviceRawId(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
        if (androidId.isNotBlank()) return androidId
        // Devices of the same model share this fallback, so they hash to the same id.
        return "${Build.MANUFACTURER}-${Build.MODEL}-${Build.DEVICE}"
    }

    // SHA-256 hex digest of the raw device id, so the stored id does not expose it directly
    private fun currentDeviceId(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(currentDeviceRawId().toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun currentDeviceLabel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // For example, "samsung" and "SM-A105" give "Samsung SM-A105". If both are blank, the
        // label is "Android".
        return listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android" }
    }

    private fun normalizeRemoteRole(value: Any?): String {
        val raw = value?.toString().orEmpty().trim().uppercase()
            .replace("É", "E")
            .replace("Ê", "E")
            .replace("Á", "A")
            .replace("Ã", "A")
            .replace("Í", "I")
            .replace("Ó", "O")
            .replace("Ú", "U")

        // A blank role counts as TECNICO. Unknown values pass through uppercased, without accents.
        return when (raw) {
            "SUPER_ADMIN", "SUPER ADMIN", "SUPERADMIN" -> "SUPER_ADMIN"
            "ADMIN", "ADMINISTRADOR", "ADMINISTRADOR DA EMPRESA" -> "ADMIN"
            "TECNICO", "TECNICO DE CAMPO", "TECNICO APP" -> "TECNICO"
            else -> raw.ifBlank { "TECNICO" }
        }
    }

    private suspend fun enforceTechnicianDeviceBinding(
        uid: String,
        companyId: String,
        data: Map<String, Any?>
    ) {
        // With no company there is no user document to check, so the binding is skipped.
        if (companyId.isBlank()) return

        val currentDeviceId = currentDeviceId()
        val currentLabel = currentDeviceLabel()
        val approvedDeviceId = data["deviceId"] as? String ?: ""
        val pendingDeviceId = data["devicePendingId"] as? String ?: ""
        val status = (data["deviceStatus"] as? String ?: "").lowercase()

        // Only an approved binding to this same device returns normally. It refreshes the
        // last-seen time and label, and login goes on.
        if (status == "approved" && approvedDeviceId == currentDeviceId) {
            companyDocument(companyId, "usuarios", uid).set(
                mapOf(
                    "deviceLastSeenAt" to FieldValue.serverTimestamp(),
                    "deviceLabel" to currentLabel
                ),
                SetOptions.merge()
            ).await()
            return
        }

        // Bound to a different device: throw before any write, so the approved binding and any
        // pending request stay untouched.
        if (approvedDeviceId.isNotBlank() && approvedDeviceId != currentDeviceId) {
            throw IllegalStateException(
                "Este técnico já está vinculado a outro celular. Solicite ao administrador para desvincular antes de entrar neste aparelho."
            )
        }

        // Any other state (no binding, pending, or unlinked) records this device as the pending
        // request, replacing one from another device. It then always throws, so login waits for
        // approval.
        companyDocument(companyId, "usuarios", uid).set(
            mapOf(
                "devicePendingId" to currentDeviceId,
                "devicePendingLabel" to currentLabel,
                "devicePendingModel" to Build.MODEL.orEmpty(),
                "devicePendingManufacturer" to Build.MANUFACTURER.orEmpty(),
                "devicePendingRequestedAt" to FieldValue.serverTimestamp(),
                "deviceLastLoginAttemptAt" to FieldValue.serverTimestamp(),
                "deviceStatus" to "pending"
            ),
            SetOptions.merge()
        ).await()

        // This only picks the message. The pending fields were rewritten above either way.
        val alreadyPending = status == "pending" && pendingDeviceId == currentDeviceId
        val message = if (alreadyPending) {
            "Este celular ainda está aguardando liberação no painel web."
        } else {
            "Primeiro acesso registrado. Aguarde o administrador liberar este celular no cadastro do usuário."
        }
        throw IllegalStateException(message)
    }

    suspend fun loadCurrentUserProfile(): RemoteUserProfile? {
        val user = auth.currentUser ?: return null
        // If the profile fails to load, sign out, so no Firebase session is left without a
        // profile.
        return try {
            loadProfileForFirebaseUser(user.uid, user.email.orEmpty())
        } catch (error: Exception) {
            auth.signOut()
            throw error
        }
    }

    suspend fun login(email: String, password: String): RemoteUserProfile {
        val result = auth.signInWithEmailAndPassword(email, password).await()
        val user = result.user ?: error("Login não retornou usuário.")
        return try {
            loadProfileForFirebaseUser(user.uid, user.email ?: email)
        } catch (error: Exception) {
            auth.signOut()
            throw error
        }
    }

    fun logout() {
        auth.signOut()
    }

    fun observeCurrentUserDeviceBinding(
        companyId: String,
        uid: String,
        onRevoked: (String) -> Unit
    ): ListenerRegistration? {
        if (companyId.isBlank() || uid.isBlank()) return null
        // Computed once. Each snapshot is compared against this id.
        val currentDeviceId = currentDeviceId()

        return companyDocument(companyId, "usuarios", uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener
                val data = snapshot.data.orEmpty()
                val role = normalizeRemoteRole(data["role"] ?: data["tipo"])
                // Only technicians are bound to a device. Other roles are never signed out here.
                if (role != "TECNICO") return@addSnapshotListener

                val status = (data["deviceStatus"] as? String ?: "").lowercase()
                val approvedDeviceId = data["deviceId"] as? String ?: ""
                val stillApproved = status == "approved" && approvedDeviceId == currentDeviceId

                if (!stillApproved) {
                    auth.signOut()
                    // A different approved id means another phone took the binding. No id, or
                    // "unlinked", means the admin removed it.
                    val message = if (approvedDeviceId.isNotBlank() && status != "unlinked") {
                        "Este usuário foi vinculado a outro celular. Solicite acesso ao administrador web."
                    } else {
                        "Seu celular foi desvinculado pelo administrador web."
                    }
                    onRevoked(message)
                }
            }
    }

}
