package support

/**
 * Three values passed together; for an upload: the URL, the API key and the batch.
 */
data class ValueBundle(val primary: Any?, val extra: Any?, val payload: Any?)
