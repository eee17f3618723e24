/*
 * Keeps an offline SQLite copy of per-account records keyed by account, kind and id, each with a
 * string payload, a revision stamp and soft-delete, pending and error fields. Every write takes a
 * new value from one shared revision counter in the metadata table, so revisions order all changes
 * across accounts and kinds. put and delete mark rows pending, and a sync step reads pending(),
 * then reports back through acknowledge or fail with the row it sent. mergeRemote folds a server
 * snapshot in, and seedOnce inserts defaults at most once per account and kind.
 */
package com.drabera.acetimetracker.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DurableStore(
    context: Context,
    name: String = "ace-offline.db"
) : SQLiteOpenHelper(context.applicationContext, name, null, 1) {

    /**
     * Mirrors one records row: a deleted row is a tombstone that keeps its key, pending means a
     * local change not yet confirmed, and error holds the last failure message.
     */
    data class Row(
        val account: String,
        val kind: String,
        val id: String,
        val payload: String,
        val revision: Long,
        val deleted: Boolean,
        val pending: Boolean,
        val error: String?
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE records(account TEXT NOT NULL,kind TEXT NOT NULL,id TEXT NOT NULL," +
                "payload TEXT NOT NULL,revision INTEGER NOT NULL,deleted INTEGER NOT NULL," +
                "pending INTEGER NOT NULL,error TEXT," +
                "PRIMARY KEY(account,kind,id))"
        )
        db.execSQL(
            "CREATE TABLE metadata(meta_key TEXT PRIMARY KEY,meta_value INTEGER NOT NULL)"
        )
        /**
         * The counter starts at 0, so the first write gets revision 1.
         */
        db.execSQL("INSERT INTO metadata VALUES('revision',0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Marks the transaction successful only after block returns, so an exception from require or
     * check rolls back every write in it, counter increments included.
     */
    private fun <T> transaction(block: () -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The revision row is inserted in onCreate, so moveToFirst is expected to find it.
     */
    fun revision(): Long = readableDatabase.rawQuery(
        "SELECT meta_value FROM metadata WHERE meta_key='revision'",
        null
    ).use {
        it.moveToFirst()
        it.getLong(0)
    }

    /**
     * Increments and rereads the counter; run inside transaction, the increment commits or rolls
     * back with the row that uses it (counter 7 gives 8).
     */
    private fun nextRevision(): Long {
        writableDatabase.execSQL(
            "UPDATE metadata SET meta_value=meta_value+1 WHERE meta_key='revision'"
        )
        return revision()
    }

    private fun row(cursor: Cursor) = Row(
        account = cursor.getString(0),
        kind = cursor.getString(1),
        id = cursor.getString(2),
        payload = cursor.getString(3),
        revision = cursor.getLong(4),
        deleted = cursor.getInt(5) != 0,
        pending = cursor.getInt(6) != 0,
        error = if (cursor.isNull(7)) null else cursor.getString(7)
    )

    /**
     * Column order must match the indexes read in row(); callers pass fixed fragments with ?
     * placeholders, and results come oldest revision first.
     */
    private fun rows(where: String, args: Array<String>): List<Row> =
        readableDatabase.rawQuery(
            "SELECT account,kind,id,payload,revision,deleted,pending,error " +
                "FROM records WHERE $where ORDER BY revision",
            args
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(row(cursor)) } }

    fun visible(account: String, kind: String): List<Row> =
        rows("account=? AND kind=? AND deleted=0", arrayOf(account, kind))

    /**
     * Covers every kind and includes pending deletions, oldest change first.
     */
    fun pending(account: String): List<Row> = rows("account=? AND pending=1", arrayOf(account))

    private fun existing(account: String, kind: String, id: String): Row? =
        rows("account=? AND kind=? AND id=?", arrayOf(account, kind, id)).firstOrNull()

    private fun write(row: Row) {
        val values = ContentValues().apply {
            put("account", row.account)
            put("kind", row.kind)
            put("id", row.id)
            put("payload", row.payload)
            put("revision", row.revision)
            put("deleted", if (row.deleted) 1 else 0)
            put("pending", if (row.pending) 1 else 0)
            put("error", row.error)
        }
        // CONFLICT_REPLACE makes this an upsert on the (account,kind,id) key; -1 becomes an
        // IllegalStateException.
        check(writableDatabase.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
            "Could not persist entry"
        }
    }

    fun put(
        account: String,
        kind: String,
        id: String,
        payload: String,
        localOnly: Boolean = false
    ): Row = transaction {
        // A blank account or id throws before the counter moves; a blank kind is accepted.
        require(account.isNotBlank() && id.isNotBlank())
        // A new write clears any earlier error and is pending unless localOnly is set.
        Row(account, kind, id, payload, nextRevision(), false, !localOnly, null).also(::write)
    }

    fun delete(account: String, kind: String, id: String, localOnly: Boolean = false): Row =
        transaction {
            require(account.isNotBlank() && id.isNotBlank())
            // Stores a tombstone with an empty payload under the same pending rule as put.
            Row(account, kind, id, "", nextRevision(), true, !localOnly, null).also(::write)
        }

    // Only clears the pending flag if the row was not modified again since it was sent.
    fun acknowledge(sent: Row) {
        transaction {
            existing(sent.account, sent.kind, sent.id)
                ?.takeIf { it.revision == sent.revision }
                ?.let { write(it.copy(pending = false, error = null, revision = nextRevision())) }
        }
    }

    fun fail(sent: Row, message: String) {
        transaction {
            // Keeps pending and the revision, so the row is retried and a later acknowledge of the
            // same sent row still matches.
            existing(sent.account, sent.kind, sent.id)
                ?.takeIf { it.revision == sent.revision }
                ?.let { write(it.copy(error = message)) }
        }
    }

    // Local rows that are pending, deleted or changed after startedAt win over the remote snapshot.
    fun mergeRemote(
        account: String,
        kind: String,
        payloads: Map<String, String>,
        startedAt: Long
    ): Boolean = transaction {
        var changed = false
        // Includes tombstones, so a deleted id is never revived by the snapshot.
        val current = rows("account=? AND kind=?", arrayOf(account, kind))
            .associateBy(Row::id)

        payloads.forEach { (id, payload) ->
            val local = current[id]
            // With startedAt 9, a clean local row at revision 5 with a different payload is
            // replaced; at revision 12 it is kept.
            if (local == null || (!local.pending && !local.deleted && local.revision <= startedAt && local.payload != payload)) {
                write(Row(account, kind, id, payload, nextRevision(), false, false, null))
                changed = true
            }
        }

        current.values.forEach { local ->
            if (!local.pending && !local.deleted && local.revision <= startedAt && local.id !in payloads) {
                write(local.copy(deleted = true, revision = nextRevision()))
                changed = true
            }
        }
        changed
    }

    fun seedOnce(account: String, kind: String, payloads: Map<String, String>) = transaction {
        // One metadata row per account and kind records that seeding has run.
        val marker = "seed:$account:$kind"
        val seeded = readableDatabase.rawQuery(
            "SELECT meta_value FROM metadata WHERE meta_key=?",
            arrayOf(marker)
        ).use { it.moveToFirst() }
        if (!seeded) {
            payloads.forEach { (id, payload) ->
                if (existing(account, kind, id) == null) {
                    // Seeded rows are not pending, so pending() never returns them for upload.
                    write(Row(account, kind, id, payload, nextRevision(), false, false, null))
                }
            }
            // The marker is written even when payloads is empty or every id existed, so seeding
            // never repeats.
            writableDatabase.execSQL("INSERT INTO metadata(meta_key,meta_value) VALUES(?,1)", arrayOf(marker))
        }
    }
}
