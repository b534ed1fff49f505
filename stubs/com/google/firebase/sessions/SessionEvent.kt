// Stand-in for Firebase Sessions (com.google.firebase:firebase-sessions), written from its caller
// app.transport.CallbackAdapter: only the fields an encoded event needs.
package com.google.firebase.sessions

data class SessionEvent(val eventType: String, val sessionId: String, val timestampUs: Long)
