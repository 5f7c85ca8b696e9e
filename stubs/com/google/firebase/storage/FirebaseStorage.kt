// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which no registry serves:
// keeps the bytes put under each path in memory and gives an https download URL for a stored path.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandIns

class FirebaseStorage private constructor() {
    internal val objects = HashMap<String, ByteArray>()

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        @JvmStatic
        fun getInstance() = StandIns.instance(FirebaseStorage::class.java) { FirebaseStorage() }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, "$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> {
        synchronized(storage.objects) { storage.objects[path] = bytes.copyOf() }
        return Tasks.forResult(metadata)
    }

    /**
     * A .invalid host never resolves, so unlike a Firebase download URL this one cannot be
     * fetched.
     */
    val downloadUrl: Task<Uri>
        get() = if (synchronized(storage.objects) { path in storage.objects }) {
            Tasks.forResult(Uri.parse("https://storage.fieldcheck.invalid/" + Uri.encode(path, "/")))
        } else {
            Tasks.forException(IllegalStateException("Object does not exist at location: $path"))
        }
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun build() = StorageMetadata(contentType)
    }
}
