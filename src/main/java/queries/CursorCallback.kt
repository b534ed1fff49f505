/*
 * Turns log_event_dropped rows into a MetricsReport, grouping drops by log source into map. It
 * then adds one LogSourceMetrics per source to builder and sets the window from the last upload
 * time to the clock's now.
 */
package queries

import android.database.Cursor

import metrics.ClientMetricsBuilder

import persistence.EventDatabase

import reports.DropReason
import reports.LogEventDropped
import reports.LogSourceMetrics
import reports.TimeWindow

/**
 * Reads query rows into [builder]; [kind] 3 turns log_event_dropped rows into a metrics report.
 */
class CursorCallback(
    private val store: EventDatabase,
    private val map: MutableMap<Any?, Any?>,
    private val builder: ClientMetricsBuilder,
    private val kind: Int,
) {
    @Suppress("UNCHECKED_CAST")
    fun apply(cursor: Cursor): Any? {
        // Any other kind throws before the cursor is read.
        require(kind == 3) { "Unknown cursor callback kind: $kind" }
        // Rows are (log_source, reason, events_dropped_count); drops are grouped per log source.
        while (cursor.moveToNext()) {
            // Rows (a,1,5), (a,2,3) and (b,1,7) give a: [5 MESSAGE_TOO_OLD, 3 CACHE_FULL] and b:
            // [7 MESSAGE_TOO_OLD].
            val drops = map.getOrPut(cursor.getString(0)) { ArrayList<LogEventDropped>() } as MutableList<LogEventDropped>
            drops.add(LogEventDropped(cursor.getLong(2), DropReason.fromNumber(cursor.getInt(1))))
        }
        // Every entry in map is added, including any it held before this call.
        for ((logSource, drops) in map) {
            builder.logSourceMetrics.add(LogSourceMetrics(logSource as String, drops as List<LogEventDropped>))
        }
        builder.window = TimeWindow(lastUploadMs(), store.clock.getTime())
        return builder.build()
    }

    private fun lastUploadMs(): Long {
        // Fails with IllegalStateException if the state table has no row.
        store.getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", arrayOf<String>())
            .use { cursor ->
                check(cursor.moveToFirst()) { "global_log_event_state has no row" }
                return cursor.getLong(0)
            }
    }
}
