// Stand-in for Firebase Sessions (com.google.firebase:firebase-sessions), written from its caller
// app.transport.CallbackAdapter: only the event transformer it uses.
package com.google.firebase.sessions

import com.google.firebase.encoders.DataEncoder

/**
 * Logs session events; [encoder] turns an event into the text that is sent.
 */
class EventGDTLogger(private val encoder: DataEncoder) {
    companion object {
        /** Encodes [event] with the logger's encoder into UTF-8 bytes. */
        @JvmStatic
        fun encode(logger: EventGDTLogger, event: SessionEvent): Any? = logger.encoder.encode(event).toByteArray(Charsets.UTF_8)
    }
}
