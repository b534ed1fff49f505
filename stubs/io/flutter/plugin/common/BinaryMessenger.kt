// Stand-in for the Flutter engine's BinaryMessenger (io.flutter:flutter_embedding). With no Dart
// VM behind it, it plays the Dart side: callFromDart reaches the handler a channel registered,
// and every method that native code invokes is kept in order in invokedByNative.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BinaryMessenger {
    val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val invokedByNative = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    /** Delivers a call as the Dart side would; a channel with no handler answers notImplemented. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
