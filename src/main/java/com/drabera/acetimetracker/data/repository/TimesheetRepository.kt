/*
 * Gives callers timesheet operations that report through callbacks. Entry reads and writes go
 * through the per-user OfflineData store, while photos go straight to Firebase Storage. Entries
 * are saved as RecordCodec-encoded records in the ENTRIES collection. Reads decode them and sort
 * them newest first. The category and chart queries build on fetchTimesheets and do not read the
 * store themselves. Sync status, change notifications and retry are passed through from the same
 * store.
 */
package com.drabera.acetimetracker.data.repository

import android.net.Uri
import androidx.lifecycle.LiveData
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.drabera.acetimetracker.data.local.RecordCodec
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.sync.OfflineData
import com.drabera.acetimetracker.data.sync.SyncStatus
import com.drabera.acetimetracker.util.Resource
import java.util.UUID

class TimesheetRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
) {
    /**
     * lazy delays OfflineData.get until the first call that needs the store.
     */
    private val local: OfflineData by lazy { OfflineData.get(firestore) }

    fun observeSyncStatus(userId: String): LiveData<SyncStatus> = local.status(userId)

    fun observeChanges(userId: String): LiveData<Long> = local.changes(userId)

    fun retrySync(userId: String) = local.retry(userId)

    /**
     * Reports Loading first, then either the download URL of a file stored under images/ with a
     * random UUID name, or an Error. The catch handles exceptions thrown while the upload starts.
     * Task failures arrive through the failure listeners.
     */
    fun uploadImage(imageUri: Uri, onResult: (Resource<String>) -> Unit) {
        onResult(Resource.Loading)
        try {
            val imageRef = storage.reference.child("images/${UUID.randomUUID()}")
            imageRef.putFile(imageUri)
                .addOnSuccessListener {
                    // The URL is requested only after putFile succeeds, so a failed upload never
                    // reaches this step.
                    imageRef.downloadUrl.addOnSuccessListener { uri ->
                        onResult(Resource.Success(uri.toString()))
                    }.addOnFailureListener { exception ->
                        onResult(Resource.Error("Could not retrieve the uploaded photo. Please try again.", exception))
                    }
                }
                .addOnFailureListener { exception ->
                    onResult(Resource.Error("Could not upload the photo. Please try again.", exception))
                }
        } catch (exception: Exception) {
            onResult(Resource.Error("Could not upload the photo. Please try again.", exception))
        }
    }

    fun saveTimesheetEntry(userId: String, entry: TimesheetEntry, onResult: (Resource<Unit>) -> Unit) {
        if (userId.isBlank()) return onResult(Resource.Error("User not authenticated"))
        // A blank id marks a new entry and gets a random UUID. The userId argument replaces
        // whatever userId the entry carried.
        val entryId = entry.id.ifBlank { UUID.randomUUID().toString() }
        val copy = entry.copy(id = entryId, userId = userId)
        local.write(userId, RecordCodec.ENTRIES, copy.id, RecordCodec.encode(copy), onResult)
    }

    fun fetchTimesheets(userId: String, onResult: (Resource<List<TimesheetEntry>>) -> Unit) {
        local.read(userId, RecordCodec.ENTRIES) { result ->
            onResult(when (result) {
                is Resource.Success -> Resource.Success(
                    result.data.map(RecordCodec::entry)
                        .sortedWith(compareByDescending<TimesheetEntry> { it.startDate }.thenByDescending { it.startTime })
                )
                is Resource.Error -> result
                Resource.Loading -> Resource.Loading
            })
        }
    }

    fun fetchTimesheetsByCategory(userId: String, category: String, onResult: (Resource<List<TimesheetEntry>>) -> Unit) {
        // A blank category or the literal "All" returns every entry. Otherwise entries are kept
        // only on an exact match of category.
        fetchTimesheets(userId) { result ->
            onResult(when (result) {
                is Resource.Success -> Resource.Success(
                    if (category.isBlank() || category == "All") result.data else result.data.filter { it.category == category }
                )
                is Resource.Error -> result
                Resource.Loading -> Resource.Loading
            })
        }
    }

    fun fetchChartData(userId: String, onResult: (Resource<Map<String, Float>>) -> Unit) {
        // Totals come from TimesheetStats.hoursByCategory over the decoded, sorted entries.
        fetchTimesheets(userId) { result ->
            onResult(when (result) {
                is Resource.Success -> Resource.Success(TimesheetStats.hoursByCategory(result.data))
                is Resource.Error -> result
                Resource.Loading -> Resource.Loading
            })
        }
    }

    fun deleteTimesheetEntry(userId: String, entryId: String, onResult: (Resource<Unit>) -> Unit) {
        // Deletion uses the same store write as saving, with a null record for entryId.
        local.write(userId, RecordCodec.ENTRIES, entryId, null, onResult)
    }
}
