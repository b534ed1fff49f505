package scheduling

/**
 * Reschedules delivery, through [scheduler], of every context that still has events in [store].
 */
class StartupRescheduler(val store: Any, val scheduler: WorkScheduler)
