package backend

/**
 * The requests sent together in one upload.
 */
data class BatchRequest(val requests: List<Any?>)
