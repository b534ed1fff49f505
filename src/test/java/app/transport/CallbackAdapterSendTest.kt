/*
 * Checks that CallbackAdapter, wrapping an HttpBackend, posts a two-event batch as gzip-compressed
 * JSON to a MockWebServer and turns each kind of reply into an HttpResponse. The private Encoder
 * writes only the request count, or throws EncodingException when built with failure set, which
 * drives the encoding-error path. Each test enqueues its canned replies before calling send, and
 * server.takeRequest hands the requests back in that same order.
 */
package app.transport

import backend.BatchRequest

import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.EncodingException

import java.io.Writer
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import okio.Buffer
import okio.GzipSink
import okio.buffer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import support.ValueBundle

import transport.HttpBackend
import transport.HttpResponse

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterSendTest {
    private val server = MockWebServer()
    private val batch = BatchRequest(listOf("e1", "e2"))

    /**
     * With failure true, both the Writer overload and its callers see an EncodingException before
     * anything is written.
     */
    private class Encoder(private val failure: Boolean = false) : DataEncoder {
        override fun encode(o: Any, writer: Writer) {
            if (failure) throw EncodingException("cannot encode")
            // Delegates to the String overload, so both overloads produce identical text.
            writer.write(encode(o))
        }

        // The cast means any argument that is not a BatchRequest throws ClassCastException; the
        // fixed two-item batch gives {"requests":2}.
        override fun encode(o: Any): String = "{\"requests\":${(o as BatchRequest).requests.size}}"
    }

    /**
     * A null key is meant to leave the API key header off the request, as the second send in the
     * first test checks.
     */
    private fun send(url: URL, key: String? = null, encoder: DataEncoder = Encoder()): HttpResponse =
        CallbackAdapter(HttpBackend(encoder, 10_000), 0).send(ValueBundle(url, key, batch))

    @After
    fun stop() = server.shutdown()

    @Test
    fun postsGzipJsonAndReadsDelayFromPlainAndGzipBodies() {
        server.enqueue(MockResponse().setBody("{\"nextRequestWaitMillis\": 1500}"))
        // Closing the gzip sink through use writes the gzip trailer before the bytes are queued;
        // the Content-Encoding header tells the client to inflate them.
        val gzipped = Buffer().also { GzipSink(it).buffer().use { s -> s.writeUtf8("{\"nextRequestWaitMillis\": 2500}") } }
        server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped))

        val plain = send(server.url("/batch").toUrl(), "key-1")
        val request = server.takeRequest()
        assertEquals("key-1", request.getHeader("X-Goog-Api-Key"))
        // Inflating the raw request body proves the JSON was sent compressed.
        assertEquals("{\"requests\":2}", GZIPInputStream(request.body.inputStream()).reader().readText())
        // The delay comes from the nextRequestWaitMillis field of the reply body.
        assertEquals(200 to 1500L, plain.code to plain.nextRequestDelayMs)
        assertNull(plain.redirectUrl)

        val zipped = send(server.url("/batch").toUrl())
        assertNull(server.takeRequest().getHeader("X-Goog-Api-Key"))
        assertEquals(200 to 2500L, zipped.code to zipped.nextRequestDelayMs)
    }

    @Test
    fun mapsRedirectErrorStatusNoConnectionAndEncodingFailure() {
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "http://example.com/next"))
        server.enqueue(MockResponse().setResponseCode(503))

        val redirect = send(server.url("/").toUrl())
        assertEquals(302 to URL("http://example.com/next"), redirect.code to redirect.redirectUrl)
        val unavailable = send(server.url("/").toUrl())
        assertEquals(503 to null, unavailable.code to unavailable.redirectUrl)

        // Binds an ephemeral port and closes it at once, so nothing listens there; the refused
        // connection shows up as code 500.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(500, send(URL("http://localhost:$closedPort/")).code)
        // An encoder failure is reported as 400, not as a transport error.
        assertEquals(400, send(server.url("/").toUrl(), encoder = Encoder(failure = true)).code)
    }
}
