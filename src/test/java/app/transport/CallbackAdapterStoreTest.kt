/*
 * Tests CallbackAdapter running store tasks against a real EventDatabase whose Clock reads the
 * mutable now field, so a test moves time by assigning it. Rows are written straight into the
 * tables with insert, and drop counts are read back with drops(). Each test wraps a different
 * target with its own integer and checks either what execute returns or what it leaves in the
 * tables.
 */
package app.transport

import android.content.ContentValues
import android.util.Base64

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import persistence.Clock
import persistence.EventDatabase
import persistence.StoreConfig

import reports.DropReason
import reports.LogEventDropped
import reports.MetricsReport
import reports.TimeWindow

import scheduling.StartupRescheduler
import scheduling.UploadRunner

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterStoreTest {
    private var now = 1_000L
    /**
     * The cleanup test shows events older than the 600,000 ms given to StoreConfig being deleted:
     * with now at 1,000,000 the cutoff is 400,000.
     */
    private val store = EventDatabase(RuntimeEnvironment.getApplication(), null, Clock { now }, StoreConfig(600_000L))
    private val db = store.getDatabase()

    /**
     * Null becomes putNull, a String stays text, and any other value is cast to Number and widened
     * to Long, so an unsupported type throws ClassCastException.
     */
    private fun insert(table: String, vararg pairs: Pair<String, Any?>) {
        val values = ContentValues()
        for ((key, value) in pairs) {
            when (value) {
                null -> values.putNull(key)
                is String -> values.put(key, value)
                else -> values.put(key, (value as Number).toLong())
            }
        }
        // insertOrThrow makes a constraint violation fail the test at once instead of returning
        // -1.
        db.insertOrThrow(table, null, values)
    }

    /**
     * Keys each row as "source/reason", for example "t1/1" to 2.
     */
    private fun drops(): Map<String, Long> =
        db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)}/${c.getInt(1)}" to c.getLong(2) else null }.toMap()
        }

    @Test
    fun uploadResetsDropsAndStampsTimeAndMetricsReportGroupsDropsBySource() {
        insert("log_event_dropped", "log_source" to "s1", "reason" to 1, "events_dropped_count" to 3)
        insert("log_event_dropped", "log_source" to "s1", "reason" to 2, "events_dropped_count" to 4)
        insert("log_event_dropped", "log_source" to "s2", "reason" to 1, "events_dropped_count" to 5)
        // Moving the clock after the inserts makes the report window run from 1,000 to 9,000, as
        // asserted below.
        now = 9_000L

        val report = CallbackAdapter(store, 14).execute() as MetricsReport
        assertEquals(TimeWindow(1_000L, 9_000L), report.window)
        // The expected sets show reason 1 read as MESSAGE_TOO_OLD and reason 2 as CACHE_FULL, and
        // the two s1 rows grouped under one source.
        assertEquals(
            mapOf(
                "s1" to setOf(LogEventDropped(3, DropReason.MESSAGE_TOO_OLD), LogEventDropped(4, DropReason.CACHE_FULL)),
                "s2" to setOf(LogEventDropped(5, DropReason.MESSAGE_TOO_OLD)),
            ),
            report.logSourceMetrics.associate { it.logSource to it.drops.toSet() },
        )

        // After the upload the drop rows are gone and last_metrics_upload_ms holds the clock value
        // at that moment, 9,000.
        CallbackAdapter(UploadRunner(store), 13).execute()
        assertEquals(emptyMap<String, Long>(), drops())
        db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null).use { c ->
            c.moveToFirst()
            assertEquals(9_000L, c.getLong(0))
        }
    }

    @Test
    fun cleanupDeletesOnlyExpiredEventsAndRecordsThemPerTransport() {
        now = 1_000_000L // cutoff 400,000
        // Of the five timestamps, 100, 200 and 399,999 fall below the cutoff; 400,000 survives, so
        // an event exactly at the cutoff is kept.
        for ((name, time) in listOf("t1" to 100, "t1" to 399_999, "t2" to 200, "t1" to 400_000, "t2" to 900_000)) {
            insert("events", "context_id" to 1, "transport_name" to name, "timestamp_ms" to time)
        }

        // execute returns how many events were deleted.
        assertEquals(3, CallbackAdapter(store, 15).execute())
        db.rawQuery("SELECT timestamp_ms FROM events ORDER BY timestamp_ms", null).use { c ->
            assertEquals(listOf(400_000L, 900_000L), generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList())
        }
        // Each deleted event is counted as a drop with reason 1 for its transport: t1 lost two and
        // t2 one.
        assertEquals(mapOf("t1/1" to 2L, "t2/1" to 1L), drops())
    }

    @Test
    fun startupReschedulesEachContextWithEventsOnce() {
        // Extras are stored as base64 text with flag 0, and the scheduler callback decodes them
        // back to "hi".
        insert("transport_contexts", "_id" to 1, "backend_name" to "b1", "priority" to 2, "extras" to Base64.encodeToString("hi".toByteArray(), 0))
        insert("transport_contexts", "_id" to 2, "backend_name" to "b2", "priority" to 0, "extras" to null)
        // Context 3 has no events, so it must not be rescheduled.
        insert("transport_contexts", "_id" to 3, "backend_name" to "idle", "priority" to 1, "extras" to null)
        // Context 1 gets two events yet is expected to be scheduled only once.
        for (context in listOf(1, 1, 2)) {
            insert("events", "context_id" to context, "transport_name" to "t", "timestamp_ms" to 5)
        }
        val scheduled = ArrayList<String>()

        CallbackAdapter(StartupRescheduler(store) { c, attempt, force ->
            scheduled += "${c.name} ${c.priority} ${c.extras?.decodeToString()} $attempt $force"
        }, 0).execute()

        // Sorted because the order in which contexts are scheduled is not asserted; the priorities
        // 2 and 0 show up as HIGHEST and DEFAULT.
        assertEquals(listOf("b1 HIGHEST hi 1 false", "b2 DEFAULT null 1 false"), scheduled.sorted())
    }
}
