/*
 * Creates the schema at version 1 and gives out the writable database to its callers.
 * recordDroppedEvents keeps one running total per log source and reason, updating the row in place
 * and inserting it on the first drop. withCursor runs a CursorCallback over a query's rows and
 * always closes the cursor; the callback reads the single global_log_event_state row, which
 * onCreate stamps with the clock's time.
 */
package persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import queries.CursorCallback

import reports.DropReason

/**
 * SQLite store of pending events, their transport contexts and dropped-event counts.
 * A null [name] keeps the database in memory.
 */
class EventDatabase(
    context: Context,
    name: String?,
    val clock: Clock = Clock { System.currentTimeMillis() },
    val config: StoreConfig = StoreConfig(),
) : SQLiteOpenHelper(context, name, null, 1) {

    // The single global_log_event_state row written here becomes the start of the first metrics
    // window.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        // The composite key allows one row per log source and reason pair, which the
        // update-then-insert in recordDroppedEvents relies on.
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf<Any>(clock.getTime()))
    }

    // Every table is dropped and created again, so all pending events and counts are lost.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists; anything else is rebuilt from scratch.
        for (table in listOf("events", "transport_contexts", "log_event_dropped", "global_log_event_state")) {
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
        onCreate(db)
    }

    // The first call opens or creates the file, which runs onCreate or onUpgrade when needed.
    fun getDatabase(): SQLiteDatabase = writableDatabase

    /**
     * Adds [count] to the dropped-event total kept for [logSource] and [reason].
     */
    fun recordDroppedEvents(count: Int, reason: DropReason, logSource: String) {
        val database = getDatabase()
        // Adds to an existing total: a stored count of 5 with count 3 becomes 8.
        val updated = database.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?"
        ).use { statement ->
            statement.bindLong(1, count.toLong())
            statement.bindString(2, logSource)
            statement.bindLong(3, reason.number.toLong())
            statement.executeUpdateDelete()
        }
        // No row matched, so this pair's first drop is inserted with count as its total;
        // insertOrThrow throws if the insert fails.
        if (updated == 0) {
            val values = ContentValues()
            values.put("log_source", logSource)
            values.put("reason", reason.number)
            values.put("events_dropped_count", count.toLong())
            database.insertOrThrow("log_event_dropped", null, values)
        }
    }

    companion object {
        /** Applies [callback] to [cursor] and closes the cursor afterwards. */
        fun withCursor(cursor: Cursor, callback: CursorCallback): Any? {
            try {
                // finally closes the cursor even when the callback throws.
                return callback.apply(cursor)
            } finally {
                cursor.close()
            }
        }
    }
}
