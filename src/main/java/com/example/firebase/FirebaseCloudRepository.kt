/*
 * Signs users in with Firebase Auth, builds their profile from Firestore, and keeps a technician's
 * login tied to one approved device. It also reads company data and maps each loosely keyed
 * document into a remote model, and uploads check records and photos to Storage. Company data
 * lives under "empresas/{companyId}" and is reached through companyCollection and companyDocument,
 * while the top-level "usuarios" collection serves as the first profile lookup. login and
 * loadCurrentUserProfile load the profile after sign-in and sign the user out again when that load
 * throws. Loaders try several Portuguese and English keys per field before a default, and
 * uploadRecord writes a base document, then photos, then the full payload.
 */
package com.example.firebase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.tasks.await
import org.json.JSONArray

/**
 * The context is used to read the secure Android id and to open content URIs through its content
 * resolver when photos are read for upload.
 */
class FirebaseCloudRepository(private val context: Context) {
    /**
     * The default Auth, Firestore and Storage instances are shared by every method, so a signOut
     * from one path, such as the binding listener, ends the session the other methods see.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    /**
     * Builds "empresas/{companyId}/{name}". For example, companyId "c1" with name "registros"
     * gives empresas/c1/registros, and the document variant appends the document id.
     */
    private fun companyCollection(companyId: String, name: String) =
        db.collection("empresas").document(companyId).collection(name)

    private fun companyDocument(companyId: String, name: String, documentId: String) =
        companyCollection(companyId, name).document(documentId)

    /**
     * Prefers the secure Android id; when that is blank it falls back to a
     * "manufacturer-model-device" string built from Build, so the result is never empty.
     */
    private fun currentDeviceRawId(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
        if (androidId.isNotBlank()) return androidId
        return "${Build.MANUFACTURER}-${Build.MODEL}-${Build.DEVICE}"
    }

    // SHA-256 hex digest of the raw device id, so the stored id does not expose it directly
    private fun currentDeviceId(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(currentDeviceRawId().toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes formats as two lowercase hex digits, so the id is always 64
        // characters and equal raw ids give equal stored ids.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds the readable label written next to the device id. For example, manufacturer "acme"
     * and model "X1" give "Acme X1"; blank parts are dropped, and "Android" is used when both are
     * blank.
     */
    private fun currentDeviceLabel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        return listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android" }
    }

    /**
     * Accented capitals are folded after upper-casing, so "Técnico de campo" becomes "TECNICO DE
     * CAMPO" and maps to "TECNICO". A null or blank value also yields "TECNICO", and an unknown
     * role such as "gerente" is kept as "GERENTE".
     */
    private fun normalizeRemoteRole(value: Any?): String {
        val raw = value?.toString().orEmpty().trim().uppercase()
            .replace("É", "E")
            .replace("Ê", "E")
            .replace("Á", "A")
            .replace("Ã", "A")
            .replace("Í", "I")
            .replace("Ó", "O")
            .replace("Ú", "U")

        return when (raw) {
            "SUPER_ADMIN", "SUPER ADMIN", "SUPERADMIN" -> "SUPER_ADMIN"
            "ADMIN", "ADMINISTRADOR", "ADMINISTRADOR DA EMPRESA" -> "ADMIN"
            "TECNICO", "TECNICO DE CAMPO", "TECNICO APP" -> "TECNICO"
            else -> raw.ifBlank { "TECNICO" }
        }
    }

    /**
     * Returns normally only when the company id is blank or the stored binding is approved for
     * this device; every other path throws. Login therefore fails until an administrator approves
     * the pending request written below.
     */
    private suspend fun enforceTechnicianDeviceBinding(
        uid: String,
        companyId: String,
        data: Map<String, Any?>
    ) {
        if (companyId.isBlank()) return

        val currentDeviceId = currentDeviceId()
        val currentLabel = currentDeviceLabel()
        val approvedDeviceId = data["deviceId"] as? String ?: ""
        val pendingDeviceId = data["devicePendingId"] as? String ?: ""
        // Lower-casing the status lets "APPROVED" or "Approved" match the same as "approved".
        val status = (data["deviceStatus"] as? String ?: "").lowercase()

        // The merge writes only the last-seen time and label, so the approved id and status stay
        // as they are.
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

        // Bound to a different device (an "unlinked" binding's old id does not count): throw
        // before any write, so the approved binding and any pending request stay untouched.
        if (approvedDeviceId.isNotBlank() && status != "unlinked" && approvedDeviceId != currentDeviceId) {
            throw IllegalStateException(
                "Este técnico já está vinculado a outro celular. Solicite ao administrador para desvincular antes de entrar neste aparelho."
            )
        }

        // This merge replaces any earlier pending request with this device and sets the status to
        // "pending". The approved "deviceId" is left in place, including the stale id of an
        // "unlinked" binding.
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

        // The message is chosen from the data read before the write, so a repeat attempt from a
        // device that is already pending gets the waiting message rather than the first-access
        // one.
        val alreadyPending = status == "pending" && pendingDeviceId == currentDeviceId
        val message = if (alreadyPending) {
            "Este celular ainda está aguardando liberação no painel web."
        } else {
            "Primeiro acesso registrado. Aguarde o administrador liberar este celular no cadastro do usuário."
        }
        throw IllegalStateException(message)
    }

    /**
     * Returns null when nobody is signed in. A failed profile load, including a device-binding
     * rejection, signs the user out before rethrowing, so a rejected technician does not stay
     * signed in.
     */
    suspend fun loadCurrentUserProfile(): RemoteUserProfile? {
        val user = auth.currentUser ?: return null
        return try {
            loadProfileForFirebaseUser(user.uid, user.email.orEmpty())
        } catch (error: Exception) {
            auth.signOut()
            throw error
        }
    }

    /**
     * A sign-in failure propagates directly, since there is no session to undo. If the user has no
     * email, the typed email is used for the profile lookup.
     */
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

    /**
     * The device id is computed once, when the listener is registered. Null means nothing was
     * registered; otherwise the caller owns the registration and must remove it.
     */
    fun observeCurrentUserDeviceBinding(
        companyId: String,
        uid: String,
        onRevoked: (String) -> Unit
    ): ListenerRegistration? {
        if (companyId.isBlank() || uid.isBlank()) return null
        val currentDeviceId = currentDeviceId()

        return companyDocument(companyId, "usuarios", uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener
                val data = snapshot.data.orEmpty()
                val role = normalizeRemoteRole(data["role"] ?: data["tipo"])
                // Only technicians are bound to a device, so changes to an admin's document never
                // trigger revocation.
                if (role != "TECNICO") return@addSnapshotListener

                val status = (data["deviceStatus"] as? String ?: "").lowercase()
                val approvedDeviceId = data["deviceId"] as? String ?: ""
                val stillApproved = status == "approved" && approvedDeviceId == currentDeviceId

                // The sign-out happens before the callback, so the UI receives the message with
                // the session already closed. This can fire on every later snapshot while the
                // binding stays unapproved.
                if (!stillApproved) {
                    auth.signOut()
                    val message = if (approvedDeviceId.isNotBlank() && status != "unlinked") {
                        "Este usuário foi vinculado a outro celular. Solicite acesso ao administrador web."
                    } else {
                        "Seu celular foi desvinculado pelo administrador web."
                    }
                    onRevoked(message)
                }
            }
    }

    suspend fun registerMessagingToken(companyId: String, uid: String) {
        if (companyId.isBlank() || uid.isBlank()) return

        // Fetches the current messaging token. "fcmToken" holds the latest one, while arrayUnion
        // adds it to "fcmTokens" without duplicating an entry already there.
        val token = FirebaseMessaging.getInstance().token.await()
        val payload = mapOf(
            "fcmToken" to token,
            "fcmTokens" to FieldValue.arrayUnion(token),
            "fcmTokenAtualizadoEm" to FieldValue.serverTimestamp()
        )

        companyDocument(companyId, "usuarios", uid).set(payload, SetOptions.merge()).await()
        // The same payload is also merged into the top-level "usuarios" collection, with the
        // company id, so the next login's profile lookup still finds the company.
        db.collection("usuarios").document(uid).set(payload + ("companyId" to companyId), SetOptions.merge()).await()
    }

    // Loads the profile of a signed-in Firebase user: finds the user record, resolves the company and the
    // access rights, and builds the RemoteUserProfile.
    private suspend fun loadProfileForFirebaseUser(uid: String, email: String): RemoteUserProfile {
        // The top-level "usuarios/{uid}" document is tried first, since it holds the company id
        // for users who were already migrated.
        val userDoc = db.collection("usuarios").document(uid).get().await()
        val userData: Map<String, Any>
        val companyId: String

        // Without a top-level document, a collection-group query searches every "usuarios"
        // collection, first by uid and then by email. If neither finds a match, the load fails.
        if (!userDoc.exists()) {
            val companyUser = db.collectionGroup("usuarios")
                .whereEqualTo("uid", uid)
                .limit(1)
                .get()
                .await()
                .documents
                .firstOrNull()
                ?: db.collectionGroup("usuarios")
                    .whereEqualTo("email", email)
                    .limit(1)
                    .get()
                    .await()
                    .documents
                    .firstOrNull()
                ?: error("Usuário não vinculado a uma empresa.")

            // The company comes from the "companyId" field, or from the document path: for
            // "empresas/{id}/usuarios/{doc}", the parent's parent is the company document. A match
            // in the top-level collection has no parent document, so the company stays blank
            // unless the field is set.
            val rawData = companyUser.data ?: emptyMap()
            companyId = rawData["companyId"] as? String
                ?: companyUser.reference.parent.parent?.id
                ?: ""
            // The added entries go last in the map sum and so override stored values, which
            // ensures the copy holds the signed-in uid and email.
            userData = rawData + mapOf("companyId" to companyId, "email" to email, "authUid" to uid, "uid" to uid)
            if (companyId.isNotBlank()) {
                // Move the record under the company, keyed by the auth uid
                companyDocument(companyId, "usuarios", uid).set(userData, SetOptions.merge()).await()
                // The copy is written under the uid before the old document is deleted, so a
                // failed delete leaves a duplicate rather than losing the record. When the ids
                // already match, the merge above updated the document in place.
                if (companyUser.id != uid) {
                    companyUser.reference.delete().await()
                }
            }
        } else {
            val rootData = userDoc.data ?: emptyMap()
            companyId = rootData["companyId"] as? String ?: ""
            if (companyId.isBlank()) {
                userData = rootData
            } else {
                val subDoc = companyDocument(companyId, "usuarios", uid).get().await()
                // The company document overrides the top-level one field by field, and the fixed
                // identity fields override both. If there is no company document, only the
                // top-level data is used.
                userData = if (subDoc.exists()) rootData + (subDoc.data ?: emptyMap()) + mapOf("companyId" to companyId, "email" to email, "authUid" to uid, "uid" to uid) else rootData
            }
        }

        val role = normalizeRemoteRole(userData["role"] ?: userData["tipo"])
        val finalCompanyId = userData["companyId"] as? String ?: companyId
        // Only a super admin may have no company. Every other role needs one to continue.
        if (finalCompanyId.isBlank() && role != "SUPER_ADMIN") error("Usuário sem empresa vinculada.")
        
        // Blank and null entries are dropped. When the list is absent or empty, a single
        // "contractId" or "contratoId" is used. For example, no list with contratoId "k1" gives
        // ["k1"].
        val contractIds = ((userData["contractIds"] as? List<*>) ?: (userData["contratosIds"] as? List<*>))
            ?.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }.orEmpty()
        val rawContractId = userData["contractId"] as? String ?: userData["contratoId"] as? String ?: ""
        val finalContractIds = if (contractIds.isEmpty() && rawContractId.isNotBlank()) listOf(rawContractId) else contractIds
        val permissions = ((userData["permissions"] as? List<*>) ?: (userData["permissoes"] as? List<*>))
            ?.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }.orEmpty()
        
        val rawAccessType = (userData["tipoAcesso"] as? String
            ?: userData["accessType"] as? String
            ?: "")
            .uppercase()
            
        // An explicit value wins after upper-casing, so "web" becomes "WEB". Otherwise the access
        // type is derived from permission prefixes: ["APP_X", "WEB_Y"] gives "APP_WEB", only WEB_
        // entries give "WEB", and anything else, including no permissions, gives "APP".
        val accessType = if (rawAccessType.isNotBlank()) rawAccessType else {
            val hasApp = permissions.any { it.startsWith("APP_") }
            val hasWeb = permissions.any { it.startsWith("WEB_") }
            if (hasApp && hasWeb) "APP_WEB" else if (hasWeb) "WEB" else "APP"
        }
        
        // Web-only users are rejected before the device check, so no pending device request is
        // written for them.
        if (accessType == "WEB") error("Este usuário possui acesso somente ao sistema web.")
        // This may write a pending request and throw, in which case the callers sign the user out.
        if (role == "TECNICO") enforceTechnicianDeviceBinding(uid, finalCompanyId, userData)
        
        // Without a company, the defaults below apply: the owner name, plan "OWNER", not frozen,
        // and the "equipamento" label.
        val companyData = if (finalCompanyId.isBlank()) emptyMap() else db.collection("empresas").document(finalCompanyId).get().await().data.orEmpty()
        val userName = userData["nome"] as? String ?: userData["name"] as? String ?: email
        val companyName = companyData["nome"] as? String ?: companyData["name"] as? String ?: "Dono do sistema"
        val planName = companyData["plano"] as? String ?: companyData["planName"] as? String ?: "OWNER"
        val companyFrozen = companyData["congelada"] as? Boolean ?: false
        
        // The first of four keys that holds a string names the operation point shown in the app. A
        // non-string value at one key moves on to the next.
        val equipmentLabel = companyData["pontoOperacaoTipo"] as? String
            ?: companyData["operationPointType"] as? String
            ?: companyData["nomenclaturaPonto"] as? String
            ?: companyData["equipmentLabel"] as? String
            ?: "equipamento"

        // The device fields come from the data read before the binding check. The last-seen time
        // and label written for an approved device, or the new pending id, are therefore not
        // reflected in this profile.
        return RemoteUserProfile(
            uid = uid,
            email = email,
            name = userName,
            role = role,
            companyId = finalCompanyId,
            companyName = companyName,
            companyPlan = planName,
            companyFrozen = companyFrozen,
            operationPointType = equipmentLabel,
            contractId = rawContractId,
            contractIds = finalContractIds,
            permissions = permissions,
            accessType = accessType,
            deviceStatus = userData["deviceStatus"] as? String ?: "",
            deviceId = userData["deviceId"] as? String ?: "",
            devicePendingId = userData["devicePendingId"] as? String ?: "",
            deviceLabel = userData["deviceLabel"] as? String ?: "",
            devicePendingLabel = userData["devicePendingLabel"] as? String ?: ""
        )
    }

    // Suspend loaders that read sites, users, contracts and recipients from Firestore
    // and map each document to its remote model.
    suspend fun loadSites(
        companyId: String,
        contractIds: List<String> = emptyList(),
        readAllContracts: Boolean = false
    ): List<RemoteSite> {
        // With readAllContracts, the whole "equipamentos" collection is read. Otherwise one query
        // runs per distinct contract id, and sites are deduplicated by id. An empty list gives an
        // empty result with no query, and ["a","a","b"] runs two queries.
        val remoteDocuments = if (readAllContracts) {
            companyCollection(companyId, "equipamentos").get().await().documents
        } else {
            contractIds
                .distinct()
                .flatMap { contractId ->
                    companyCollection(companyId, "equipamentos")
                        .whereEqualTo("contractId", contractId)
                        .get()
                        .await()
                        .documents
                }
                .distinctBy { it.id }
        }
        return remoteDocuments.map { document ->
            val data = document.data.orEmpty()
            // Every field accepts either a Portuguese or an English key. Because of the "as?
            // String" casts, a value stored as a number is skipped in favour of the next key or
            // the default.
            RemoteSite(
                id = document.id,
                name = data["nome"] as? String
                    ?: data["name"] as? String
                    ?: "Site sem nome",
                city = data["cidade"] as? String
                    ?: (data["city"] as? String)
                    .orEmpty(),
                state = data["estado"] as? String
                    ?: (data["state"] as? String)
                    .orEmpty(),
                description = data["descricao"] as? String
                    ?: (data["description"] as? String)
                    .orEmpty(),
                contractId = data["contractId"] as? String
                    ?: (data["contratoId"] as? String)
                    .orEmpty(),
                latitude = data["latitude"] as? String
                    ?: data["lat"] as? String
                    ?: splitRemoteCoordinates(
                        data["coordenadas"] as? String
                            ?: data["coordinates"] as? String
                            ?: data["latLon"] as? String
                    ).first,
                longitude = data["longitude"] as? String
                    ?: data["lng"] as? String
                    ?: data["lon"] as? String
                    ?: splitRemoteCoordinates(
                        data["coordenadas"] as? String
                            ?: data["coordinates"] as? String
                            ?: data["latLon"] as? String
                    ).second
            )
        }
    }

    /**
     * Every company user is returned regardless of role. The email falls back to the document id,
     * and the name falls back to the email and then the id, so neither is empty.
     */
    suspend fun loadUsers(companyId: String): List<RemoteCompanyUser> {
        return companyCollection(companyId, "usuarios").get().await().documents.map { document ->
            val data = document.data.orEmpty()
            val role = normalizeRemoteRole(data["role"] ?: data["tipo"])
            RemoteCompanyUser(
                id = document.id,
                email = data["email"] as? String ?: document.id,
                name = data["nome"] as? String
                    ?: data["name"] as? String
                    ?: data["email"] as? String
                    ?: document.id,
                role = role,
                contractId = data["contractId"] as? String
                    ?: (data["contratoId"] as? String)
                    .orEmpty()
            )
        }
    }

    /**
     * whereEqualTo("ativo", true) returns only contracts whose field is exactly true. A contract
     * without that field is left out, unlike justifications and components, which are dropped only
     * when explicitly false.
     */
    suspend fun loadContracts(companyId: String): List<RemoteContract> {
        return companyCollection(companyId, "contratos")
            .whereEqualTo("ativo", true)
            .get()
            .await()
            .documents
            .map { document ->
                val data = document.data.orEmpty()
                RemoteContract(
                    id = document.id,
                    name = data["nome"] as? String ?: data["name"] as? String ?: document.id,
                    companyId = data["companyId"] as? String ?: companyId,
                    description = data["descricao"] as? String
                        ?: (data["description"] as? String)
                        .orEmpty()
                )
            }
    }

    /**
     * Recipients are mapped first and filtered after, so documents whose email is missing, blank
     * or not a string never appear.
     */
    suspend fun loadRecipients(companyId: String): List<RemoteRecipient> {
        return companyCollection(companyId, "destinatarios")
            .get()
            .await()
            .documents
            .map { document ->
                RemoteRecipient(
                    id = document.id,
                    email = document.data?.get("email") as? String
                        ?: ""
                )
            }
            .filter { it.email.isNotBlank() }
    }

    /**
     * Each non-blank argument adds an equality filter. With both blank, every record of the
     * company is read. With both set, Firestore may require a composite index for the query.
     */
    suspend fun loadRecords(companyId: String, technicianUid: String?, contractId: String?): List<RemoteRecord> {
        var recordsQuery: Query = companyCollection(companyId, "registros")
        if (!contractId.isNullOrBlank()) {
            recordsQuery = recordsQuery.whereEqualTo("contractId", contractId)
        }
        if (!technicianUid.isNullOrBlank()) {
            recordsQuery = recordsQuery.whereEqualTo("technicianUid", technicianUid)
        }
        return recordsQuery.get().await().documents.map { doc ->
            val data = doc.data ?: emptyMap()
            RemoteRecord(
                id = doc.id,
                sequenceNumber = data["sequenceNumber"] as? String ?: doc.id,
                equipmentName = data["equipmentName"] as? String ?: "-",
                technicianUid = data["technicianUid"] as? String ?: "",
                status = data["status"] as? String ?: "COMPLETED",
                checkInTime = data["checkInTime"] as? Long ?: (data["checkInTime"] as? Number)?.toLong(),
                checkInLatLon = data["checkInLatLon"] as? String,
                checkInPhotoPathLocal = data["checkInPhotoPathLocal"] as? String,
                checkOutTime = data["checkOutTime"] as? Long ?: (data["checkOutTime"] as? Number)?.toLong(),
                checkOutLatLon = data["checkOutLatLon"] as? String,
                checkOutPhotoPathLocal = data["checkOutPhotoPathLocal"] as? String,
                checklistModeloId = data["checklistModeloId"] as? String,
                // Older documents store the visit reason instead of the checklist name
                checklistNome = data["checklistNome"] as? String ?: data["motivoVisita"] as? String,
                checklistRespostasJson = data["checklistRespostasJson"] as? String,
                // Fall back to the legacy Portuguese field names
                technicalDemandId = data["technicalDemandId"] as? String ?: data["demandaTecnicaId"] as? String,
                contractId = data["contractId"] as? String ?: data["contratoId"] as? String
            )
        }
    }

    /**
     * Mapping is delegated to remoteReminderFromDocument, and reminders with a blank message or
     * time are dropped.
     */
    suspend fun loadReminders(companyId: String, technicianUid: String): List<RemoteReminder> {
        return companyCollection(companyId, "lembretes")
            .whereEqualTo("technicianUid", technicianUid)
            .get()
            .await()
            .documents
            .map { doc -> remoteReminderFromDocument(doc.id, doc.data ?: emptyMap()) }
            .filter { it.message.isNotBlank() && it.time.isNotBlank() }
    }

    /**
     * Null is returned when either id is blank. The callback receives the complete filtered list
     * on every snapshot, not just the changes.
     */
    fun observeReminders(
        companyId: String,
        technicianUid: String,
        onChanged: (List<RemoteReminder>) -> Unit
    ): ListenerRegistration? {
        if (companyId.isBlank() || technicianUid.isBlank()) return null
        return companyCollection(companyId, "lembretes")
            .whereEqualTo("technicianUid", technicianUid)
            .addSnapshotListener { snapshot, _ ->
                // A failed snapshot is reported as an empty list
                val reminders = snapshot?.documents.orEmpty()
                    .map { doc -> remoteReminderFromDocument(doc.id, doc.data ?: emptyMap()) }
                    .filter { it.message.isNotBlank() && it.time.isNotBlank() }
                onChanged(reminders)
            }
    }

    suspend fun upsertSite(
        remoteId: String?,
        remoteCompanyId: String,
        name: String,
        city: String,
        state: String,
        description: String,
        contractId: String? = null,
        createdByName: String,
        createdByEmail: String
    ): String {
        // A null contract becomes "" under both keys, so readers of either name find the same
        // value.
        val payload = hashMapOf(
            "companyId" to remoteCompanyId,
            "nome" to name,
            "cidade" to city,
            "estado" to state,
            "descricao" to description,
            "contractId" to (contractId ?: ""),
            "contratoId" to (contractId ?: ""),
            "criadoPorNome" to createdByName,
            "criadoPorEmail" to createdByEmail
        )
        // A blank id creates a document with a generated id, which is returned. Otherwise, merging
        // into the existing document keeps any fields this payload does not name.
        if (remoteId.isNullOrBlank()) {
            return companyCollection(remoteCompanyId, "equipamentos").add(payload).await().id
        }
        companyDocument(remoteCompanyId, "equipamentos", remoteId).set(payload, SetOptions.merge()).await()
        return remoteId
    }

    /**
     * The lookup is a collection-group query over every "equipamentos" collection, not one
     * company's. Each matching document is deleted one at a time, and a blank id returns at once.
     */
    suspend fun deleteSite(remoteId: String) {
        if (remoteId.isBlank()) return
        db.collectionGroup("equipamentos")
            .whereEqualTo(FieldPath.documentId(), remoteId)
            .get()
            .await()
            .documents
            .forEach { it.reference.delete().await() }
    }

    /**
     * The email match is exact and case-sensitive. An existing recipient's id is returned without
     * a write; otherwise a new document is added and its generated id is returned.
     */
    suspend fun upsertRecipient(remoteCompanyId: String, email: String): String {
        val existing = companyCollection(remoteCompanyId, "destinatarios")
            .whereEqualTo("email", email)
            .limit(1)
            .get()
            .await()
            .documents
            .firstOrNull()
        if (existing != null) return existing.id

        val added = companyCollection(remoteCompanyId, "destinatarios")
            .add(
                hashMapOf(
                    "companyId" to remoteCompanyId,
                    "email" to email
                )
            )
            .await()
        return added.id
    }

    /**
     * Every document with that email is deleted, so duplicates created earlier are all removed.
     */
    suspend fun deleteRecipient(remoteCompanyId: String, email: String) {
        companyCollection(remoteCompanyId, "destinatarios")
            .whereEqualTo("email", email)
            .get()
            .await()
            .documents
            .forEach { it.reference.delete().await() }
    }

    /**
     * Only models whose "ativo" is exactly true are read. Each model's items and answers are
     * normalized from several storage layouts, and models without a name or without usable items
     * are dropped.
     */
    suspend fun loadChecklistModels(remoteCompanyId: String): List<RemoteChecklistModel> {
        val snap = companyCollection(remoteCompanyId, "checklistModelos")
            .whereEqualTo("ativo", true)
            .get()
            .await()

        val models = snap.documents.mapNotNull { doc ->
            val rawItens = (doc.get("itens") as? List<*>)
                ?: (doc.get("descricoes") as? List<*>)
                ?: (doc.get("perguntas") as? List<*>)
                ?: emptyList<Any?>()
            // Items whose text is blank are skipped. Fallback ids use the position in the raw
            // list, so a skipped item leaves a gap: [blank, "Tensão"] gives "item_2" for the
            // second.
            val itens = rawItens.mapIndexedNotNull { idx, raw ->
                val map = raw as Map<*, *>
                val texto = (map["texto"] ?: map["titulo"] ?: map["title"] ?: map["descricao"])
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                if (texto.isBlank()) return@mapIndexedNotNull null
                val respostasRaw = (map["respostas"] as? List<*>) ?: (map["responses"] as? List<*>) ?: emptyList<Any?>()
                // The newer layout stores answers as maps. If every answer is blank, the list is
                // empty, and the item is dropped below.
                val respostas = if (respostasRaw.isNotEmpty()) {
                    respostasRaw.mapIndexedNotNull { respIdx, rawResp ->
                        val mapResp = rawResp as Map<*, *>
                        val respTexto = (mapResp["texto"] ?: mapResp["valor"] ?: mapResp["label"] ?: mapResp["titulo"])
                            ?.toString()
                            ?.trim()
                            .orEmpty()
                        if (respTexto.isBlank()) return@mapIndexedNotNull null
                        // As with items, the fallback id counts raw positions, so answers [blank,
                        // "Sim"] give "Sim" the id "resp_2".
                        val respId = (mapResp["id"] ?: "resp_${respIdx + 1}").toString()
                        val fotoObrigatoria = (mapResp["fotoObrigatoria"] as? Boolean)
                            ?: (mapResp["exigeFoto"] as? Boolean)
                            ?: (mapResp["requiresPhoto"] as? Boolean)
                            ?: false
                        RemoteChecklistResponse(respId, respTexto, fotoObrigatoria)
                    }
                } else {
                    val opcoes = (map["opcoes"] as? List<*>)
                        ?.mapNotNull { opt -> opt?.toString()?.trim()?.takeIf { it.isNotBlank() } }
                        .orEmpty()
                    // In the older layout, the options are plain strings and one photo flag covers
                    // the item, with "OK" and "Não OK" used when there are no options. For
                    // example, with no options and exigeFoto true, this gives resp_1 "OK" with no
                    // photo and resp_2 "Não OK" with a required photo.
                    val fotoPara = (map["exigeFotoQuandoCritico"] as? Boolean)
                        ?: (map["fotoObrigatoria"] as? Boolean)
                        ?: (map["exigeFoto"] as? Boolean)
                        ?: false
                    val fallback = if (opcoes.isEmpty()) listOf("OK", "Não OK") else opcoes
                    // Legacy items only require a photo on the critical answer
                    fallback.mapIndexed { optIdx, opt ->
                        RemoteChecklistResponse(
                            "resp_${optIdx + 1}",
                            opt,
                            fotoPara && opt.equals("Não OK", ignoreCase = true)
                        )
                    }
                }
                if (respostas.isEmpty()) return@mapIndexedNotNull null
                // Items default to required. The dialog flag takes the first Boolean among five
                // keys, and otherwise defaults to false.
                RemoteChecklistItem(
                    (map["id"] ?: "item_${idx + 1}").toString(),
                    texto,
                    (map["obrigatorio"] as? Boolean) ?: true,
                    (map["exigeDialogo"] as? Boolean)
                        ?: (map["caixaDialogo"] as? Boolean)
                        ?: (map["permiteObservacao"] as? Boolean)
                        ?: (map["exigeMotivo"] as? Boolean)
                        ?: (map["exigeMotivoQuandoCritico"] as? Boolean)
                        ?: false,
                    respostas
                )
            }

            val nome = (doc.getString("nome") ?: doc.getString("name"))?.trim().orEmpty()
            // A model is kept only with a non-blank name and at least one item. Check-in and
            // check-out photos default to required when neither key holds a Boolean.
            if (nome.isBlank() || itens.isEmpty()) return@mapNotNull null
            RemoteChecklistModel(
                doc.id,
                nome,
                doc.getString("companyId") ?: remoteCompanyId,
                ((doc.get("contractIds") as? List<*>) ?: (doc.get("contratosIds") as? List<*>))
                    ?.mapNotNull { it?.toString()?.takeIf { v -> v.isNotBlank() } }
                    .orEmpty(),
                doc.getBoolean("exigirFotoCheckIn")
                    ?: doc.getBoolean("fotoCheckInObrigatoria")
                    ?: true,
                doc.getBoolean("exigirFotoCheckOut")
                    ?: doc.getBoolean("fotoCheckOutObrigatoria")
                    ?: true,
                itens
            )
        }
        return models.sortedWith(ChecklistModelNameComparator())
    }

    // Loads the justifications and components stored for a company in Firestore, maps each
    // document to its model, drops inactive entries and returns them sorted.
    suspend fun loadJustifications(remoteCompanyId: String): List<RemoteJustification> {
        if (remoteCompanyId.isBlank()) {
            return emptyList()
        }

        val snapshot = companyCollection(
            companyId = remoteCompanyId,
            name = "justificativas"
        ).get().await()

        return snapshot.documents.mapNotNull { document ->
            val data = document.data.orEmpty()

            // Only a stored false drops a justification. A missing field, null or non-Boolean
            // value keeps it.
            val active = data["ativo"] as? Boolean

            if (active == false) {
                return@mapNotNull null
            }

            // First of the known text keys that holds a string
            val text = data["texto"] as? String
                ?: data["titulo"] as? String
                ?: data["title"] as? String
                ?: data["nome"] as? String
                ?: data["justificativa"] as? String
                ?: ""

            if (text.isBlank()) {
                return@mapNotNull null
            }

            // The default observation is the first string among five keys, or "" when none holds
            // one.
            RemoteJustification(
                id = document.id,
                texto = text,
                companyId = data["companyId"] as? String ?: remoteCompanyId,
                observacaoPadrao = data["observacaoPadrao"] as? String
                    ?: data["observacaoFixa"] as? String
                    ?: data["fixedObservation"] as? String
                    ?: data["observacao"] as? String
                    ?: data["descricao"] as? String
                    ?: ""
            )
        }.sortedWith(JustificationTextComparator())
    }

    suspend fun loadComponents(remoteCompanyId: String): List<RemoteComponent> {
        if (remoteCompanyId.isBlank()) {
            return emptyList()
        }

        val snapshot = companyCollection(
            companyId = remoteCompanyId,
            name = "componentes"
        ).get().await()

        return snapshot.documents.mapNotNull { document ->
            val data = document.data.orEmpty()

            // As with justifications, only an explicit false excludes a component, and a missing
            // "ativo" keeps it.
            val active = data["ativo"] as? Boolean

            if (active == false) {
                return@mapNotNull null
            }

            // First of the known name keys that holds a string
            val name = data["nome"] as? String
                ?: data["name"] as? String
                ?: data["titulo"] as? String
                ?: data["title"] as? String
                ?: data["componente"] as? String
                ?: ""

            if (name.isBlank()) {
                return@mapNotNull null
            }

            // The description takes the first string among four Portuguese and English keys, or ""
            // when none holds one.
            RemoteComponent(
                id = document.id,
                nome = name,
                companyId = data["companyId"] as? String ?: remoteCompanyId,
                descricao = data["descricao"] as? String
                    ?: data["description"] as? String
                    ?: data["observacao"] as? String
                    ?: data["observation"] as? String
                    ?: ""
            )
        }.sortedWith(ComponentNameComparator())
    }

    suspend fun loadTechnicalDemands(
        companyId: String,
        technicianUid: String
    ): List<RemoteTechnicalDemand> {
        if (companyId.isBlank() || technicianUid.isBlank()) return emptyList()

        // The query matches only the "technicianUid" field, so a document that stores only
        // "tecnicoUid" is never returned, even though the mapping below reads that key as a
        // fallback. Results are ordered by priority ("alta" first, "baixa" last), then by
        // sequence, then by code.
        return companyCollection(companyId, "demandasTecnicas")
            .whereEqualTo("technicianUid", technicianUid)
            .get()
            .await()
            .documents
            .mapNotNull { document ->
                val data = document.data.orEmpty()
                // Documents explicitly marked inactive are skipped
                if (data["ativo"] == false) return@mapNotNull null
                // The raw combined coordinates are kept as "equipmentLatLon", or "" when none is
                // stored. Splitting them only supplies latitude and longitude when the explicit
                // fields are missing.
                val equipmentCoordinates = (
                    data["equipmentLatLon"] as? String
                        ?: data["equipamentoLatLon"] as? String
                        ?: data["equipmentCoordinates"] as? String
                        ?: data["coordenadasEquipamento"] as? String
                    )
                val equipmentCoordinatesParts = splitRemoteCoordinates(equipmentCoordinates)
                RemoteTechnicalDemand(
                    id = document.id,
                    codigo = data["codigo"] as? String ?: document.id,
                    titulo = data["titulo"] as? String
                        ?: data["title"] as? String
                        ?: "Demanda técnica",
                    descricao = data["descricao"] as? String
                        ?: data["description"] as? String
                        ?: "",
                    companyId = data["companyId"] as? String ?: companyId,
                    contractId = data["contractId"] as? String
                        ?: data["contratoId"] as? String
                        ?: "",
                    contractName = data["contractName"] as? String ?: "",
                    technicianUid = data["technicianUid"] as? String
                        ?: data["tecnicoUid"] as? String
                        ?: "",
                    technicianName = data["technicianName"] as? String
                        ?: data["tecnicoNome"] as? String
                        ?: "",
                    equipmentId = data["equipmentId"] as? String
                        ?: data["equipamentoId"] as? String
                        ?: "",
                    equipmentName = data["equipmentName"] as? String
                        ?: data["equipamentoNome"] as? String
                        ?: "",
                    equipmentLatitude = data["equipmentLatitude"] as? String
                        ?: data["equipamentoLatitude"] as? String
                        ?: equipmentCoordinatesParts.first,
                    equipmentLongitude = data["equipmentLongitude"] as? String
                        ?: data["equipamentoLongitude"] as? String
                        ?: equipmentCoordinatesParts.second,
                    equipmentLatLon = equipmentCoordinates.orEmpty(),
                    checklistModeloId = data["checklistModeloId"] as? String ?: "",
                    checklistNome = data["checklistNome"] as? String ?: "",
                    priority = data["priority"] as? String
                        ?: data["prioridade"] as? String
                        ?: "media",
                    sequence = remoteInt(
                        data["sequenciaAtendimento"]
                            ?: data["sequence"]
                    ) ?: Int.MAX_VALUE,
                    status = data["status"] as? String ?: "pendente",
                    criadoEm = remoteLong(data["criadoEm"] ?: data["createdAt"]),
                    trajetoInicioEm = remoteLong(data["trajetoInicioEm"]),
                    trajetoInicioGps = data["trajetoInicioGps"] as? String,
                    trajetoFimEm = remoteLong(data["trajetoFimEm"]),
                    trajetoFimGps = data["trajetoFimGps"] as? String,
                    atendimentoInicioEm = remoteLong(data["atendimentoInicioEm"]),
                    concluidaEm = remoteLong(
                        data["concluidaEm"]
                            ?: data["completedAt"]
                            ?: data["atendimentoFimEm"]
                            ?: data["atendimentoFinalEm"]
                            ?: data["atendimentoEncerradoEm"]
                    ),
                    observacaoTecnico = data["observacaoTecnico"] as? String
                        ?: data["observacao"] as? String
                        ?: "",
                    conclusaoJustificativaId = data["conclusaoJustificativaId"] as? String ?: "",
                    conclusaoJustificativa = data["conclusaoJustificativa"] as? String
                        ?: data["conclusaoMotivo"] as? String
                        ?: "",
                    conclusaoJustificativaObservacaoPadrao = data["conclusaoJustificativaObservacaoPadrao"] as? String
                        ?: data["conclusaoJustificativaObservacaoFixa"] as? String
                        ?: "",
                    conclusaoObservacao = data["conclusaoObservacao"] as? String
                        ?: data["observacaoConclusao"] as? String
                        ?: "",
                    houveTrocaComponentes = remoteOptionalBoolean(
                        data["houveTrocaComponentes"]
                            ?: data["trocaComponentes"]
                            ?: data["componentesTrocadosConfirmado"]
                            ?: data["componentExchange"]
                            ?: data["changedComponentsConfirmed"]
                    ),
                    componentesTrocados = remoteStringList(
                        data["componentesTrocados"]
                            ?: data["componentesSelecionados"]
                            ?: data["componentesSubstituidos"]
                            ?: data["componentsChanged"]
                            ?: data["changedComponents"]
                            ?: data["selectedComponents"]
                    ),
                    componentesFotos = remoteStringList(
                        data["componentesFotosStoragePaths"]
                            ?: data["componentesFotos"]
                            ?: data["componentesFotosUrls"]
                            ?: data["componentPhotos"]
                            ?: data["componentPhotoUrls"]
                            ?: data["fotosComponentes"]
                    ),
                    componentesFotosLocais = remoteStringList(
                        data["componentesFotosLocais"]
                    ),
                    componentesFotosPorItem = remoteStringListMap(
                        data["componentesFotosStoragePathsPorItem"]
                            ?: data["componentesFotosPorItem"]
                            ?: data["componentesFotosUrlsPorItem"]
                            ?: data["componentPhotosByItem"]
                            ?: data["componentPhotosByComponent"]
                            ?: data["fotosPorComponente"]
                    ),
                    componentesFotosLocaisPorItem = remoteStringListMap(
                        data["componentesFotosLocaisPorItem"]
                    ),
                    componentesUploadPendente = remoteBoolean(
                        data["componentesUploadPendente"]
                            ?: data["componentPhotosUploadPending"],
                        false
                    ),
                    componentesFotosErroUpload = (
                        data["componentesFotosErroUpload"] as? String
                            ?: data["componentPhotosUploadError"] as? String
                            ?: ""
                        ),
                    permiteChecklist = remoteBoolean(
                        data["permiteChecklist"]
                            ?: data["allowChecklist"],
                        true
                    ),
                    permiteTrocaComponentes = remoteBoolean(
                        data["permiteTrocaComponentes"]
                            ?: data["allowComponentExchange"],
                        true
                    ),
                    permiteJustificativa = remoteBoolean(
                        data["permiteJustificativa"]
                            ?: data["allowJustification"],
                        true
                    )
                )
            }
            .sortedWith(
                TechnicalDemandCodigoComparator(TechnicalDemandSequenceComparator(TechnicalDemandPriorityComparator()))
            )
    }

    /**
     * Null is returned when either id is blank. Each snapshot is rebuilt in full by
     * handleTechnicalDemandsSnapshot, and the caller must remove the returned registration.
     */
    fun observeTechnicalDemands(
        companyId: String,
        technicianUid: String,
        onChanged: (List<RemoteTechnicalDemand>) -> Unit
    ): ListenerRegistration? {
        if (companyId.isBlank() || technicianUid.isBlank()) return null
        return companyCollection(companyId, "demandasTecnicas")
            .whereEqualTo("technicianUid", technicianUid)
            .addSnapshotListener { snapshot, e ->
                handleTechnicalDemandsSnapshot(onChanged, companyId, snapshot, e)
            }
    }

    // Maps Firestore technical-demand snapshots into demand objects, sorts them, and writes partial demand updates.
    private fun handleTechnicalDemandsSnapshot(
        onChanged: (List<RemoteTechnicalDemand>) -> Unit,
        companyId: String,
        snapshot: QuerySnapshot?,
        e: FirebaseFirestoreException?
    ) {
        // A document with no data is treated as an empty map, so it still yields a demand built
        // entirely from defaults, with its id as codigo. Only an "ativo" field holding exactly
        // Boolean false drops a document; a missing, null or non-Boolean "ativo" keeps it. The
        // result is ordered by priority, then sequence, then codigo, so the order stays stable
        // between snapshots. For example, of two "media" demands, one with sequence 2 comes before
        // one with no sequence.
        val demands = snapshot
            ?.documents
            .orEmpty()
            .mapNotNull { doc ->
                val data = doc.data ?: emptyMap()
                // Inactive demands are skipped
                if (data["ativo"] == false) return@mapNotNull null

                val equipmentCoordinates = data["equipmentLatLon"] as? String
                    ?: data["equipamentoLatLon"] as? String
                    ?: data["equipmentCoordinates"] as? String
                    ?: data["coordenadasEquipamento"] as? String
                val fallbackCoordinates = splitRemoteCoordinates(equipmentCoordinates)

                // In the chains of raw values passed to remoteInt, remoteLong and the other
                // converters, "?:" falls through only on a missing or null key. A present value of
                // the wrong type blocks the later keys. A missing sequence becomes Int.MAX_VALUE,
                // so those demands go after the ones that have one.
                RemoteTechnicalDemand(
                    id = doc.id,
                    codigo = data["codigo"] as? String ?: doc.id,
                    titulo = data["titulo"] as? String ?: data["title"] as? String ?: "Demanda técnica",
                    descricao = data["descricao"] as? String ?: data["description"] as? String ?: "",
                    companyId = data["companyId"] as? String ?: companyId,
                    contractId = data["contractId"] as? String ?: data["contratoId"] as? String ?: "",
                    contractName = data["contractName"] as? String ?: "",
                    technicianUid = data["technicianUid"] as? String ?: data["tecnicoUid"] as? String ?: "",
                    technicianName = data["technicianName"] as? String ?: data["tecnicoNome"] as? String ?: "",
                    equipmentId = data["equipmentId"] as? String ?: data["equipamentoId"] as? String ?: "",
                    equipmentName = data["equipmentName"] as? String ?: data["equipamentoNome"] as? String ?: "",
                    equipmentLatitude = data["equipmentLatitude"] as? String
                        ?: data["equipamentoLatitude"] as? String
                        ?: fallbackCoordinates.first,
                    equipmentLongitude = data["equipmentLongitude"] as? String
                        ?: data["equipamentoLongitude"] as? String
                        ?: fallbackCoordinates.second,
                    equipmentLatLon = equipmentCoordinates.orEmpty(),
                    checklistModeloId = data["checklistModeloId"] as? String ?: "",
                    checklistNome = data["checklistNome"] as? String ?: "",
                    priority = data["priority"] as? String ?: data["prioridade"] as? String ?: "media",
                    sequence = remoteInt(data["sequenciaAtendimento"] ?: data["sequence"]) ?: Int.MAX_VALUE,
                    status = data["status"] as? String ?: "pendente",
                    criadoEm = remoteLong(data["criadoEm"] ?: data["createdAt"]),
                    trajetoInicioEm = remoteLong(data["trajetoInicioEm"]),
                    trajetoInicioGps = data["trajetoInicioGps"] as? String,
                    trajetoFimEm = remoteLong(data["trajetoFimEm"]),
                    trajetoFimGps = data["trajetoFimGps"] as? String,
                    atendimentoInicioEm = remoteLong(data["atendimentoInicioEm"]),
                    concluidaEm = remoteLong(
                        data["concluidaEm"]
                            ?: data["completedAt"]
                            ?: data["atendimentoFimEm"]
                            ?: data["atendimentoFinalEm"]
                            ?: data["atendimentoEncerradoEm"]
                    ),
                    observacaoTecnico = data["observacaoTecnico"] as? String ?: data["observacao"] as? String ?: "",
                    conclusaoJustificativaId = data["conclusaoJustificativaId"] as? String ?: "",
                    conclusaoJustificativa = data["conclusaoJustificativa"] as? String
                        ?: data["conclusaoMotivo"] as? String
                        ?: "",
                    conclusaoJustificativaObservacaoPadrao = data["conclusaoJustificativaObservacaoPadrao"] as? String
                        ?: data["conclusaoJustificativaObservacaoFixa"] as? String
                        ?: "",
                    conclusaoObservacao = data["conclusaoObservacao"] as? String
                        ?: data["observacaoConclusao"] as? String
                        ?: "",
                    houveTrocaComponentes = remoteOptionalBoolean(
                        data["houveTrocaComponentes"]
                            ?: data["trocaComponentes"]
                            ?: data["componentesTrocadosConfirmado"]
                            ?: data["componentExchange"]
                            ?: data["changedComponentsConfirmed"]
                    ),
                    componentesTrocados = remoteStringList(
                        data["componentesTrocados"]
                            ?: data["componentesSelecionados"]
                            ?: data["componentesSubstituidos"]
                            ?: data["componentsChanged"]
                            ?: data["changedComponents"]
                            ?: data["selectedComponents"]
                    ),
                    componentesFotos = remoteStringList(
                        data["componentesFotosStoragePaths"]
                            ?: data["componentesFotos"]
                            ?: data["componentesFotosUrls"]
                            ?: data["componentPhotos"]
                            ?: data["componentPhotoUrls"]
                            ?: data["fotosComponentes"]
                    ),
                    componentesFotosLocais = remoteStringList(data["componentesFotosLocais"]),
                    componentesFotosPorItem = remoteStringListMap(
                        data["componentesFotosStoragePathsPorItem"]
                            ?: data["componentesFotosPorItem"]
                            ?: data["componentesFotosUrlsPorItem"]
                            ?: data["componentPhotosByItem"]
                            ?: data["componentPhotosByComponent"]
                            ?: data["fotosPorComponente"]
                    ),
                    componentesFotosLocaisPorItem = remoteStringListMap(data["componentesFotosLocaisPorItem"]),
                    componentesUploadPendente = remoteBoolean(
                        data["componentesUploadPendente"] ?: data["componentPhotosUploadPending"],
                        false
                    ),
                    componentesFotosErroUpload = data["componentesFotosErroUpload"] as? String
                        ?: data["componentPhotosUploadError"] as? String
                        ?: "",
                    permiteChecklist = remoteBoolean(data["permiteChecklist"] ?: data["allowChecklist"], true),
                    permiteTrocaComponentes = remoteBoolean(data["permiteTrocaComponentes"] ?: data["allowComponentExchange"], true),
                    permiteJustificativa = remoteBoolean(data["permiteJustificativa"] ?: data["allowJustification"], true)
                )
            }
            .sortedWith(
                ObservedTechnicalDemandCodigoComparator(
                    ObservedTechnicalDemandSequenceComparator(ObservedTechnicalDemandPriorityComparator())
                )
            )
        // After a listener error, the snapshot is null, so the callback receives an empty list
        // rather than keeping the previous demands.
        onChanged(demands)
    }

    /**
     * Atualiza uma demanda técnica remota.
     */
    suspend fun updateTechnicalDemand(
        companyId: String,
        demandId: String,
        updates: Map<String, Any?>
    ) {
        // Null values are removed before the merge, so passing null leaves a field as it is
        // instead of clearing it, and keys not in the map are untouched.
        companyDocument(companyId, "demandasTecnicas", demandId)
            .set(updates.filterValues { it != null }, SetOptions.merge())
            .await()
    }

    /**
     * Envia fotos originais dos componentes do laudo para uma demanda técnica e devolve os paths no Storage.
     */
    suspend fun uploadTechnicalDemandComponentPhotos(
        companyId: String,
        demandId: String,
        localPaths: List<String>,
        componentName: String
    ): List<String> {
        // Returns Storage paths, not download URLs, in input order without the blank entries.
        // Blank company or demand ids give an empty list with no upload.
        if (companyId.isBlank() || demandId.isBlank()) return emptyList()

        return localPaths.mapIndexedNotNull { index, localPath ->
            // Caminhos vazios são ignorados sem gerar upload
            if (localPath.isBlank()) return@mapIndexedNotNull null

            val bytes = readUploadPhotoBytes(localPath)
            // An unreadable or empty file throws IllegalArgumentException and stops the loop.
            // Photos already uploaded stay in Storage, but their paths are not returned.
            require(bytes.isNotEmpty()) {
                "Foto local vazia ou inacess\u00edvel para envio: $localPath"
            }

            val componentSegment = componentName
                .takeIf { it.isNotBlank() }
                ?.sanitizeFirestoreId()
                ?: "geral"
            // For company "c1", demand "d9" and component "Placa/A", this gives
            // "empresas/c1/demandas/d9/componentes/Placa_A/{millis}_0.jpg". The index counts
            // skipped blanks too, and a blank component name uses the folder "geral".
            val storagePath = "empresas/" + companyId + "/demandas/" + demandId + "/componentes/" +
                componentSegment + "/" + System.currentTimeMillis() + "_" + index + ".jpg"
            val ref = storage.reference.child(storagePath)
            val metadata = StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build()
            ref.putBytes(bytes, metadata).await()
            storagePath
        }
    }

    suspend fun updateTechnicalDemandPreview(
        companyId: String,
        demandId: String,
        record: FieldCheckRecord,
        remoteRecordId: String
    ) {
        if (companyId.isBlank() || demandId.isBlank()) return

        // The record document supplies the contract id for photo paths, plus the server sequence
        // number and photo URLs that the local record lacks. A missing document gives an empty
        // map, so those values come out null.
        val recordDoc = companyDocument(companyId, "registros", remoteRecordId).get().await()
        val recordData: Map<String, Any?> = recordDoc.data ?: emptyMap()
        val remoteContractId = recordData["contractId"] as? String
            ?: recordData["contratoId"] as? String
        // Each checklist photo is uploaded again to its fixed per-item path, replacing the earlier
        // file. A failed upload leaves that item's path and URL null instead of failing the
        // preview.
        val responses = checklistResponsesWithUploadedPhotos(
            record.checklistRespostasJson,
            companyId,
            remoteContractId,
            remoteRecordId
        )

        // The server's "sequenceNumber" is preferred, since uploadRecord may have rewritten it
        // with the contract prefix. Otherwise the local one is used.
        val preview = mapOf(
            "recordId" to remoteRecordId,
            "status" to record.status.name,
            "sequenceNumber" to (recordData["sequenceNumber"] ?: record.sequenceNumber),
            "equipmentName" to record.equipmentName,
            "checkInTime" to record.checkInTime,
            "checkInLatLon" to record.checkInLatLon,
            "checkInPhotoUrl" to recordData["checkInPhotoUrl"],
            "checkInPhotoStoragePath" to recordData["checkInPhotoStoragePath"],
            "checkOutTime" to record.checkOutTime,
            "checkOutLatLon" to record.checkOutLatLon,
            "checkOutPhotoUrl" to recordData["checkOutPhotoUrl"],
            "checkOutPhotoStoragePath" to recordData["checkOutPhotoStoragePath"],
            "checklistModeloId" to record.checklistModeloId,
            "checklistNome" to record.checklistNome,
            "checklistRespostas" to responses,
            "checklistRespostasJson" to JSONArray(responses).toString(),
            "updatedAt" to System.currentTimeMillis()
        )

        // The top-level "checklistRespostasJson" holds the record's original JSON, while the
        // preview holds the rebuilt responses with Storage paths and URLs.
        companyDocument(companyId, "demandasTecnicas", demandId)
            .set(
                mapOf(
                    "preview" to preview,
                    "previewRecordId" to remoteRecordId,
                    "previewUpdatedAt" to System.currentTimeMillis(),
                    "checklistRespostasJson" to record.checklistRespostasJson
                ),
                SetOptions.merge()
            )
            .await()
    }

    /**
     * Numbers are truncated to Long, and Timestamps become epoch milliseconds through toDate().
     * Strings and other types give null.
     */
    private fun remoteLong(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is Timestamp -> value.toDate().time
        else -> null
    }

    /**
     * Returns null for unrecognized strings such as "maybe". For numbers, only the integer part
     * counts, so 2.5 is true and 0.4 is false.
     */
    private fun remoteOptionalBoolean(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is String -> when {
            value.equals("true", ignoreCase = true) || value == "1" || value.equals("sim", ignoreCase = true) -> true
            value.equals("false", ignoreCase = true) || value == "0" || value.equals("nao", ignoreCase = true) || value.equals("não", ignoreCase = true) -> false
            else -> null
        }
        is Number -> value.toInt() != 0
        else -> null
    }

    // Any string other than a recognised "true" value reads as false; the default applies only to other types.
    private fun remoteBoolean(value: Any?, defaultValue: Boolean = true): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true) || value == "1" || value.equals("sim", ignoreCase = true)
        is Number -> value.toInt() != 0
        else -> defaultValue
    }

    /**
     * Numbers are truncated, so 3.9 gives 3. Strings must parse as integers, so "3.5" gives null.
     */
    private fun remoteInt(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Accepts a list of strings or of maps, a JSON array string, or a comma-separated string. The
     * result is trimmed, blank entries are dropped and duplicates are removed while keeping
     * first-seen order.
     */
    private fun remoteStringList(value: Any?): List<String> {
        val raw = when (value) {
            is List<*> -> value.mapNotNull { item ->
                when (item) {
                    is String -> item
                    is Map<*, *> -> listOf("url", "photoUrl", "fotoUrl", "localPath", "path").firstNotNullOfOrNull { key -> item[key] as? String }
                    else -> null
                }
            }
            is String -> {
                val clean = value.trim()
                when {
                    // A string that looks like a JSON array but does not parse is kept as a single
                    // entry, brackets included.
                    clean.startsWith("[") && clean.endsWith("]") -> runCatching {
                        val json = org.json.JSONArray(clean)
                        (0 until json.length()).map { index -> json.optString(index) }
                    }.getOrDefault(listOf(clean))
                    clean.contains(",") -> clean.split(",")
                    else -> listOf(clean)
                }
            }
            else -> emptyList()
        }
        // For example, " a, b ,a" splits into " a", " b ", "a" and ends as ["a", "b"].
        return raw.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }



    private suspend fun checklistResponsesWithUploadedPhotos(
        responsesJson: String?,
        remoteCompanyId: String,
        remoteContractId: String?,
        recordId: String
    ): List<Map<String, Any?>> {
        if (responsesJson.isNullOrBlank()) return emptyList()
        // Missing or unparsable JSON gives an empty list, so the preview carries no responses
        // rather than failing.
        val array = runCatching { org.json.JSONArray(responsesJson) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // An element that is not a JSON object gives null here, and its entry still
                // appears, with empty strings and the fallback order.
                val item = array.optJSONObject(index)
                val id = item?.optString("id").orEmpty()
                val localPath = item?.optString("fotoPathLocal").orEmpty()
                val upload = if (localPath.isNotBlank()) runCatching {
                    // The Storage file name is "checklist_item_" plus the sanitized item id. A
                    // blank id sanitizes to the current millis, so the name then changes on every
                    // run.
                    uploadRecordPhotoIfExists(localPath, remoteCompanyId, remoteContractId, recordId, "checklist_item_${id.sanitizeFirestoreId()}")
                }.getOrNull() else null
                add(mapOf(
                    "id" to id,
                    "ordem" to item?.optInt("ordem", index + 1),
                    "titulo" to (item?.optString("titulo").orEmpty()),
                    "resposta" to (item?.optString("resposta").orEmpty()),
                    "motivo" to (item?.optString("motivo").orEmpty()),
                    "fotoObrigatoria" to (item?.optBoolean("fotoObrigatoria", false) ?: false),
                    "fotoPathLocal" to localPath,
                    "fotoStoragePath" to upload?.first,
                    "fotoUrl" to upload?.second
                ))
            }
        }
    }

    /**
     * Each call adds a new notification document. The type is stored under both "type" and "tipo",
     * and the demand id under both English and Portuguese keys.
     */
    suspend fun addTechnicalDemandNotification(companyId: String, demandId: String, demand: RemoteTechnicalDemand, type: String, message: String) {
        if (companyId.isBlank() || demandId.isBlank()) return
        companyCollection(companyId, "notificacoes").add(hashMapOf(
            "category" to "technicalDemand",
            "type" to type,
            "tipo" to type,
            "companyId" to companyId,
            "demandId" to demandId,
            "demandaId" to demandId,
            "codigo" to demand.codigo,
            "titulo" to demand.titulo,
            "technicianUid" to demand.technicianUid,
            "technicianName" to demand.technicianName,
            "equipmentName" to demand.equipmentName,
            "contractName" to demand.contractName,
            "status" to (statusForNotificationType(type) ?: demand.status),
            "mensagem" to message,
            "criadoEm" to System.currentTimeMillis()
        )).await()
    }

    /**
     * For example, "chegou_local" gives status "no_local". Unknown types give null, so the
     * demand's own status is stored.
     */
    private fun statusForNotificationType(type: String): String? = when (type) {
        "atendimento_iniciado" -> "atendimento"
        "chegou_local" -> "no_local"
        "trajeto_iniciado" -> "trajeto"
        "atendimento_finalizado" -> "concluida"
        else -> null
    }

    /**
     * The map form keeps each key with a non-empty photo list. The list form reads the name and
     * photos from each object, for example [{"componente":"Fonte","fotos":"a.jpg,b.jpg"}] gives
     * {"Fonte":["a.jpg","b.jpg"]}. With repeated names, toMap keeps the last.
     */
    private fun remoteStringListMap(value: Any?): Map<String, List<String>> =
        when (value) {
            is Map<*, *> -> value.entries
                .mapNotNull { (key, item) ->
                    val safeKey = key?.toString()?.trim().orEmpty()
                    if (safeKey.isBlank()) return@mapNotNull null
                    val paths = remoteStringList(item)
                    if (paths.isEmpty()) null else safeKey to paths
                }
                .toMap()
            is List<*> -> value.mapNotNull { item ->
                val safeMap = item as? Map<*, *> ?: return@mapNotNull null
                val safeName = safeMap["componente"] ?: safeMap["component"] ?: safeMap["nome"] ?: safeMap["name"]
                val safeKey = safeName?.toString()?.trim().orEmpty()
                if (safeKey.isBlank()) return@mapNotNull null
                val paths = remoteStringList(safeMap["fotos"] ?: safeMap["photos"] ?: safeMap["urls"] ?: safeMap["paths"])
                if (paths.isEmpty()) null else safeKey to paths
            }.toMap()
            else -> emptyMap()
        }

    suspend fun uploadRecord(
        record: FieldCheckRecord,
        remoteCompanyId: String,
        remoteContractId: String?,
        userUid: String,
        userName: String,
        userEmail: String
    ): String {
        // The sequence number may be rewritten with a contract prefix, and the new value is both
        // stored and used in the document id.
        val displaySequenceNumber = sequenceNumberForContract(record.sequenceNumber, remoteCompanyId, remoteContractId)
        // An existing remote id is reused, so re-uploads merge into the same document. Otherwise
        // the id is derived, for example uid "u1" and sequence "MANU-12" give "u1_MANU-12".
        val baseRecordId = record.remoteId?.takeIf { it.isNotBlank() }
            ?: "${userUid}_${displaySequenceNumber.sanitizeFirestoreId()}"
        val basePayload = hashMapOf<String, Any?>(
            "companyId" to remoteCompanyId,
            "contractId" to (remoteContractId ?: ""),
            "contratoId" to (remoteContractId ?: ""), // Nomenclatura PT-BR
            "localRecordId" to record.id,
            "sequenceNumber" to displaySequenceNumber,
            "equipmentName" to record.equipmentName,
            "status" to record.status.name,
            "statusLabel" to recordStatusLabel(record),
            "technicianUid" to userUid,
            "technicianName" to userName,
            "technicianEmail" to userEmail,
            "checkInTime" to record.checkInTime,
            "checkInLatLon" to record.checkInLatLon,
            "checkOutTime" to record.checkOutTime,
            "checkOutLatLon" to record.checkOutLatLon,
            "hasCheckInPhoto" to !record.checkInPhotoPath.isNullOrBlank(),
            "hasCheckOutPhoto" to !record.checkOutPhotoPath.isNullOrBlank(),
            "checklistModeloId" to record.checklistModeloId,
            "checklistNome" to record.checklistNome,
            "motivoVisita" to record.checklistNome, // Alias PT-BR
            "checklistRespostasJson" to record.checklistRespostasJson,
            "technicalDemandId" to record.technicalDemandId,
            "demandaTecnicaId" to record.technicalDemandId, // Alias PT-BR
            "completedAt" to record.checkOutTime,
            "createdAt" to System.currentTimeMillis()
        )

        // The base payload is written before any photo upload, so the record exists remotely even
        // if the uploads fail.
        companyDocument(remoteCompanyId, "registros", baseRecordId)
            .set(basePayload, SetOptions.merge())
            .await()

        val photoErrors = mutableListOf<String>()
        // Each photo is tried on its own. A failure is saved as "syncError" right away and
        // collected, so the check-out upload still runs after a check-in failure.
        val checkInUpload = try {
            uploadRecordPhotoIfExists(
                localPath = record.checkInPhotoPath,
                remoteCompanyId = remoteCompanyId,
                remoteContractId = remoteContractId,
                recordId = baseRecordId,
                type = "check_in"
            )
        } catch (e: Exception) {
            photoErrors.add("Falha foto entrada: ${e.message}")
            companyDocument(remoteCompanyId, "registros", baseRecordId)
                .set(mapOf("syncError" to "Falha foto entrada: ${e.message}", "syncErrorAt" to System.currentTimeMillis()), SetOptions.merge())
                .await()
            null
        }
        val checkOutUpload = try {
            uploadRecordPhotoIfExists(
                localPath = record.checkOutPhotoPath,
                remoteCompanyId = remoteCompanyId,
                remoteContractId = remoteContractId,
                recordId = baseRecordId,
                type = "check_out"
            )
        } catch (e: Exception) {
            photoErrors.add("Falha foto saida: ${e.message}")
            companyDocument(remoteCompanyId, "registros", baseRecordId)
                .set(mapOf("syncError" to "Falha foto saída: ${e.message}", "syncErrorAt" to System.currentTimeMillis()), SetOptions.merge())
                .await()
            null
        }

        // With both photos failing, this reads "Falha foto entrada: … | Falha foto saida: …".
        val syncError = if (photoErrors.isNotEmpty()) photoErrors.joinToString(" | ") else null

        // On success, "syncError" is written as null, which clears an error left by an earlier
        // attempt. "createdAt" is reset to the current time on every upload.
        val payload = hashMapOf<String, Any?>(
            "companyId" to remoteCompanyId,
            "contractId" to (remoteContractId ?: ""),
            "contratoId" to (remoteContractId ?: ""), // Nomenclatura PT-BR
            "localRecordId" to record.id,
            "sequenceNumber" to displaySequenceNumber,
            "equipmentName" to record.equipmentName,
            "status" to record.status.name,
            "statusLabel" to recordStatusLabel(record),
            "technicianUid" to userUid,
            "technicianName" to userName,
            "technicianEmail" to userEmail,
            "checkInTime" to record.checkInTime,
            "checkInLatLon" to record.checkInLatLon,
            "checkInPhotoPathLocal" to record.checkInPhotoPath,
            "checkInPhotoStoragePath" to checkInUpload?.first,
            "checkInPhotoUrl" to checkInUpload?.second,
            "checkOutTime" to record.checkOutTime,
            "checkOutLatLon" to record.checkOutLatLon,
            "checkOutPhotoPathLocal" to record.checkOutPhotoPath,
            "checkOutPhotoStoragePath" to checkOutUpload?.first,
            "checkOutPhotoUrl" to checkOutUpload?.second,
            "hasCheckInPhoto" to !record.checkInPhotoPath.isNullOrBlank(),
            "hasCheckOutPhoto" to !record.checkOutPhotoPath.isNullOrBlank(),
            "checklistModeloId" to record.checklistModeloId,
            "checklistNome" to record.checklistNome,
            "motivoVisita" to record.checklistNome, // Alias PT-BR
            "checklistRespostasJson" to record.checklistRespostasJson,
            "technicalDemandId" to record.technicalDemandId,
            "demandaTecnicaId" to record.technicalDemandId, // Alias PT-BR
            "completedAt" to record.checkOutTime,
            "createdAt" to System.currentTimeMillis(),
            "syncError" to syncError
        )

        companyDocument(remoteCompanyId, "registros", baseRecordId)
            .set(payload, SetOptions.merge())
            .await()

        // The full payload is saved first, and the exception is thrown afterwards, so the caller
        // sees the failure while the remote document still holds the record data.
        if (photoErrors.isNotEmpty()) {
            throw IllegalStateException(photoErrors.joinToString(" | "))
        }
        return baseRecordId
    }

    private suspend fun sequenceNumberForContract(
        original: String,
        remoteCompanyId: String,
        remoteContractId: String?
    ): String {
        // Only the text after the first dash is kept, so "OS-12" keeps "12" and "A-B-3" keeps
        // "B-3". With no dash, the sequence is blank and the original is returned.
        val sequence = original.substringAfter("-", "")
        if (sequence.isBlank()) return original
        // No contract, a missing contract document, or a contract without a name string leaves the
        // original number unchanged, and each of these returns it early.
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
        // The source is upper-cased and stripped to letters and digits before its first four
        // characters are taken. For example, "Manutenção Norte" gives "MANU", and "TI" is padded
        // to "TIXX".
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
        // A blank path means there is no photo and gives null. A path that yields no bytes throws
        // IllegalArgumentException, which uploadRecord records as a photo error.
        if (localPath.isNullOrBlank()) return null
        val bytes = readUploadPhotoBytes(localPath)
        require(bytes.isNotEmpty()) { "Foto local vazia ou inacessível para envio: $localPath" }
        val safeContractId = remoteContractId?.takeIf { it.isNotBlank() } ?: "default"
        // The path is fixed per record and type, and a blank contract uses "default". For example,
        // company "c1", no contract and record "r7" give
        // "empresas/c1/contratos/default/registros/r7/check_in.jpg", and a re-upload replaces that
        // file.
        val storagePath = "empresas/$remoteCompanyId/contratos/$safeContractId/registros/$recordId/$type.jpg"
        val ref = storage.reference.child(storagePath)
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
        ref.putBytes(bytes, metadata).await()
        // The download URL is fetched only after the upload completes, and the result pairs the
        // Storage path with that URL.
        val downloadUrl = ref.downloadUrl.await().toString()
        return storagePath to downloadUrl
    }

    private fun readPhotoBytes(localPath: String): ByteArray {
        // Content URIs are read through the resolver, and file URIs through their path. Anything
        // else, such as "/storage/x.jpg", has no scheme and is read as a plain file path. A
        // missing or zero-length file gives an empty array.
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
        // Empty input and files up to 4 MiB are sent unchanged. Larger files are decoded, scaled
        // down and recompressed, and a file that cannot be decoded as a bitmap is sent as is.
        if (originalBytes.isEmpty() || originalBytes.size <= MAX_UPLOAD_PHOTO_BYTES) {
            return originalBytes
        }

        val source = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size) ?: return originalBytes
        val largestSide = maxOf(source.width, source.height)
        // The longest side is capped at 1920 pixels. For example, 4000×3000 scales by 0.48 to
        // 1920×1440, and each side is kept at least 1 pixel.
        val bitmap = if (largestSide > MAX_UPLOAD_IMAGE_DIMENSION) {
            val scale = MAX_UPLOAD_IMAGE_DIMENSION.toFloat() / largestSide.toFloat()
            val targetWidth = (source.width * scale).toInt().coerceAtLeast(1)
            val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        } else {
            source
        }

        // Quality starts at 82 and drops by 10 per pass, so at most 82, 72, 62, 52 and 42 are
        // tried. The last result is returned even if it still exceeds 4 MiB, and the output is
        // always JPEG.
        var quality = UPLOAD_START_JPEG_QUALITY
        var compressed: ByteArray
        do {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            compressed = stream.toByteArray()
            quality -= 10
        } while (compressed.size > MAX_UPLOAD_PHOTO_BYTES && quality >= UPLOAD_MIN_JPEG_QUALITY)

        // The scaled bitmap is recycled only when it is a separate object, and the decoded source
        // is recycled after that, once the bytes have been copied out.
        if (bitmap !== source) bitmap.recycle()
        source.recycle()
        return compressed
    }

    /**
     * Completed records are "CONCLUIDO". Otherwise, a check-in photo path marks the record
     * "ABERTO", and without one it is "RASCUNHO".
     */
    private fun recordStatusLabel(record: FieldCheckRecord): String {
        return when {
            record.status == RecordStatus.COMPLETED -> "CONCLUIDO"
            !record.checkInPhotoPath.isNullOrBlank() -> "ABERTO"
            else -> "RASCUNHO"
        }
    }

    /**
     * Every character other than ASCII letters, digits, "_" and "-" becomes "_", and the result is
     * cut to 120 characters. For example, "OS 12/3" becomes "OS_12_3", while an empty string is
     * replaced by the current millis.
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
        /**
         * 4 MiB is 4,194,304 bytes and is the size threshold for recompression. The other values
         * set the pixel cap and the JPEG quality range used by readUploadPhotoBytes.
         */
        const val MAX_UPLOAD_PHOTO_BYTES = 4 * 1024 * 1024
        const val MAX_UPLOAD_IMAGE_DIMENSION = 1920
        const val UPLOAD_START_JPEG_QUALITY = 82
        const val UPLOAD_MIN_JPEG_QUALITY = 42
    }
}
