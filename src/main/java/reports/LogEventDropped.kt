/*
 * One dropped-event count together with the reason it was dropped.
 */
package reports

data class LogEventDropped(val count: Long, val reason: DropReason)
