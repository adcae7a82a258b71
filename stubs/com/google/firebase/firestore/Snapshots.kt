// Stand-in for Cloud Firestore's snapshot and listener types (not served here).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** Field getters are lenient: a missing field, a null or a value of another type reads as null. */
open class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>) {
    /**
     * Real Firestore throws a RuntimeException when the field holds another type, instead of
     * returning null as these getters do.
     */
    fun getString(field: String): String? = data[field] as? String
    fun getLong(field: String): Long? = (data[field] as? Number)?.toLong()
    fun getDouble(field: String): Double? = (data[field] as? Number)?.toDouble()
    fun getBoolean(field: String): Boolean? = data[field] as? Boolean
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>)
