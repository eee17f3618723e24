// Stand-in for Cloud Firestore: a working in-memory document store, one per FirebaseApp (so one per
// process). Documents are maps keyed by their full path; every operation runs in order on one
// background thread and completes a real play-services-tasks Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.IdentityHashMap
import java.util.concurrent.Callable
import java.util.concurrent.Executors

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}

class FirebaseFirestore private constructor(val app: FirebaseApp) {
    /** Document path -> fields; only touched on [worker]. Stored maps are never changed in place. */
    internal val documents = HashMap<String, Map<String, Any?>>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "firestore-stand-in").apply { isDaemon = true } }

    internal fun <T> run(work: () -> T): Task<T> = Tasks.call(worker) { work() }

    /** For writes, whose tasks carry no result. */
    internal fun write(work: () -> Unit): Task<Void> = Tasks.call(worker, Callable<Void> { work(); null })

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app) { FirebaseFirestore(app) } }
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, path, filters + (field to encodeValue(value)))

    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> = firestore.run {
        val found = firestore.documents.filter { (key, fields) ->
            key.substringBeforeLast('/') == path && filters.all { (field, value) -> sameValue(fields[field], value) }
        }
        QuerySnapshot(
            found.keys.sorted().map { DocumentSnapshot(it.substringAfterLast('/'), found[it]) },
            SnapshotMetadata(isFromCache = source == Source.CACHE),
        )
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> =
        firestore.run { DocumentSnapshot(path.substringAfterLast('/'), firestore.documents[path]) }

    /** [data] is a Map or an object whose getters give the fields; [options] merge keeps fields not given. */
    fun set(data: Any, options: SetOptions? = null): Task<Void> {
        val fields = encodeFields(data)
        return firestore.write {
            val old = firestore.documents[path]
            firestore.documents[path] = if (options != null && old != null) mergeFields(old, fields) else fields
        }
    }

    /** Sets the given fields (pairs of name and value); fails when the document does not exist. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val fields = (listOf(field, value) + moreFieldsAndValues).chunked(2).associate { (name, v) -> name as String to encodeValue(v) }
        return firestore.write {
            val old = firestore.documents[path] ?: throw FirebaseException("Nothing to update at $path")
            firestore.documents[path] = old + fields
        }
    }

    fun delete(): Task<Void> = firestore.write { firestore.documents.remove(path) }
}
