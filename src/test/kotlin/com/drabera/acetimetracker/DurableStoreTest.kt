/*
 * Tests of DurableStore on a test database file, with rows keyed by account, kind and id. Every
 * write takes a new revision. A row stays pending until the send with its current revision is
 * acknowledged, and a failure records an error on the still-pending row. Deletes leave pending
 * tombstones, and mergeRemote folds a server snapshot into local rows without losing local
 * changes. seedOnce fills an account and kind pair a single time.
 */
package com.drabera.acetimetracker

import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.local.DurableStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DurableStoreTest {
    /**
     * Each test gets its own store instance, closed in close().
     */
    private val store = DurableStore(ApplicationProvider.getApplicationContext(), "store-test.db")

    @After
    fun close() = store.close()

    /**
     * Maps id to payload for the visible rows of account "a"; deleted rows are left out.
     */
    private fun payloads(kind: String = "k") = store.visible("a", kind).associate { it.id to it.payload }

    @Test
    fun revisionsAcknowledgeAndFail() {
        // Revisions form a single counter across accounts and kinds: 1 for the first write, 2 for
        // account "b"'s write.
        assertEquals(0L, store.revision())
        val first = store.put("a", "k", "1", "x")
        val other = store.put("b", "j", "2", "y")
        assertEquals(listOf(1L, 2L), listOf(first.revision, other.revision))
        assertTrue(first.pending)
        // A localOnly write is stored but not queued for sending.
        assertFalse(store.put("a", "k", "3", "z", localOnly = true).pending)

        // A newer write of the same row keeps it pending against an older send.
        val newer = store.put("a", "k", "1", "x2")
        store.acknowledge(first)
        // Acknowledging or failing the stale record, revision 1, touches nothing, because the row
        // now holds a newer revision.
        store.fail(first, "late")
        assertEquals(listOf(newer), store.pending("a"))
        store.fail(newer, "offline")
        // A failed send keeps the row pending and records the message.
        assertEquals("offline", store.pending("a").single().error)
        store.acknowledge(newer)
        assertTrue(store.pending("a").isEmpty())
        // Acknowledging the current revision clears the row's error as well as its pending state.
        assertNull(store.visible("a", "k").first { it.id == "1" }.error)
        // The acknowledgement itself advances the revision counter.
        assertTrue(store.revision() > newer.revision)

        val gone = store.delete("a", "k", "1")
        // The tombstone has an empty payload and is both deleted and pending.
        assertTrue(gone.deleted && gone.pending && gone.payload.isEmpty())
        assertEquals(setOf("3"), payloads().keys)
        assertEquals(listOf(gone), store.pending("a"))
    }

    @Test
    fun mergeRemoteKeepsLocalChangesAndTombstonesRemoteDeletions() {
        // Rows "synced", "same" and "removed" are acknowledged; "pending" is a local change and
        // "deleted" a local tombstone.
        store.acknowledge(store.put("a", "k", "synced", "old"))
        store.acknowledge(store.put("a", "k", "same", "s"))
        store.acknowledge(store.put("a", "k", "removed", "r"))
        store.put("a", "k", "pending", "mine")
        store.delete("a", "k", "deleted")
        // "newer" is written after this revision, so the merge treats it as changed after the
        // snapshot was taken.
        val startedAt = store.revision()
        store.acknowledge(store.put("a", "k", "newer", "after"))

        val remote = mapOf(
            "synced" to "new", "same" to "s", "pending" to "theirs", "deleted" to "back",
            "newer" to "before", "fresh" to "f",
        )
        // Returns true because something changed. "synced" takes the server value, "fresh" is
        // added, and "removed", missing remotely, is dropped. "pending" keeps its local payload,
        // "deleted" stays deleted, and "newer" keeps its later local value.
        assertTrue(store.mergeRemote("a", "k", remote, startedAt))
        assertEquals(
            mapOf("synced" to "new", "same" to "s", "pending" to "mine", "newer" to "after", "fresh" to "f"),
            payloads(),
        )
        // Rows from the server are not pending; the remote deletion is a tombstone that is not sent.
        assertEquals(setOf("pending", "deleted"), store.pending("a").map { it.id }.toSet())
        // The pending row stays even when the server lacks it; a second identical merge changes nothing.
        assertFalse(store.mergeRemote("a", "k", remote - "pending" + ("newer" to "after"), store.revision()))
        // A different kind is merged on its own, even with 0 as its start revision.
        assertTrue(store.mergeRemote("a", "other", mapOf("x" to "1"), 0))
        assertEquals(mapOf("x" to "1"), payloads("other"))
    }

    @Test
    fun seedOnceSeedsOnlyOnce() {
        store.put("a", "k", "1", "local")
        // Seeding does not overwrite the existing local row "1".
        store.seedOnce("a", "k", mapOf("1" to "seed1", "2" to "seed2"))
        assertEquals(mapOf("1" to "local", "2" to "seed2"), payloads())
        // Seeded rows are not pending; only the local write is.
        assertEquals(listOf("1"), store.pending("a").map { it.id })
        store.delete("a", "k", "2")
        // The pair is already seeded, so the deleted "2" is not restored and "3" is not added.
        store.seedOnce("a", "k", mapOf("2" to "seed2", "3" to "seed3"))
        assertEquals(mapOf("1" to "local"), payloads())
        // An empty first seed still marks the pair as seeded; other accounts and kinds are separate.
        store.seedOnce("a", "e", emptyMap())
        store.seedOnce("a", "e", mapOf("4" to "x"))
        assertTrue(payloads("e").isEmpty())
        store.seedOnce("b", "k", mapOf("5" to "y"))
        assertEquals(listOf("y"), store.visible("b", "k").map { it.payload })
    }
}
