package persistence

/**
 * Limits of the event store; events older than [maxAgeMs] are expired (default seven days).
 */
data class StoreConfig(val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000)
