// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push server that can't
// be reached: gives one registration token for this install.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandIns
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        @JvmStatic
        fun getInstance() = StandIns.instance(FirebaseMessaging::class.java) { FirebaseMessaging() }
    }
}
