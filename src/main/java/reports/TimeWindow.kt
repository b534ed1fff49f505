/*
 * Start and end in milliseconds, such as last upload to now.
 */
package reports

data class TimeWindow(val startMs: Long, val endMs: Long)
