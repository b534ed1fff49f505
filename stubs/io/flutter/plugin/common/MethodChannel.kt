// Stand-in for Flutter's MethodChannel (io.flutter:flutter_embedding): a named channel on the
// stand-in BinaryMessenger, in both directions.
package io.flutter.plugin.common

/**
 * invokeMethod only logs to invokedByNative; Flutter's sends the call to Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokedByNative.add(name to MethodCall(method, arguments))
    }
}
