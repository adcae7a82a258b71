// Stand-in for Firebase phone sign-in (not served here): SMS codes are "delivered" to a log line
// and to the public outbox PhoneAuthProvider.sentCodes; callbacks arrive on the main thread.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The real provider can also call onVerificationCompleted without a typed code, through instant
 * verification or automatic SMS retrieval; this stub never calls it, so callers only ever reach
 * onCodeSent or onVerificationFailed.
 */
class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String) : AuthCredential("phone")

class PhoneAuthOptions private constructor(val auth: FirebaseAuth) {
    var phoneNumber = ""; private set
    var timeoutMillis = 0L; private set
    var activity: Activity? = null; private set
    private var cb: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    val callbacks get() = cb!!

    class Builder internal constructor(auth: FirebaseAuth) {
        private val o = PhoneAuthOptions(auth)
        fun setPhoneNumber(phoneNumber: String) = apply { o.phoneNumber = phoneNumber }
        /**
         * The timeout is stored but never acted on in this stub, while the real provider uses it
         * to bound automatic SMS retrieval.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { o.timeoutMillis = unit.toMillis(timeout) }
        fun setActivity(activity: Activity) = apply { o.activity = activity }
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { o.cb = callbacks }
        fun build(): PhoneAuthOptions {
            require(o.phoneNumber.isNotBlank() && o.cb != null) { "A phone number and callbacks are required." }
            require(o.timeoutMillis in 0..120_000) { "The timeout must be between 0 and 120 seconds." }
            return o
        }
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

object PhoneAuthProvider {
    private val random = SecureRandom()
    private val pending = HashMap<String, Pair<String, String>>()   // verificationId -> (phone, code)
    private val outbox = LinkedHashMap<String, String>()

    /** The stand-in's SMS delivery: phone number without separators (e.g. "+34600111222") ->
     *  the latest 6-digit code "sent" to it. A person or a test reads the code here or in the log. */
    val sentCodes: Map<String, String> get() = synchronized(this) { LinkedHashMap(outbox) }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor(val phoneNumber: String)

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val main = Handler(Looper.getMainLooper())
        val cb = options.callbacks
        val phone = options.phoneNumber.replace(Regex("[\\s().-]"), "")
        /**
         * Only a leading plus and digits are checked here, whereas real Firebase validates the
         * number with its backend and sends an actual SMS.
         */
        if (!Regex("\\+\\d+").matches(phone)) {
            val e = FirebaseException("The format of the phone number provided is incorrect: ${options.phoneNumber}")
            main.post { cb.onVerificationFailed(e) }
            return
        }
        val id = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        synchronized(this) { pending[id] = phone to code; outbox[phone] = code }
        Log.i("PhoneAuthStandIn", "SMS to $phone: your verification code is $code")
        main.post { cb.onCodeSent(id, ForceResendingToken(phone)) }
    }

    @JvmStatic
    fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)

    /** Checks a code; on success uses up the verification and returns its phone number. */
    internal fun redeem(verificationId: String, code: String): String = synchronized(this) {
        val (phone, expected) = pending[verificationId]
            ?: throw FirebaseException("The verification ID is unknown or has already been used.")
        if (code.trim() != expected) throw FirebaseException("The SMS verification code is invalid.")
        pending.remove(verificationId)
        phone
    }
}
