package priority

/**
 * Stored codes of [Priority]: 0 DEFAULT, 1 VERY_LOW, 2 HIGHEST.
 */
object PriorityCodes {
    /**
     * Any code outside 0 to 2 throws; there is no default.
     */
    fun fromCode(code: Int): Priority = when (code) {
        0 -> Priority.DEFAULT
        1 -> Priority.VERY_LOW
        2 -> Priority.HIGHEST
        else -> throw IllegalArgumentException("Unknown priority code $code")
    }
}
