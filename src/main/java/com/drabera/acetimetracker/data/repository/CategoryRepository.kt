/*
 * Maps category create, read, update and delete onto the per-user OfflineData store, using the
 * RecordCodec.CATEGORIES collection and converting between Category and stored records with
 * RecordCodec. Sync status, change notifications and retries are passed straight through to the
 * store. Results arrive through Resource callbacks, where Error and Loading are forwarded
 * unchanged and only Success payloads are reshaped.
 */
package com.drabera.acetimetracker.data.repository

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.FirebaseFirestore
import com.drabera.acetimetracker.data.local.RecordCodec
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.sync.OfflineData
import com.drabera.acetimetracker.data.sync.SyncStatus
import com.drabera.acetimetracker.util.Resource
import java.util.UUID

/**
 * Repository for category management with CRUD operations via [OfflineData].
 */
class CategoryRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /**
     * The store is obtained on first use, so building the repository does not touch OfflineData.
     */
    private val local by lazy { OfflineData.get(firestore) }

    /** Live sync state for a user's offline store. */
    fun observeSyncStatus(userId: String): LiveData<SyncStatus> = local.status(userId)

    /** Emits whenever the user's stored records change. */
    fun observeChanges(userId: String): LiveData<Long> = local.changes(userId)

    /** Re-attempt syncing the user's records. */
    fun retrySync(userId: String) {
        local.retry(userId)
    }

    fun fetchCategories(userId: String, onResult: (Resource<List<Category>>) -> Unit) {
        // Records are decoded and then sorted case-insensitively, e.g. "beta", "Alpha" becomes
        // "Alpha", "beta".
        local.read(userId, RecordCodec.CATEGORIES) { result ->
            onResult(
                when (result) {
                    is Resource.Success -> Resource.Success(
                        result.data
                            .map { RecordCodec.category(it) }
                            .sortedBy { it.name.lowercase() }
                    )
                    is Resource.Error -> result
                    Resource.Loading -> Resource.Loading
                }
            )
        }
    }

    fun addCategory(
        userId: String,
        category: Category,
        onResult: (Resource<String>) -> Unit
    ) {
        // A blank ID gets a random UUID; the same ID serves as the record key and is stored inside
        // the record, so callers get back the key they can later update or delete by.
        val id = category.documentId.ifBlank { UUID.randomUUID().toString() }
        val stored = category.copy(documentId = id)
        local.write(userId, RecordCodec.CATEGORIES, id, RecordCodec.encode(stored)) { result ->
            onResult(
                when (result) {
                    is Resource.Success -> Resource.Success(stored.documentId)
                    is Resource.Error -> result
                    Resource.Loading -> Resource.Loading
                }
            )
        }
    }

    fun updateCategory(
        userId: String,
        category: Category,
        onResult: (Resource<Unit>) -> Unit
    ) {
        // The callback goes straight to the store, so the caller sees exactly what write reports.
        local.write(
            userId,
            RecordCodec.CATEGORIES,
            category.documentId,
            RecordCodec.encode(category),
            onResult
        )
    }

    fun deleteCategory(
        userId: String,
        categoryId: String,
        onResult: (Resource<Unit>) -> Unit
    ) {
        // A null record under the ID is how this repository asks the store to delete the category.
        local.write(userId, RecordCodec.CATEGORIES, categoryId, null, onResult)
    }
}
