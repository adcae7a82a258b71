/*
 * Tests sign-in and cloud sync of FinanceViewModel under Robolectric. Each test signs in through
 * the view model and then reads the Firestore collections under users/<uid> directly to see what
 * sync pushed. Other tests write there as another device would and wait for the local tables to
 * follow. Phone sign-in takes its code from PhoneAuthProvider.sentCodes instead of an SMS.
 */
package com.example

import android.app.Activity
import com.example.data.model.AccountType
import com.example.data.model.Category
import com.example.data.model.TransactionType
import com.example.ui.viewmodel.FinanceViewModel
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var vm: FinanceViewModel

    @Before
    fun setUp() {
        vm = startViewModel()
    }

    /**
     * Requires a signed-in user; the path is users/<uid>/<collection>.
     */
    private fun cloud(collection: String) = FirebaseFirestore.getInstance().collection("users")
        .document(vm.currentUser.value!!.uid).collection(collection)

    /**
     * Reads the result at once, so this relies on the query task already being complete.
     */
    private fun cloudIds(collection: String) = cloud(collection).get().result.documents.map { it.id }

    private fun signIn(email: String) {
        vm.registerWithEmail(email, "secreto1")
        awaitValue({ vm.currentUser.value }) { it != null }
    }

    @Test
    fun emailGuestPhoneSignInAndLogout() {
        signIn("ana@example.com")
        // Registering signs the user in and starts a sync, whose end shows as this message.
        awaitValue({ vm.syncStatusMessage.value }) { it == "Sincronizado con éxito" }
        vm.logout()
        assertEquals(null, vm.currentUser.value)
        vm.loginWithEmail("ana@example.com", "otra-clave")
        // A wrong password leaves nobody signed in and reports an error that mentions the
        // password.
        assertTrue(awaitValue({ vm.syncStatusMessage.value }) { it.startsWith("Error de login: ") }.contains("password"))
        assertEquals(null, vm.currentUser.value)
        vm.loginWithEmail("ana@example.com", "secreto1")
        assertEquals("ana@example.com", awaitValue({ vm.currentUser.value }) { it != null }!!.email)
        vm.logout()

        vm.loginAsGuest()
        assertTrue(awaitValue({ vm.currentUser.value }) { it != null }!!.isAnonymous)
        vm.logout()

        var verificationId: String? = null
        vm.sendPhoneVerificationCode("+34600111222", Robolectric.buildActivity(Activity::class.java).get()) { verificationId = it }
        awaitValue({ verificationId }) { it != null }
        // The code sent to that number is read back and verified, which signs in a user with that
        // phone number.
        vm.verifyPhoneCode(verificationId!!, PhoneAuthProvider.sentCodes.getValue("+34600111222"))
        assertEquals("+34600111222", awaitValue({ vm.currentUser.value }) { it != null }!!.phoneNumber)
    }

    @Test
    fun syncPushesAllTablesAndDeletesReachTheCloud() {
        signIn("beto@example.com")
        vm.addAccount("Banco", AccountType.BANK, 10.0)
        vm.addBudget(Category.ALIMENTACION, 300.0)
        vm.addGoal("Viaje", 900.0)
        vm.addTransaction("Cafe", 3.0, Category.ALIMENTACION, TransactionType.EXPENSE, accountName = "Banco")
        // Waits for one document in each of the four collections, all together.
        awaitValue({ listOf("accounts", "budgets", "goals", "transactions").map { cloudIds(it).size } }) { it == listOf(1, 1, 1, 1) }
        // The pushed balance is the 10 opening balance less the 3 spent on Banco.
        assertEquals(7.0, cloud("accounts").get().result.documents.single().getDouble("balance")!!, 0.0)

        val tx = awaitValue({ vm.repository.getAllTransactionsList() }) { it.isNotEmpty() }.single()
        vm.deleteTransaction(tx)
        awaitValue({ cloudIds("transactions") }) { it.isEmpty() }
    }

    @Test
    fun realtimeChangesFromAnotherDeviceReachLocalTables() {
        signIn("carla@example.com")
        val doc = cloud("transactions").document("42")
        // amount is written as the integer 5 and type as text; the local row reads them back as
        // 5.0 and INCOME.
        doc.set(mapOf("id" to 42L, "title" to "Remoto", "amount" to 5, "type" to "INCOME", "timestamp" to 1000L, "updatedAt" to System.currentTimeMillis()))
        val remote = awaitValue({ vm.repository.getTransactionById(42) }) { it != null }!!
        assertEquals(listOf("Remoto", 5.0, TransactionType.INCOME), listOf(remote.title, remote.amount, remote.type))
        doc.delete()
        // Deleting the cloud document removes the local row too.
        awaitValue({ vm.repository.getTransactionById(42) }) { it == null }
    }
}
