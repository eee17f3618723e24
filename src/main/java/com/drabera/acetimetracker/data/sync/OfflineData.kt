/*
 * Keeps each account's timesheet entries and categories in a local DurableStore and reconciles
 * them with Firestore on one background thread. Public calls hand their work to the worker
 * executor. Writes land in the store first and are then uploaded one pending row at a time, while
 * reads serve local data before fetching the server copy and merging it. Results reach callers on
 * the main thread through Handler posts and LiveData postValue. The upload, refresh and error
 * bookkeeping is only touched on the worker thread, because every Firestore listener is registered
 * with that executor.
 */
package com.drabera.acetimetracker.data.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.drabera.acetimetracker.AceTimeTrackerApp
import com.drabera.acetimetracker.data.local.DurableStore
import com.drabera.acetimetracker.data.local.RecordCodec
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.util.Resource
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Keeps entries and categories on the device and pushes pending changes to Firestore in the background. */
class OfflineData private constructor(context: Context, private val firestore: FirebaseFirestore) {
    private val store = DurableStore(context)
    /**
     * A single thread serialises all store access and bookkeeping, so the plain linked maps below
     * need no locking; daemon threads do not keep the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "Ace-offline-data").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Per-account status streams are created lazily by status or publish, whichever runs first.
     */
    private val statuses = ConcurrentHashMap<String, MutableLiveData<SyncStatus>>()
    /**
     * Emits store.revision() after local data changes, so observers know to reload.
     */
    private val changes = ConcurrentHashMap<String, MutableLiveData<Long>>()
    /**
     * Last refresh failure per (account, kind) pair; it is cleared when a fetch of that kind
     * merges successfully.
     */
    private val refreshErrors = linkedMapOf<Pair<String, String>, String>()
    private val auth = FirebaseAuth.getInstance(firestore.app)
    private val session = AuthRepository(auth)
    /**
     * Holds at most one row per account, which stops sync from starting a second upload while one
     * is outstanding.
     */
    private val inFlight = linkedMapOf<String, DurableStore.Row>() // account -> row being uploaded
    /**
     * Holds tokens shaped "account:kind" for fetches in progress, so repeated refreshes of the
     * same kind are dropped.
     */
    private val refreshing = linkedSetOf<String>()
    /**
     * A sign-in starts draining pending rows; a sign-out (null uid) does nothing.
     */
    private val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        val account = firebaseAuth.currentUser?.uid
        if (account != null) worker.execute { sync(account) }
    }

    init {
        auth.addAuthStateListener(authListener)
        // Runs sync every 30 seconds after a 30-second delay. The runCatching matters because an
        // uncaught exception would cancel all later runs of a fixed-delay task.
        worker.scheduleWithFixedDelay(
            { auth.currentUser?.uid?.let { runCatching { sync(it) } } },
            30,
            30,
            TimeUnit.SECONDS,
        )
    }

    /**
     * Only get calls this, when the app context changes. Waiting for termination on a separate
     * thread keeps the synchronized get from blocking for up to 5 seconds, and the store is closed
     * only after queued tasks finish or time out.
     */
    private fun close() {
        auth.removeAuthStateListener(authListener)
        worker.shutdown()
        Thread {
            worker.awaitTermination(5, TimeUnit.SECONDS)
            store.close()
        }.start()
    }

    fun status(account: String): LiveData<SyncStatus> {
        // The first value carries only the demo flag; the real counts follow once the queued
        // publish runs.
        val live = statuses.getOrPut(account) { MutableLiveData(SyncStatus(demo = demo(account))) }
        worker.execute { publish(account) }
        return live
    }

    fun changes(account: String): LiveData<Long> = changes.getOrPut(account) { MutableLiveData(0L) }

    fun retry(account: String) {
        worker.execute {
            sync(account)
            // The empty callbacks are deliberate: the results reach observers through changes and
            // status instead.
            refresh(account, RecordCodec.ENTRIES) {}
            refresh(account, RecordCodec.CATEGORIES) {}
        }
    }

    /**
     * The test account stays local. It never syncs or refreshes and gets sample data seeded.
     */
    private fun demo(account: String) = account == AuthRepository.TEST_USER_ID
    private fun allowed(account: String) = account.isNotBlank() && session.getCurrentUserId() == account
    /**
     * Network work needs both the repository user and the Firebase user to match; allowed alone is
     * enough for local reads and writes.
     */
    private fun signedIn(account: String) = allowed(account) && auth.currentUser?.uid == account

    private fun publish(account: String) {
        val pending = store.pending(account)
        val live = statuses.getOrPut(account) { MutableLiveData() }
        live.postValue(
            SyncStatus(
                pending.size,
                inFlight.containsKey(account),
                pending.firstNotNullOfOrNull { it.error } ?: refreshErrors.entries.firstOrNull { it.key.first == account }?.value,
                demo(account),
            ),
        )
    }

    private fun changed(account: String) {
        changes.getOrPut(account) { MutableLiveData() }.postValue(store.revision())
    }

    private fun seed(account: String, kind: String) {
        // Any kind other than CATEGORIES is seeded with entries. Durations are in milliseconds:
        // 09:00 to 14:30 is 5 * 3,600,000 + 30 * 60,000 = 19,800,000.
        if (!demo(account)) return
        val today = LocalDate.now()
        val records = when (kind) {
            RecordCodec.CATEGORIES -> listOf(
                Category("mock_cat_1", "Development", "Android App development and refactoring", 2f, 6f, 4f, "#2563EB"),
                Category("mock_cat_2", "Design", "UI/UX wireframing and prototyping", 1f, 4f, 2f, "#F59E0B"),
                Category("mock_cat_3", "Testing", "Unit testing and QA verification", 1f, 3f, 2f, "#10B981"),
                Category("mock_cat_4", "Documentation", "Architecture and user documentation", 1f, 2f, 1.5f, "#8B5CF6"),
            ).associate { it.documentId to RecordCodec.encode(it) }
            else -> listOf(
                TimesheetEntry("mock_ts_1", account, "Development", today.minusDays(2).toString(), "09:00", today.minusDays(2).toString(), "14:30", 5 * 3_600_000L + 30 * 60_000L, "", "Refactored Clean Architecture and MVVM layers"),
                TimesheetEntry("mock_ts_2", account, "Design", today.minusDays(1).toString(), "10:00", today.minusDays(1).toString(), "13:00", 3 * 3_600_000L, "", "Designed progress chart layouts and navigation"),
                TimesheetEntry("mock_ts_3", account, "Testing", today.toString(), "08:00", today.toString(), "10:00", 2 * 3_600_000L, "", "Verified offline demo login flow"),
            ).associate { it.id to RecordCodec.encode(it) }
        }
        store.seedOnce(account, kind, records)
    }

    fun write(
        account: String,
        kind: String,
        id: String,
        payload: String?,
        callback: (Resource<Unit>) -> Unit,
    ) {
        // Invalid input gets its error synchronously on the caller's thread, before any Loading is
        // sent.
        if (account.isBlank() || id.isBlank()) return callback(Resource.Error("Invalid request"))
        callback(Resource.Loading)
        worker.execute {
            try {
                // Checked again on the worker, because the signed-in account may change between
                // queueing and running.
                if (!allowed(account)) {
                    main.post { callback(Resource.Error("Account changed. Please sign in again.")) }
                    return@execute
                }
                seed(account, kind)
                // A null payload means delete; every other value is stored as the new record.
                if (payload == null) store.delete(account, kind, id, demo(account)) else store.put(account, kind, id, payload, demo(account))
                // Observers are notified before the callback, so a reload after success sees the
                // new data.
                changed(account)
                publish(account)
                // Success means saved on the device. The upload result appears only in status, and
                // runCatching keeps a sync exception from turning into the save error below.
                main.post { callback(Resource.Success(Unit)) }
                runCatching { sync(account) }
            } catch (e: Exception) {
                main.post { callback(Resource.Error("Could not save on this device. Please try again.", e)) }
            }
        }
    }

    /**
     * The callback can fire several times: Loading, the local list, and then a second Success if
     * the server copy changes local data.
     */
    fun read(account: String, kind: String, callback: (Resource<List<String>>) -> Unit) {
        if (account.isBlank()) return callback(Resource.Error("User not authenticated"))
        callback(Resource.Loading)
        worker.execute {
            try {
                if (!allowed(account)) {
                    main.post { callback(Resource.Error("Account changed. Please sign in again.")) }
                    return@execute
                }
                seed(account, kind)
                val local = store.visible(account, kind).map { it.payload }
                // Checked again when the callback runs on the main thread, in case the account
                // changed after the data was read.
                main.post { if (allowed(account)) callback(Resource.Success(local)) else callback(Resource.Error("Account changed. Please sign in again.")) }
                publish(account)
                // A refresh that is already running for this kind drops this callback, so only the
                // local result is delivered.
                refresh(account, kind, callback)
                sync(account)
            } catch (e: Exception) {
                main.post { callback(Resource.Error("Could not read saved data on this device.", e)) }
            }
        }
    }

    private fun refresh(account: String, kind: String, callback: (Resource<List<String>>) -> Unit) {
        if (demo(account) || !signedIn(account)) return
        val token = "$account:$kind"
        if (!refreshing.add(token)) return
        // The store revision is read before the request and passed to mergeRemote together with
        // the server records.
        val since = store.revision()
        // Entries are queried from a top-level collection by userId; categories live under
        // users/{account}/categories.
        val request = if (kind == RecordCodec.ENTRIES) firestore.collection("timesheetEntries").whereEqualTo("userId", account)
        else firestore.collection("users").document(account).collection("categories")
        // SERVER makes the request fail when offline instead of returning cached documents.
        request.get(Source.SERVER)
            .addOnSuccessListener(worker) { snapshot ->
                refreshing.remove(token)
                // The token is released first, so a later refresh can run even when this snapshot
                // is ignored. Snapshots from the cache or with unsent local writes are never
                // merged.
                if (!signedIn(account) || snapshot.metadata.isFromCache || snapshot.metadata.hasPendingWrites()) return@addOnSuccessListener
                try {
                    val remote = snapshot.documents.associate { document ->
                        val payload = if (kind == RecordCodec.ENTRIES) {
                            // A document without data makes requireNotNull throw; the catch below
                            // records that as a refresh error. The id and userId are always taken
                            // from the document id and the account.
                            RecordCodec.encode(requireNotNull(document.toObject(TimesheetEntry::class.java)).copy(id = document.id, userId = account))
                        } else {
                            RecordCodec.encode(
                                Category(
                                    documentId = document.id,
                                    name = document.getString("name").orEmpty(),
                                    description = document.getString("description").orEmpty(),
                                    minGoal = document.getDouble("minGoal")?.toFloat(),
                                    maxGoal = document.getDouble("maxGoal")?.toFloat(),
                                    goal = document.getDouble("goal")?.toFloat(),
                                    colorHex = document.getString("colorHex") ?: "#DC2626",
                                ),
                            )
                        }
                        document.id to payload
                    }
                    // The callback is called again only when the merge reports a change.
                    val didChange = store.mergeRemote(account, kind, remote, since)
                    refreshErrors.remove(account to kind)
                    if (didChange) {
                        changed(account)
                        val local = store.visible(account, kind).map { it.payload }
                        main.post { if (allowed(account)) callback(Resource.Success(local)) else callback(Resource.Error("Account changed. Please sign in again.")) }
                    }
                    publish(account)
                } catch (error: Exception) {
                    refreshErrors[account to kind] = error.localizedMessage ?: "Could not refresh remote data"
                    publish(account)
                }
            }
            .addOnFailureListener(worker) { error ->
                refreshing.remove(token)
                // A failed fetch keeps the local data and records the message as this kind's
                // error.
                refreshErrors[account to kind] = error.localizedMessage ?: "Offline; showing saved data"
                publish(account)
            }
    }

    private fun sync(account: String) {
        // Every early exit still publishes, so status stays current even when nothing is uploaded.
        if (demo(account) || !signedIn(account) || inFlight.containsKey(account)) return publish(account)
        // Only the first pending row is sent; the success listener chains the next one, so rows
        // upload one after another.
        val row = store.pending(account).firstOrNull() ?: return publish(account)
        // The row is marked before publishing, so status shows an upload in progress.
        inFlight[account] = row
        publish(account)
        try {
            val document = if (row.kind == RecordCodec.ENTRIES) {
                firestore.collection("timesheetEntries").document(row.id)
            } else {
                firestore.collection("users").document(account).collection("categories").document(row.id)
            }
            val operation = when {
                // A deleted row removes the remote document whatever its kind. Entries overwrite
                // the whole document; categories merge, so remote fields absent from the map are
                // kept.
                row.deleted -> document.delete()
                row.kind == RecordCodec.ENTRIES -> document.set(RecordCodec.entry(row.payload))
                else -> document.set(RecordCodec.remoteCategory(RecordCodec.category(row.payload)), SetOptions.merge())
            }
            operation
                .addOnSuccessListener(worker) {
                    store.acknowledge(row)
                    inFlight.remove(account)
                    publish(account)
                    // This continues with whoever is signed in now, which is not always the
                    // account that was just uploaded.
                    auth.currentUser?.uid?.let { sync(it) }
                }
                .addOnFailureListener(worker) { error ->
                    store.fail(row, error.localizedMessage ?: "Sync failed; saved on this device")
                    inFlight.remove(account)
                    publish(account)
                }
        } catch (error: Exception) {
            store.fail(row, error.localizedMessage ?: "Sync failed; saved on this device")
            inFlight.remove(account)
            publish(account)
        }
    }

    companion object {
        private var owner: WeakReference<Context> = WeakReference(null)
        private var instance: OfflineData? = null

        @Synchronized
        fun get(firestore: FirebaseFirestore): OfflineData {
            val context = AceTimeTrackerApp.context
            // A new instance is made when the context is not the same object as before or the weak
            // reference was cleared. Otherwise the firestore argument is ignored and the existing
            // instance is returned.
            if (owner.get() !== context) {
                instance?.close()
                owner = WeakReference(context)
                instance = OfflineData(context, firestore)
            }
            return requireNotNull(instance)
        }
    }
}
