package persistence

/**
 * Source of the current time in milliseconds since the epoch.
 */
fun interface Clock {
    /**
     * Also stamps the database's creation as the first metrics window start.
     */
    fun getTime(): Long
}
