/*
 * Collects report fields through public mutable properties, which CursorCallback fills from
 * dropped-event rows, and copies them into a MetricsReport on build.
 */
package metrics

import reports.LogSourceMetrics
import reports.MetricsReport
import reports.TimeWindow

/**
 * Mutable collector for a [MetricsReport]; [logSourceMetrics] holds [LogSourceMetrics] entries.
 */
class ClientMetricsBuilder {
    var window: TimeWindow? = null
    var logSourceMetrics: MutableList<Any?> = ArrayList()
    var globalMetrics: Any? = null
    var appNamespace: String = ""

    /**
     * Throws ClassCastException if any list entry is not a LogSourceMetrics.
     */
    fun build(): MetricsReport =
        MetricsReport(window, logSourceMetrics.map { it as LogSourceMetrics }, globalMetrics, appNamespace)
}
