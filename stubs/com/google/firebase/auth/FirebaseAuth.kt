// Stand-in for Firebase Auth (not served here): in-memory sign-in for the app and its tests.
// Accounts live as long as the process; results are real play-services Tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseUser internal constructor(
    val uid: String,
    val email: String? = null,
    val phoneNumber: String? = null,
    val displayName: String? = null,
    val isAnonymous: Boolean = false
)

class AuthResult(val user: FirebaseUser?)

abstract class AuthCredential internal constructor(val provider: String)

class GoogleAuthCredential internal constructor(val idToken: String?, val accessToken: String?) : AuthCredential("google.com")

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken, accessToken)
}

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()   // lower-case email -> (password, user)
    private val linked = HashMap<String, FirebaseUser>()                   // "google:<sub>" / "phone:<number>" -> user

    fun createUserWithEmailAndPassword(email: String, password: String) = attempt {
        val key = emailKey(email)
        if (password.length < 6) fail("The password must be at least 6 characters long.")
        synchronized(accounts) {
            if (key in accounts) fail("The email address is already in use by another account.")
            FirebaseUser(newUid(), email = email.trim()).also { accounts[key] = password to it }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String) = attempt {
        val (pass, user) = synchronized(accounts) { accounts[emailKey(email)] } ?: fail("There is no user record corresponding to this email.")
        if (pass != password) fail("The password is invalid for this email.")
        user
    }

    fun signInAnonymously() = attempt { FirebaseUser(newUid(), isAnonymous = true) }

    fun signInWithCredential(credential: AuthCredential) = attempt {
        when (credential) {
            is GoogleAuthCredential -> {
                val token = credential.idToken ?: credential.accessToken ?: fail("The Google credential has no token.")
                val claims = jwtClaims(token)
                linked("google:${claims["sub"] ?: claims["email"] ?: token}") {
                    FirebaseUser(newUid(), email = claims["email"], displayName = claims["name"])
                }
            }
            is PhoneAuthCredential -> {
                val phone = PhoneAuthProvider.redeem(credential.verificationId, credential.smsCode)
                linked("phone:$phone") { FirebaseUser(newUid(), phoneNumber = phone) }
            }
            else -> fail("Unsupported credential provider: ${credential.provider}")
        }
    }

    fun signOut() { currentUser = null }

    private fun linked(key: String, create: () -> FirebaseUser) = synchronized(accounts) { linked.getOrPut(key, create) }

    /** Runs [block]; the user it returns becomes [currentUser]. */
    private inline fun attempt(block: () -> FirebaseUser): Task<AuthResult> = try {
        // The returned tasks are already complete, and failures are plain FirebaseException. The
        // real SDK completes its tasks after a server call and fails with FirebaseAuthException
        // subclasses such as FirebaseAuthInvalidCredentialsException.
        Tasks.forResult(AuthResult(block().also { currentUser = it }))
    } catch (e: FirebaseException) {
        Tasks.forException(e)
    }

    private fun emailKey(email: String) = email.trim().lowercase().also {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) fail("The email address is badly formatted.")
    }

    /** String claims ("sub", "email", "name") of a JWT id token; empty for any other token. */
    private fun jwtClaims(token: String): Map<String, String> {
        // The token payload is read without any signature check, whereas Firebase Auth verifies
        // Google ID tokens on its servers.
        val json = try { String(java.util.Base64.getUrlDecoder().decode(token.split('.')[1].trimEnd('='))) } catch (e: Exception) { return emptyMap() }
        return Regex("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").findAll(json).associate { it.groupValues[1] to it.groupValues[2] }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        /**
         * Needs no FirebaseApp; the real getInstance throws IllegalStateException when the default
         * app has not been initialised.
         */
        @JvmStatic fun getInstance(): FirebaseAuth = shared
        private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)
        private fun fail(message: String): Nothing = throw FirebaseException(message)
    }
}
