package reports

/**
 * Why events were dropped; [number] is the value stored in the database.
 */
enum class DropReason(val number: Int) {
    /**
     * These numbers are stored in log_event_dropped; changing one would misread existing rows.
     */
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOAD(5),
    SERVER_ERROR(6);

    companion object {
        /** Unknown numbers map to [REASON_UNKNOWN]. */
        fun fromNumber(number: Int): DropReason = entries.firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}
