/*
 * Shared helpers for the Robolectric tests: resetting app state, starting MainActivity with its
 * view model, polling asynchronous results, keeping flows collected, building dates, and a
 * CredentialManager shadow. awaitValue is the wait that the other tests build on. It advances the
 * main looper itself, so it must run on the test thread.
 */
package com.example

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.ui.viewmodel.FinanceViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Calendar
import java.util.concurrent.Executor
import kotlin.concurrent.thread

/** A fresh database and no signed-in user: the state a new install starts in. */
fun freshInstall() {
    val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext(), GlobalScope)
    // Cleared on another thread and joined, because Room rejects clearAllTables on the main
    // thread, which is the test thread here.
    thread { db.clearAllTables() }.join()
    FirebaseAuth.getInstance().signOut()
}

/** Starts MainActivity and returns its FinanceViewModel, as the activity's viewModels() builds it. */
fun startViewModel(): FinanceViewModel {
    freshInstall()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return ViewModelProvider(activity)[FinanceViewModel::class.java]
}

/** Runs the main looper until [read] gives a value that [ok] accepts. */
fun <T> awaitValue(read: suspend () -> T, ok: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Running posted main-thread work first lets database callbacks and main-dispatcher
        // coroutines update state before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val v = runBlocking { read() }
        if (ok(v)) return v
        // Checked after ok, so the last read still counts; the error message shows the last value
        // seen.
        check(System.currentTimeMillis() < end) { "timed out, last value: $v" }
        Thread.sleep(10)
    }
}

/** Keeps a WhileSubscribed flow collected, as a screen would. */
fun FinanceViewModel.observe(vararg flows: Flow<*>) = flows.forEach { f -> viewModelScope.launch { f.collect {} } }

/**
 * m is 1-based and is turned into Calendar's 0-based month. clear() zeroes seconds and
 * milliseconds, so equal arguments always give equal millis.
 */
fun date(y: Int, m: Int, d: Int): Long = Calendar.getInstance().apply { clear(); set(y, m - 1, d, 10, 0) }.timeInMillis

/** The device's credential service with no Google account on it (Robolectric's never answers). */
@Implements(CredentialManager::class, minSdk = 34)
class NoAccountCredentialManager {
    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
                      callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) =
        executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")) }
}
