// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not
// rebuilt: e-mail and password sign-in over the "accounts" of the JSON seed (uid, email, password).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandIns

class FirebaseAuth private constructor() {
    private val accounts = (StandIns.seed("accounts") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * The task returned here is already complete, unlike Firebase, which checks the credentials on
     * its server and completes the task later.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts.firstOrNull { (it["email"] as? String).equals(email, ignoreCase = true) }
            ?: return Tasks.forException(FirebaseAuthInvalidUserException("There is no user record for this e-mail."))
        if (account["password"] != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
        }
        val user = FirebaseUser(account["uid"] as String, account["email"] as String)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        @JvmStatic
        fun getInstance() = StandIns.instance(FirebaseAuth::class.java) { FirebaseAuth() }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthInvalidUserException(message: String) : Exception(message)

class FirebaseAuthInvalidCredentialsException(message: String) : Exception(message)
