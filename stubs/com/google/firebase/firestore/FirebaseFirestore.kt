// Stand-in for Cloud Firestore (not served here): an in-memory document database for the app and
// its tests. Writes complete at once; snapshot listeners get the changes on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

private typealias Doc = Map<String, Any?>

class FirebaseFirestore private constructor() {
    // All documents live only in this process's memory, so they vanish when it ends and are never
    // shared, unlike real Firestore, which persists data and syncs it between clients.
    private val collections = HashMap<String, TreeMap<String, Doc>>()   // collection path -> id -> fields
    private val watchers = HashMap<String, MutableList<Query.Watch>>()
    internal val main by lazy { Handler(Looper.getMainLooper()) }

    fun collection(path: String) = CollectionReference(this, checkPath(path, document = false))

    internal fun docs(collection: String): Map<String, Doc> = collections[collection] ?: emptyMap()

    /** Stores a document (null removes it), then lets the collection's listeners diff. */
    @Synchronized internal fun write(collection: String, id: String, data: Doc?) {
        if (data == null) collections[collection]?.remove(id) else collections.getOrPut(collection) { TreeMap() }[id] = data
        watchers[collection]?.toList()?.forEach { it.refresh() }
    }

    @Synchronized internal fun watch(w: Query.Watch, on: Boolean) {
        watchers.getOrPut(w.path) { mutableListOf() }.let { if (on) it.add(w) else it.remove(w) }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared

        internal fun checkPath(path: String, document: Boolean): String {
            val parts = path.split('/').filter { it.isNotEmpty() }
            require(parts.isNotEmpty() && (parts.size % 2 == 0) == document) { "Invalid path: '$path'" }
            return parts.joinToString("/")
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any>> = emptyList()
) {
    fun whereGreaterThanOrEqualTo(field: String, value: Any) = Query(db, path, filters + (field to value))

    fun get(): Task<QuerySnapshot> = synchronized(db) {
        val docs = matching().map { (id, d) -> QueryDocumentSnapshot(id, d) }
        Tasks.forResult(QuerySnapshot(docs, docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }))
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val w = Watch(listener)
        synchronized(db) { db.watch(w, on = true); w.refresh() }
        return ListenerRegistration { w.active = false; db.watch(w, on = false) }
    }

    /** Documents passing every filter; a field of another type (or missing) fails a range filter. */
    private fun matching() = db.docs(path).filter { (_, d) ->
        filters.all { (field, min) ->
            val v = d[field]
            when {
                v is Number && min is Number -> if (v is Double || v is Float || min is Double || min is Float)
                    v.toDouble() >= min.toDouble() else v.toLong() >= min.toLong()
                v is String && min is String -> v >= min
                else -> false
            }
        }
    }

    /** One listener: remembers what it last reported and sends only the differences. */
    internal inner class Watch(private val listener: EventListener<QuerySnapshot>) {
        val path get() = this@Query.path
        @Volatile var active = true
        private var seen: Map<String, Doc>? = null

        fun refresh() {   // runs under the db lock
            val now = matching()
            val before = seen
            val changes = now.mapNotNull { (id, d) ->
                val type = when {
                    before == null || id !in before -> DocumentChange.Type.ADDED
                    before[id] != d -> DocumentChange.Type.MODIFIED
                    else -> return@mapNotNull null
                }
                DocumentChange(type, QueryDocumentSnapshot(id, d))
            } + (before ?: emptyMap()).filterKeys { it !in now }
                .map { (id, d) -> DocumentChange(DocumentChange.Type.REMOVED, QueryDocumentSnapshot(id, d)) }
            if (before != null && changes.isEmpty()) return
            seen = now
            val snapshot = QuerySnapshot(now.map { (id, d) -> QueryDocumentSnapshot(id, d) }, changes)
            db.main.post { if (active) listener.onEvent(snapshot, null) }
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, FirebaseFirestore.checkPath("$path/$id", document = true))
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, FirebaseFirestore.checkPath("$path/$name", document = false))

    /** Replaces the whole document with a copy of [data]. */
    fun set(data: Map<String, Any?>): Task<Void> = write(LinkedHashMap(data))

    fun delete(): Task<Void> = write(null)

    private fun write(data: Doc?): Task<Void> {
        db.write(path.substringBeforeLast('/'), id, data)
        // The task is already complete when returned, whereas a real Firestore write task
        // completes only after the backend acknowledges it.
        return Tasks.forResult(null)
    }
}
