package transport

import java.net.URL

/**
 * Outcome of one upload: the status [code], where to retry after a redirect, and how long to wait
 * before the next request.
 */
class HttpResponse(val code: Int, val redirectUrl: URL?, val nextRequestDelayMs: Long)
