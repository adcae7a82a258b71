// Stand-in for the Firebase core exception type (Firebase is not served here).
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
