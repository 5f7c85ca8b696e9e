package com.example.firebase

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

class FirebaseCloudRepository(
    private val db: FirebaseFirestore
) {
    suspend fun registerMessagingToken(companyId: String, uid: String) {
        // Blank ids return before any token fetch, so nothing is written.
        if (companyId.isBlank() || uid.isBlank()) return

        val token = FirebaseMessaging.getInstance().token.await()
        // "fcmToken" holds only the latest token, while arrayUnion adds it to "fcmTokens" without
        // duplicating an entry already there.
        val payload = mapOf(
            "fcmToken" to token,
            "fcmTokens" to FieldValue.arrayUnion(token),
            "fcmTokenAtualizadoEm" to FieldValue.serverTimestamp()
        )

        companyDocument(companyId, "usuarios", uid).set(payload, SetOptions.merge()).await()
        // The same payload is also merged into the top-level "usuarios" collection.
        db.collection("usuarios").document(uid).set(payload, SetOptions.merge()).await()
    }
}
