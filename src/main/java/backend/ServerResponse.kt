package backend

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.io.Reader

/**
 * Body of a successful upload, `{"nextRequestWaitMillis": 1000}`; a missing field means no wait.
 */
class ServerResponse(val nextRequestDelayMs: Long) {
    companion object {
        @Throws(IOException::class)
        fun parse(reader: Reader): ServerResponse {
            try {
                // optLong returns 0 when the field is missing or not a number, which means no
                // wait.
                return ServerResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0L))
            } catch (e: JSONException) {
                // Bad JSON is reported as an IOException, the same way as a failed read.
                throw IOException("Malformed server response", e)
            }
        }
    }
}
