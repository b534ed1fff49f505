package transport

import com.google.firebase.encoders.DataEncoder

/**
 * Sends batches over HTTP, writing them with [encoder]; reads time out after [readTimeoutMs].
 */
class HttpBackend(val encoder: DataEncoder, val readTimeoutMs: Int)
