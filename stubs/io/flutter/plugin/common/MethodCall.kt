// Stand-in for Flutter's MethodCall (io.flutter:flutter_embedding): a method name and its
// arguments, read by key when they are a map.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, unlike Flutter's MethodCall, which throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
