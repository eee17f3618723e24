// Stand-in for Cloud Storage for Firebase: uploaded files are copied (read through the app's
// ContentResolver) to filesDir/storage-stand-in/<path>, and a download URL is the file:// Uri of that copy.
// Work runs on a background thread and completes a real play-services-tasks Task.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.io.File
import java.io.FileNotFoundException
import java.util.IdentityHashMap
import java.util.concurrent.Executors

class FirebaseStorage private constructor(internal val app: FirebaseApp) {
    internal val worker = Executors.newSingleThreadExecutor { Thread(it, "storage-stand-in").apply { isDaemon = true } }

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseStorage>()

        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app) { FirebaseStorage(app) } }
        }
    }
}

/** What putFile's task gives on success (the real UploadTask is itself that task). */
class UploadTask private constructor() {
    class TaskSnapshot internal constructor()
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    private val file: File get() = File(storage.app.applicationContext.filesDir, "storage-stand-in/$path")

    fun child(pathString: String): StorageReference = StorageReference(storage, "$path/$pathString".trim('/'))

    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = Tasks.call(storage.worker) {
        val input = storage.app.applicationContext.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot read $uri")
        file.parentFile?.mkdirs()
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        UploadTask.TaskSnapshot()
    }

    val downloadUrl: Task<Uri>
        get() = Tasks.call(storage.worker) {
            if (!file.isFile) throw FirebaseException("No file stored at $path")
            Uri.fromFile(file)
        }
}
