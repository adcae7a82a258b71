/*
 * Signs users in to Firebase Authentication and copies transactions, accounts, budgets and goals
 * between local entities and per-user Cloud Firestore collections under users/{uid}. Both Firebase
 * handles are created lazily and become null if creation throws. Each public method checks for
 * that, and the sync methods also check for a signed-in user, before any network work; if a check
 * fails they return a failure, false, an empty list or nothing. Uploads write one document per
 * entity, named by its id. Fetches and live listeners rebuild entities, filling missing fields
 * with fixed defaults, and deletes remove the document with that id. The four listener
 * registrations are the only mutable state: startRealtimeSync replaces them, and stopRealtimeSync
 * or logout clears them.
 */
package com.example.data.remote

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.example.data.model.AccountEntity
import com.example.data.model.AccountType
import com.example.data.model.BudgetEntity
import com.example.data.model.GoalEntity
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

/**
 * Keeps no copy of the user; each method reads the uid from FirebaseAuth when it runs, so after
 * logout or a new sign-in every Firestore path follows the new account.
 */
class FirebaseSyncManager {

    /**
     * Resolved on first access only. If getInstance throws, the error is logged and the property
     * stays null for the life of this object, because lazy caches the null result as well.
     */
    private val auth: FirebaseAuth? by lazy {
        try {
            FirebaseAuth.getInstance()
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error inicializando Firebase Auth: ${e.message}")
            null
        }
    }

    /**
     * Uses the same lazy log-and-null pattern as auth. A null value means no cloud access, and the
     * sync and fetch methods then return false or an empty list before building any query.
     */
    private val firestore: FirebaseFirestore? by lazy {
        try {
            FirebaseFirestore.getInstance()
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error inicializando Firebase Firestore: ${e.message}")
            null
        }
    }

    // 1. Autenticación y Gestión de Usuario
    fun getCurrentUser(): AuthUser? {
        // No signed-in user gives null, which the sync, fetch and delete methods treat as a reason
        // to do nothing.
        val user = auth?.currentUser ?: return null
        // Takes the first non-null of email, phone number and display name. Only when all three
        // are null does it use the guest label or the first six uid characters; for example, uid
        // "abc123xyz" on a non-anonymous user becomes "Usuario (abc123)". The result goes into
        // AuthUser's email field, so that field holds a display label, not always an email.
        val identifier = user.email ?: user.phoneNumber ?: user.displayName ?: if (user.isAnonymous) "Usuario Invitado" else "Usuario (${user.uid.take(6)})"
        return AuthUser(
            uid = user.uid,
            email = identifier,
            phoneNumber = user.phoneNumber,
            displayName = user.displayName,
            isAnonymous = user.isAnonymous
        )
    }

    /**
     * Never throws for expected failures: a missing Auth instance, a rejected sign-in and a null
     * user all come back as Result.failure.
     */
    suspend fun loginWithEmail(email: String, pass: String): Result<AuthUser> {
        val firebaseAuth = auth ?: return Result.failure(Exception("Firebase Auth no disponible"))
        return try {
            // await suspends until the Firebase task finishes and rethrows its exception, which
            // the catch below turns into a failure.
            val result = firebaseAuth.signInWithEmailAndPassword(email, pass).await()
            val user = result.user ?: throw Exception("Usuario no encontrado")
            // The email slot falls back to a fixed label, and no phone number is passed here.
            Result.success(AuthUser(user.uid, user.email ?: "Sin Email", displayName = user.displayName, isAnonymous = user.isAnonymous))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * On success Firebase also signs the new account in, so getCurrentUser returns this user
     * straight afterwards.
     */
    suspend fun registerWithEmail(email: String, pass: String): Result<AuthUser> {
        val firebaseAuth = auth ?: return Result.failure(Exception("Firebase Auth no disponible"))
        return try {
            val result = firebaseAuth.createUserWithEmailAndPassword(email, pass).await()
            val user = result.user ?: throw Exception("Error al crear usuario")
            Result.success(AuthUser(user.uid, user.email ?: "Sin Email", displayName = user.displayName, isAnonymous = user.isAnonymous))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Gets a Google ID token through Credential Manager, exchanges it for a Firebase credential
     * and signs in. Any exception in that chain becomes a failure whose message is rewritten into
     * a hint for the user.
     */
    suspend fun loginWithGoogleCredential(context: android.content.Context, webClientId: String = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"): Result<AuthUser> {
        val firebaseAuth = auth ?: return Result.failure(Exception("Firebase Auth no disponible"))
        return try {
            // Intentar obtener el Web Client ID desde los recursos generados por Firebase
            val effectiveClientId = try {
                // Looks up the string resource by name at run time, so the build does not need it
                // at compile time. getIdentifier returns 0 when the resource is absent, and the
                // webClientId argument is then used instead.
                val resId = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
                if (resId != 0) context.getString(resId) else webClientId
            } catch (e: Exception) {
                webClientId
            }
            
            val credentialManager = CredentialManager.create(context)
            // With the filter off, any Google account on the device is offered, not only accounts
            // that already authorized this app. With auto-select off, the user must pick an
            // account even when only one exists.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(effectiveClientId)
                .setAutoSelectEnabled(false)
                .build()
                
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
                
            // Suspends until the user picks an account or the request fails. Cancellation and a
            // lack of accounts arrive as exceptions, which the catch below rewrites.
            val result = credentialManager.getCredential(context, request)
            val credential = result.credential

            // Only a Google ID token credential is accepted. Any other credential type returns a
            // failure without contacting Firebase.
            if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // The access-token argument is null; the Firebase credential is built from the ID
                // token alone.
                val googleCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)
                
                // Autenticar en Firebase con el token de Google
                val authResult = firebaseAuth.signInWithCredential(googleCredential).await()
                val user = authResult.user ?: throw Exception("Usuario no encontrado")
                // isAnonymous is fixed to false for Google sign-in, and the label falls back from
                // email to display name to a fixed text.
                Result.success(AuthUser(user.uid, user.email ?: user.displayName ?: "Usuario Google", displayName = user.displayName, isAnonymous = false))
            } else {
                Result.failure(Exception("Tipo de credencial de Google no reconocido"))
            }
        } catch (e: Exception) {
            // A null message becomes an empty string, so the contains checks below never receive
            // null.
            val message = e.message ?: ""
            android.util.Log.e("FirebaseSyncManager", "Error Google Sign-In: $message")
            // The branches are tested in order. A message containing "No credentials available"
            // gets the no-account text even if it also contains one of the codes below. The listed
            // codes and "Developer console" lead to the configuration hint, and any other message
            // is kept with a prefix.
            val errorMsg = when {
                message.contains("No credentials available", ignoreCase = true) ->
                    "No hay cuentas de Google registradas en el dispositivo o la sesión de Google no está activa en este emulador."
                message.contains("12500", ignoreCase = true) ||
                message.contains("10", ignoreCase = true) ||
                message.contains("28444", ignoreCase = true) ||
                message.contains("Developer console", ignoreCase = true) ->
                    "Configuración requerida: El Web Client ID u OAuth de Google no está vinculado con la huella SHA-1 de la app en Firebase Console."
                else -> "Error en Google Sign-In: $message"
            }
            // The original exception is replaced, so callers see only the rewritten text, not its
            // type or cause.
            Result.failure(Exception(errorMsg))
        }
    }

    /**
     * Does the same Firebase exchange as loginWithGoogleCredential, but for an ID token obtained
     * elsewhere; errors pass through unchanged instead of being rewritten.
     */
    suspend fun loginWithGoogleToken(idToken: String): Result<AuthUser> {
        val firebaseAuth = auth ?: return Result.failure(Exception("Firebase Auth no disponible"))
        return try {
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            val result = firebaseAuth.signInWithCredential(credential).await()
            val user = result.user ?: throw Exception("Usuario no encontrado")
            Result.success(AuthUser(user.uid, user.email ?: user.displayName ?: "Usuario Google", displayName = user.displayName, isAnonymous = false))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Starts phone verification and reports back through callbacks instead of a return value.
     * onCodeSent receives the verificationId, which must later be passed together with the SMS
     * code to verifyPhoneCode.
     */
    fun sendPhoneVerificationCode(
        phoneNumber: String,
        activity: Activity,
        onCodeSent: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // run lets the missing-Auth branch report its error and leave before any callback object
        // is built.
        val firebaseAuth = auth ?: run {
            onError("Firebase Auth no disponible")
            return
        }
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            // Firebase delivers verification errors here asynchronously. The localized message is
            // used when present, and a fixed text otherwise.
            override fun onVerificationFailed(e: FirebaseException) {
                onError(e.localizedMessage ?: "Error al verificar teléfono")
            }
            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                // Only the verification id is forwarded to the caller; the resend token is not
                // kept.
                onCodeSent(verificationId)
            }
        }

        try {
            // Verification waits up to 60 seconds, and the activity ties the callbacks to that
            // activity's lifecycle.
            val options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phoneNumber) // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(activity) // Activity (for callback binding)
                .setCallbacks(callbacks) // OnVerificationStateChangedCallbacks
                .build()
            // Returns at once, and results arrive later through the callbacks above. The catch
            // sees only errors thrown while the request is built or started.
            PhoneAuthProvider.verifyPhoneNumber(options)
        } catch (e: Exception) {
            onError(e.localizedMessage ?: "Error al iniciar verificación telefónica")
        }
    }

    /**
     * Builds a phone credential from the id that sendPhoneVerificationCode delivered and the code
     * the user typed, then signs in. A wrong or expired code surfaces through await as a failure.
     */
    suspend fun verifyPhoneCode(verificationId: String, code: String): Result<AuthUser> {
        val firebaseAuth = auth ?: return Result.failure(Exception("Firebase Auth no disponible"))
        return try {
            val credential = PhoneAuthProvider.getCredential(verificationId, code)
            val result = firebaseAuth.signInWithCredential(credential).await()
            val user = result.user ?: throw Exception("Usuario no encontrado")
            // The arguments are positional. The label slot prefers the phone number over the
            // email, phoneNumber and displayName are passed through, and isAnonymous is false.
            Result.success(AuthUser(user.uid, user.phoneNumber ?: user.email ?: "Usuario Teléfono", user.phoneNumber, user.displayName, false))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Signs in without credentials. The anonymous uid still gets its own users/{uid} tree, so sync
     * works the same way as for other accounts.
     */
    suspend fun loginAsGuest(): Result<AuthUser> {
        val firebaseAuth = auth ?: return Result.failure(Exception("Firebase Auth no disponible"))
        return try {
            val result = firebaseAuth.signInAnonymously().await()
            val user = result.user ?: throw Exception("Error al iniciar invitado")
            // The label comes from the first six uid characters; for example, uid "abc123xyz"
            // gives "Invitado (abc123)". For the same user with no email, phone or name,
            // getCurrentUser instead reports "Usuario Invitado".
            Result.success(AuthUser(user.uid, "Invitado (${user.uid.take(6)})", isAnonymous = true))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Listeners are removed before sign-out, so none stays attached to the old user's paths once
     * the uid changes.
     */
    fun logout() {
        stopRealtimeSync()
        auth?.signOut()
    }

    // 2. Escuchador de Datos en Tiempo Real
    private var txListener: ListenerRegistration? = null
    /**
     * Together with txListener, each of these registrations is non-null only while its collection
     * listener from startRealtimeSync is active.
     */
    private var accListener: ListenerRegistration? = null
    private var budgetListener: ListenerRegistration? = null
    private var goalListener: ListenerRegistration? = null

    /**
     * Attaches one snapshot listener to each of the four collections for the current user. Each
     * callback receives the entities added or changed in that snapshot plus the ids of removed
     * documents, so the caller applies changes instead of replacing its data. Firestore's first
     * snapshot reports every existing document as added, so the first call carries the whole
     * collection.
     */
    fun startRealtimeSync(
        onTransactionsUpdated: (List<TransactionEntity>, List<Long>) -> Unit,
        onAccountsUpdated: (List<AccountEntity>, List<Long>) -> Unit,
        onBudgetsUpdated: (List<BudgetEntity>, List<Long>) -> Unit,
        onGoalsUpdated: (List<GoalEntity>, List<Long>) -> Unit
    ) {
        // Clearing first means calling this again replaces the listeners. Without it, the new
        // registrations would overwrite the fields while the old ones kept firing, so every change
        // would be delivered twice.
        stopRealtimeSync()
        // With no user or no Firestore, the method returns after clearing, leaving all four
        // listeners null so no callback fires.
        val uid = getCurrentUser()?.uid ?: return
        val db = firestore ?: return

        // Escuchar transacciones
        txListener = db.collection("users").document(uid).collection("transactions")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    // A listener error is logged and that event is dropped. No callback runs, so
                    // the caller keeps its last state.
                    android.util.Log.e("FirebaseSyncManager", "Error en listener de transacciones: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    // These lists are built fresh for each snapshot, so a callback receives only
                    // that snapshot's changes; both lists may be empty.
                    val updatedList = mutableListOf<TransactionEntity>()
                    val deletedIds = mutableListOf<Long>()
                    snapshot.documentChanges.forEach { dc ->
                        val doc = dc.document
                        // The "id" field wins; otherwise the document name is parsed. For example,
                        // a document named "42" with no id field yields 42, while one named "abc"
                        // is skipped, even when it was removed.
                        val id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@forEach
                        // Removed documents contribute only their id; none of their other fields
                        // are read.
                        if (dc.type == DocumentChange.Type.REMOVED) {
                            deletedIds.add(id)
                        } else {
                            // A missing timestamp falls back to the time this snapshot is
                            // processed, and that same value becomes updatedAt when updatedAt is
                            // also missing.
                            val dateMillis = doc.getLong("timestamp") ?: System.currentTimeMillis()
                            // Fields are read back from the keys syncTransactionsToCloud writes.
                            // type becomes INCOME only for that exact string, so a missing value
                            // or one such as "income" becomes EXPENSE. An empty note becomes null,
                            // which reverses the empty string stored for a null note. isPaid
                            // defaults to true.
                            val entity = TransactionEntity(
                                id = id,
                                title = doc.getString("title") ?: "Sin título",
                                amount = doc.getDouble("amount") ?: 0.0,
                                category = doc.getString("category") ?: "OTROS",
                                type = if (doc.getString("type") == "INCOME") TransactionType.INCOME else TransactionType.EXPENSE,
                                dateMillis = dateMillis,
                                accountName = doc.getString("accountName") ?: "Cuenta Principal",
                                note = doc.getString("note")?.takeIf { it.isNotEmpty() },
                                isRecurring = doc.getBoolean("isRecurring") ?: false,
                                recurrenceFrequency = doc.getString("recurrenceFrequency") ?: "MONTHLY",
                                recurrenceEndType = doc.getString("recurrenceEndType") ?: "NEVER",
                                recurrenceEndDateMillis = doc.getLong("recurrenceEndDateMillis"),
                                recurrenceMaxOccurrences = doc.getLong("recurrenceMaxOccurrences")?.toInt(),
                                isPaid = doc.getBoolean("isPaid") ?: true,
                                recurringRuleId = doc.getLong("recurringRuleId"),
                                isCancelled = doc.getBoolean("isCancelled") ?: false,
                                updatedAt = doc.getLong("updatedAt") ?: dateMillis
                            )
                            updatedList.add(entity)
                        }
                    }
                    // Called once per snapshot on the thread Firestore delivers listener events
                    // on, which is the main thread by default.
                    onTransactionsUpdated(updatedList, deletedIds)
                }
            }

        // Escuchar cuentas
        accListener = db.collection("users").document(uid).collection("accounts")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    android.util.Log.e("FirebaseSyncManager", "Error en listener de cuentas: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val updatedList = mutableListOf<AccountEntity>()
                    val deletedIds = mutableListOf<Long>()
                    snapshot.documentChanges.forEach { dc ->
                        val doc = dc.document
                        val id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@forEach
                        if (dc.type == DocumentChange.Type.REMOVED) {
                            deletedIds.add(id)
                        } else {
                            // valueOf throws for a name that matches no AccountType constant; the
                            // catch turns that into BANK, and a missing type also becomes BANK.
                            val type = doc.getString("type")
                            // initialBalance falls back to the current balance, so a document with
                            // balance 150.0 and no initialBalance gives 150.0 for both. A missing
                            // updatedAt becomes the processing time.
                            val entity = AccountEntity(
                                id = id,
                                name = doc.getString("name") ?: "Cuenta",
                                type = try { AccountType.valueOf(type ?: "BANK") } catch (e: Exception) { AccountType.BANK },
                                balance = doc.getDouble("balance") ?: 0.0,
                                initialBalance = doc.getDouble("initialBalance") ?: (doc.getDouble("balance") ?: 0.0),
                                accountNumber = doc.getString("accountNumber") ?: "",
                                colorHex = doc.getString("colorHex") ?: "#10B981",
                                creditLimit = doc.getDouble("creditLimit") ?: 0.0,
                                usedCredit = doc.getDouble("usedCredit") ?: 0.0,
                                cutoffDay = doc.getLong("cutoffDay")?.toInt() ?: 0,
                                paymentDueDay = doc.getLong("paymentDueDay")?.toInt() ?: 0,
                                interestRate = doc.getDouble("interestRate") ?: 0.0,
                                updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()
                            )
                            updatedList.add(entity)
                        }
                    }
                    // Follows the same change-list contract as transactions: new and changed
                    // accounts come in the first list, removed ids in the second.
                    onAccountsUpdated(updatedList, deletedIds)
                }
            }

        // Escuchar presupuestos
        budgetListener = db.collection("users").document(uid).collection("budgets")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    android.util.Log.e("FirebaseSyncManager", "Error en listener de presupuestos: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val updatedList = mutableListOf<BudgetEntity>()
                    val deletedIds = mutableListOf<Long>()
                    snapshot.documentChanges.forEach { dc ->
                        val doc = dc.document
                        val id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@forEach
                        if (dc.type == DocumentChange.Type.REMOVED) {
                            deletedIds.add(id)
                        } else {
                            // Reads only category, limit and updatedAt; a missing category becomes
                            // "OTROS" and a missing limit becomes 0.0.
                            val entity = BudgetEntity(
                                id = id,
                                category = doc.getString("category") ?: "OTROS",
                                monthlyLimit = doc.getDouble("monthlyLimit") ?: 0.0,
                                updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()
                            )
                            updatedList.add(entity)
                        }
                    }
                    onBudgetsUpdated(updatedList, deletedIds)
                }
            }

        // Escuchar metas
        goalListener = db.collection("users").document(uid).collection("goals")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    android.util.Log.e("FirebaseSyncManager", "Error en listener de metas: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val updatedList = mutableListOf<GoalEntity>()
                    val deletedIds = mutableListOf<Long>()
                    snapshot.documentChanges.forEach { dc ->
                        val doc = dc.document
                        val id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@forEach
                        if (dc.type == DocumentChange.Type.REMOVED) {
                            deletedIds.add(id)
                        } else {
                            // Missing fields get fixed defaults. For example, a document with only
                            // targetAmount 500.0 becomes a goal titled "Meta" with currentAmount
                            // 0.0 and category "AHORRO".
                            val entity = GoalEntity(
                                id = id,
                                title = doc.getString("title") ?: "Meta",
                                targetAmount = doc.getDouble("targetAmount") ?: 0.0,
                                currentAmount = doc.getDouble("currentAmount") ?: 0.0,
                                category = doc.getString("category") ?: "AHORRO",
                                updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()
                            )
                            updatedList.add(entity)
                        }
                    }
                    onGoalsUpdated(updatedList, deletedIds)
                }
            }
    }

    /**
     * Because of the ?. calls, listeners that were never set are skipped, so this can run before
     * startRealtimeSync or several times in a row. Setting each field to null lets
     * startRealtimeSync and later calls see the listener as gone.
     */
    fun stopRealtimeSync() {
        txListener?.remove()
        txListener = null
        accListener?.remove()
        accListener = null
        budgetListener?.remove()
        budgetListener = null
        goalListener?.remove()
        goalListener = null
    }

    // Operaciones CRUD Firestore
    suspend fun deleteTransactionFromCloud(id: Long): Boolean {
        // Returns false for no user or no Firestore as well as for a failed delete, so callers
        // cannot tell these cases apart.
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            // The document name is the entity id as a decimal string, the same name the sync
            // methods write. Firestore completes a delete of a document that does not exist
            // without error, so an unknown id still returns true.
            db.collection("users").document(uid).collection("transactions").document(id.toString()).delete().await()
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error borrando transacción $id: ${e.message}")
            false
        }
    }

    /**
     * Upserts the transactions in list order, awaiting each write before starting the next; set
     * without merge replaces the whole document. If a write throws, the method returns false at
     * once, and earlier writes stay in Firestore. An empty list returns true without any network
     * call.
     */
    suspend fun syncTransactionsToCloud(transactions: List<TransactionEntity>): Boolean {
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            val batchRef = db.collection("users").document(uid).collection("transactions")
            // These key names must match the ones the listener and fetchTransactionsFromCloud read
            // back. dateMillis is stored under "timestamp", and a null note is stored as an empty
            // string.
            transactions.forEach { tx ->
                val data = hashMapOf(
                    "id" to tx.id,
                    "title" to tx.title,
                    "amount" to tx.amount,
                    "category" to tx.category,
                    "type" to tx.type.name,
                    "timestamp" to tx.dateMillis,
                    "accountName" to tx.accountName,
                    "note" to (tx.note ?: ""),
                    "isRecurring" to tx.isRecurring,
                    "recurrenceFrequency" to tx.recurrenceFrequency,
                    "recurrenceEndType" to tx.recurrenceEndType,
                    "recurrenceEndDateMillis" to tx.recurrenceEndDateMillis,
                    "recurrenceMaxOccurrences" to tx.recurrenceMaxOccurrences,
                    "isPaid" to tx.isPaid,
                    "recurringRuleId" to tx.recurringRuleId,
                    "isCancelled" to tx.isCancelled,
                    "updatedAt" to tx.updatedAt
                )
                // Because the document is named by the id, uploading the same id again overwrites
                // the document instead of adding a second one.
                batchRef.document(tx.id.toString()).set(data).await()
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error sincronizando transacciones: ${e.message}")
            false
        }
    }

    /**
     * A sinceTimestamp of 0 or below downloads the whole collection. A positive value keeps only
     * documents whose updatedAt is at or after it; for example, 1000 includes a document with
     * updatedAt 1000. Firestore's range filter does not match documents that lack an updatedAt
     * field.
     */
    suspend fun fetchTransactionsFromCloud(sinceTimestamp: Long = 0L): List<TransactionEntity> {
        val uid = getCurrentUser()?.uid ?: return emptyList()
        val db = firestore ?: return emptyList()
        return try {
            val query = db.collection("users").document(uid).collection("transactions")
                .let { if (sinceTimestamp > 0) it.whereGreaterThanOrEqualTo("updatedAt", sinceTimestamp) else it }
            
            // A one-time read. Any thrown error ends in the catch and returns an empty list, the
            // same result as an empty collection.
            val snapshot = query.get().await()
            // mapNotNull drops documents that have no usable id. The list carries no removal
            // information, and each field falls back exactly as in the transaction listener.
            snapshot.documents.mapNotNull { doc ->
                val dateMillis = doc.getLong("timestamp") ?: System.currentTimeMillis()
                TransactionEntity(
                    id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@mapNotNull null,
                    title = doc.getString("title") ?: "Sin título",
                    amount = doc.getDouble("amount") ?: 0.0,
                    category = doc.getString("category") ?: "OTROS",
                    type = if (doc.getString("type") == "INCOME") TransactionType.INCOME else TransactionType.EXPENSE,
                    dateMillis = dateMillis,
                    accountName = doc.getString("accountName") ?: "Cuenta Principal",
                    note = doc.getString("note")?.takeIf { it.isNotEmpty() },
                    isRecurring = doc.getBoolean("isRecurring") ?: false,
                    recurrenceFrequency = doc.getString("recurrenceFrequency") ?: "MONTHLY",
                    recurrenceEndType = doc.getString("recurrenceEndType") ?: "NEVER",
                    recurrenceEndDateMillis = doc.getLong("recurrenceEndDateMillis"),
                    recurrenceMaxOccurrences = doc.getLong("recurrenceMaxOccurrences")?.toInt(),
                    isPaid = doc.getBoolean("isPaid") ?: true,
                    recurringRuleId = doc.getLong("recurringRuleId"),
                    isCancelled = doc.getBoolean("isCancelled") ?: false,
                    updatedAt = doc.getLong("updatedAt") ?: dateMillis
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error descargando transacciones: ${e.message}")
            emptyList()
        }
    }

    // Operaciones Cuentas
    suspend fun deleteAccountFromCloud(id: Long): Boolean {
        // Same contract as deleteTransactionFromCloud, applied to the accounts collection.
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            db.collection("users").document(uid).collection("accounts").document(id.toString()).delete().await()
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error borrando cuenta $id: ${e.message}")
            false
        }
    }

    /**
     * Uses the same sequential upsert as the transaction sync. Every account field, including the
     * credit fields, is written, so a later fetch rebuilds the account without defaults.
     */
    suspend fun syncAccountsToCloud(accounts: List<AccountEntity>): Boolean {
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            val batchRef = db.collection("users").document(uid).collection("accounts")
            accounts.forEach { acc ->
                val data = hashMapOf(
                    "id" to acc.id,
                    "name" to acc.name,
                    "type" to acc.type.name,
                    "balance" to acc.balance,
                    "initialBalance" to acc.initialBalance,
                    "accountNumber" to acc.accountNumber,
                    "colorHex" to acc.colorHex,
                    "creditLimit" to acc.creditLimit,
                    "usedCredit" to acc.usedCredit,
                    "cutoffDay" to acc.cutoffDay,
                    "paymentDueDay" to acc.paymentDueDay,
                    "interestRate" to acc.interestRate,
                    "updatedAt" to acc.updatedAt
                )
                batchRef.document(acc.id.toString()).set(data).await()
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error sincronizando cuentas: ${e.message}")
            false
        }
    }

    suspend fun fetchAccountsFromCloud(sinceTimestamp: Long = 0L): List<AccountEntity> {
        val uid = getCurrentUser()?.uid ?: return emptyList()
        val db = firestore ?: return emptyList()
        return try {
            // Applies the same optional updatedAt filter as the transaction fetch.
            val query = db.collection("users").document(uid).collection("accounts")
                .let { if (sinceTimestamp > 0) it.whereGreaterThanOrEqualTo("updatedAt", sinceTimestamp) else it }
            
            val snapshot = query.get().await()
            // Mapping matches the account listener: an unknown or missing type becomes BANK,
            // initialBalance falls back to balance, and colorHex defaults to a fixed colour.
            snapshot.documents.mapNotNull { doc ->
                AccountEntity(
                    id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@mapNotNull null,
                    name = doc.getString("name") ?: "Cuenta",
                    type = try { AccountType.valueOf(doc.getString("type") ?: "BANK") } catch (e: Exception) { AccountType.BANK },
                    balance = doc.getDouble("balance") ?: 0.0,
                    initialBalance = doc.getDouble("initialBalance") ?: (doc.getDouble("balance") ?: 0.0),
                    accountNumber = doc.getString("accountNumber") ?: "",
                    colorHex = doc.getString("colorHex") ?: "#10B981",
                    creditLimit = doc.getDouble("creditLimit") ?: 0.0,
                    usedCredit = doc.getDouble("usedCredit") ?: 0.0,
                    cutoffDay = doc.getLong("cutoffDay")?.toInt() ?: 0,
                    paymentDueDay = doc.getLong("paymentDueDay")?.toInt() ?: 0,
                    interestRate = doc.getDouble("interestRate") ?: 0.0,
                    updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error descargando cuentas: ${e.message}")
            emptyList()
        }
    }

    // Operaciones Presupuestos
    suspend fun deleteBudgetFromCloud(id: Long): Boolean {
        // Same contract as the other deletes, applied to the budgets collection.
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            db.collection("users").document(uid).collection("budgets").document(id.toString()).delete().await()
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error borrando presupuesto $id: ${e.message}")
            false
        }
    }

    /**
     * Writes the same four keys the budget listener reads, one document per budget named by its
     * id. A failed write stops the loop and returns false.
     */
    suspend fun syncBudgetsToCloud(budgets: List<BudgetEntity>): Boolean {
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            val batchRef = db.collection("users").document(uid).collection("budgets")
            budgets.forEach { budget ->
                val data = hashMapOf(
                    "id" to budget.id,
                    "category" to budget.category,
                    "monthlyLimit" to budget.monthlyLimit,
                    "updatedAt" to budget.updatedAt
                )
                batchRef.document(budget.id.toString()).set(data).await()
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error sincronizando presupuestos: ${e.message}")
            false
        }
    }

    suspend fun fetchBudgetsFromCloud(sinceTimestamp: Long = 0L): List<BudgetEntity> {
        val uid = getCurrentUser()?.uid ?: return emptyList()
        val db = firestore ?: return emptyList()
        return try {
            // Applies the same optional updatedAt filter as the other fetches.
            val query = db.collection("users").document(uid).collection("budgets")
                .let { if (sinceTimestamp > 0) it.whereGreaterThanOrEqualTo("updatedAt", sinceTimestamp) else it }
            
            val snapshot = query.get().await()
            snapshot.documents.mapNotNull { doc ->
                BudgetEntity(
                    id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@mapNotNull null,
                    category = doc.getString("category") ?: "OTROS",
                    monthlyLimit = doc.getDouble("monthlyLimit") ?: 0.0,
                    updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error descargando presupuestos: ${e.message}")
            emptyList()
        }
    }

    // Operaciones Metas
    suspend fun deleteGoalFromCloud(id: Long): Boolean {
        // Same contract as the other deletes, applied to the goals collection.
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            db.collection("users").document(uid).collection("goals").document(id.toString()).delete().await()
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error borrando meta $id: ${e.message}")
            false
        }
    }

    /**
     * Writes every goal field, so the defaults in the listener and in the fetch apply only to
     * documents written elsewhere or without these keys.
     */
    suspend fun syncGoalsToCloud(goals: List<GoalEntity>): Boolean {
        val uid = getCurrentUser()?.uid ?: return false
        val db = firestore ?: return false
        return try {
            val batchRef = db.collection("users").document(uid).collection("goals")
            goals.forEach { goal ->
                val data = hashMapOf(
                    "id" to goal.id,
                    "title" to goal.title,
                    "targetAmount" to goal.targetAmount,
                    "currentAmount" to goal.currentAmount,
                    "category" to goal.category,
                    "updatedAt" to goal.updatedAt
                )
                batchRef.document(goal.id.toString()).set(data).await()
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error sincronizando metas: ${e.message}")
            false
        }
    }

    suspend fun fetchGoalsFromCloud(sinceTimestamp: Long = 0L): List<GoalEntity> {
        val uid = getCurrentUser()?.uid ?: return emptyList()
        val db = firestore ?: return emptyList()
        return try {
            // Applies the same optional updatedAt filter; with sinceTimestamp 0 every goal
            // document is returned.
            val query = db.collection("users").document(uid).collection("goals")
                .let { if (sinceTimestamp > 0) it.whereGreaterThanOrEqualTo("updatedAt", sinceTimestamp) else it }
            
            val snapshot = query.get().await()
            // The defaults here match the goal listener, so a goal reads the same whether it
            // arrives through a fetch or through a snapshot.
            snapshot.documents.mapNotNull { doc ->
                GoalEntity(
                    id = doc.getLong("id") ?: doc.id.toLongOrNull() ?: return@mapNotNull null,
                    title = doc.getString("title") ?: "Meta",
                    targetAmount = doc.getDouble("targetAmount") ?: 0.0,
                    currentAmount = doc.getDouble("currentAmount") ?: 0.0,
                    category = doc.getString("category") ?: "AHORRO",
                    updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("FirebaseSyncManager", "Error descargando metas: ${e.message}")
            emptyList()
        }
    }
}
