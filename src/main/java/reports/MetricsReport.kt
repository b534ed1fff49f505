package reports

/**
 * Client metrics sent with uploads: dropped events per log source over [window].
 */
data class MetricsReport(
    val window: TimeWindow?,
    val logSourceMetrics: List<LogSourceMetrics>,
    val globalMetrics: Any?,
    val appNamespace: String,
)
