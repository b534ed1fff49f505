/*
 * All dropped-event counts recorded under one log source.
 */
package reports

data class LogSourceMetrics(val logSource: String, val drops: List<LogEventDropped>)
