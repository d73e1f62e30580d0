// Stand-in for com.google.firebase:firebase-storage, which no registry here serves: the members the
// app calls, keeping each object as a file in a local folder (the system property radio.storage.dir,
// else the temporary folder, then firebase-storage/), with play-services' real Task.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Executors

class FirebaseStorage private constructor(internal val root: File) {

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        internal val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(): FirebaseStorage =
            FirebaseStorage(File(System.getProperty("radio.storage.dir") ?: System.getProperty("java.io.tmpdir"), "firebase-storage"))
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {

    val name: String
        get() = path.substringAfterLast('/')

    private val file: File
        get() = File(storage.root, path)

    val metadata: Task<StorageMetadata>
        get() = task {
            if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
            StorageMetadata(null, file.length(), file.lastModified())
        }

    fun child(pathString: String): StorageReference =
        StorageReference(storage, "$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): Task<StorageMetadata> = putBytes(bytes, StorageMetadata.Builder().build())

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> = task {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        StorageMetadata(metadata.contentType, file.length(), file.lastModified())
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = task {
        if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
        if (file.length() > maxDownloadSizeBytes) throw IOException("Object is larger than $maxDownloadSizeBytes bytes")
        file.readBytes()
    }

    fun delete(): Task<Void?> = task {
        if (!file.isFile || !file.delete()) throw FileNotFoundException("Object does not exist at location: $path")
        null
    }

    /** The objects and the folders directly under this reference. */
    fun listAll(): Task<ListResult> = task {
        val children = file.listFiles()?.sortedBy { it.name } ?: emptyList()
        ListResult(
            children.filter { it.isFile }.map { child(it.name) },
            children.filter { it.isDirectory }.map { child(it.name) }
        )
    }

    /**
     * A missing object fails these tasks with FileNotFoundException, whereas Firebase Storage
     * fails them with a StorageException whose code is object-not-found.
     */
    private fun <T> task(work: () -> T): Task<T> = Tasks.call(FirebaseStorage.executor) { work() }
}

class StorageMetadata internal constructor(
    internal val contentType: String?,
    val sizeBytes: Long,
    val updatedTimeMillis: Long
) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun build(): StorageMetadata = StorageMetadata(contentType, 0, 0)
    }
}

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)
