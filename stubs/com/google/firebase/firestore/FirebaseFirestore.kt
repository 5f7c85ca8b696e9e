// Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry serves: an
// in-memory document store with the members this app calls. Documents start from the "documents"
// of the JSON seed (a map of document path to fields, see com.google.firebase.StandIns).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandIns
import com.google.firebase.Timestamp
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Pair<(String) -> Boolean, () -> Unit>>()

    init {
        (StandIns.seed("documents") as? Map<*, *>)?.forEach { (path, fields) ->
            documents[path as String] = merge(emptyMap(), fields as Map<*, *>)
        }
    }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun collectionGroup(collectionId: String) = Query(this, null, collectionId, emptyList(), Int.MAX_VALUE)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    internal fun paths(): List<String> = synchronized(this) { documents.keys.toList() }

    /** Replaces the document at [path] by [change] of its fields (null: deleted), then tells the listeners it touches. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val touched = synchronized(this) {
            val fields = change(documents[path])
            if (fields == null) documents.remove(path) else documents[path] = fields
            listeners.filter { it.first(path) }
        }
        touched.forEach { it.second() }
    }

    internal fun listen(touches: (String) -> Boolean, deliver: () -> Unit): ListenerRegistration {
        val listener = touches to deliver
        synchronized(this) { listeners += listener }
        // The first snapshot is delivered on the caller's thread before listen returns, and later
        // ones on whichever thread writes. Firestore delivers snapshot events asynchronously, on
        // the main thread by default.
        deliver()
        return ListenerRegistration { synchronized(this) { listeners.remove(listener) } }
    }

    companion object {
        @JvmStatic
        fun getInstance() = StandIns.instance(FirebaseFirestore::class.java) { FirebaseFirestore() }
    }
}

/** Merges [update] into [old]: nested maps are merged, other values (lists, empty maps, nulls) replace. */
private fun merge(old: Map<String, Any?>, update: Map<*, *>): Map<String, Any?> = old.toMutableMap().apply {
    update.forEach { (key, value) ->
        val previous = this[key as String]
        this[key] = when {
            value is FieldValue -> value.resolve(previous)
            value is Map<*, *> && value.isNotEmpty() && previous is Map<*, *> ->
                merge(previous.mapKeys { it.key as String }, value)
            else -> stored(value)
        }
    }
}

/** A value as Firestore keeps it: whole numbers as Long, maps and lists copied, field values resolved. */
private fun stored(value: Any?): Any? = when (value) {
    is Map<*, *> -> merge(emptyMap(), value)
    is List<*> -> value.map(::stored)
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    else -> value
}

private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    private val collectionPath: String?,
    private val collectionId: String?,
    private val filters: List<(DocumentSnapshot) -> Boolean>,
    private val max: Int
) {
    fun whereEqualTo(field: String, value: Any?) =
        where { it.data?.containsKey(field) == true && it.get(field) == stored(value) }

    fun whereEqualTo(fieldPath: FieldPath, value: Any?) = where { it.id == value }

    fun limit(limit: Long) = Query(db, collectionPath, collectionId, filters, limit.toInt())

    /**
     * Returns an already completed task read from memory, whereas Firestore runs the query
     * asynchronously against its server or cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    /**
     * This fires on every write to a document in scope, even one no filter matches, whereas
     * Firestore raises an event only when the query's results change. The error argument is always
     * null here.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        db.listen(::inScope) { listener.onEvent(snapshot(), null) }

    private fun where(test: (DocumentSnapshot) -> Boolean) =
        Query(db, collectionPath, collectionId, filters + test, max)

    private fun inScope(path: String): Boolean {
        val parent = path.substringBeforeLast('/')
        return parent == collectionPath || parent.substringAfterLast('/') == collectionId
    }

    private fun snapshot() = QuerySnapshot(
        db.paths().filter(::inScope)
            .map { DocumentReference(db, it).snapshot() }
            .filter { document -> filters.all { it(document) } }
            .sortedBy { it.id }
            .take(max)
    )
}

class CollectionReference internal constructor(db: FirebaseFirestore, private val path: String) :
    Query(db, path, null, emptyList(), Int.MAX_VALUE) {
    val parent: DocumentReference?
        get() = if ('/' in path) DocumentReference(db, path.substringBeforeLast('/')) else null

    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val reference = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        reference.set(data, SetOptions.merge())
        return Tasks.forResult(reference)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    val parent: CollectionReference get() = CollectionReference(db, path.substringBeforeLast('/'))

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Only the merge form is called, so every set merges. */
    fun set(data: Any, options: SetOptions): Task<Void> {
        db.write(path) { merge(it.orEmpty(), data as Map<*, *>) }
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        db.write(path) { null }
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        db.listen({ it == path }) { listener.onEvent(snapshot(), null) }

    internal fun snapshot() = DocumentSnapshot(this, db.read(path))
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists() = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getBoolean(field: String) = get(field) as Boolean?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

class FieldPath private constructor() {
    companion object {
        @JvmStatic
        fun documentId() = FieldPath()
    }
}

abstract class FieldValue internal constructor() {
    internal abstract fun resolve(previous: Any?): Any?

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // Uses the device clock at write time, whereas Firestore fills the value in from the
            // server's clock.
            override fun resolve(previous: Any?) = Timestamp.now()
        }

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            override fun resolve(previous: Any?): Any? {
                val old = previous as? List<*> ?: emptyList<Any?>()
                return old + elements.filter { it !in old }.map(::stored)
            }
        }
    }
}
