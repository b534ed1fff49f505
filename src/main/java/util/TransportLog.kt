/*
 * Logs errors and debug messages under tags built from one fixed prefix and capped in length.
 */
package util

import android.util.Log

/**
 * Logging under "TRuntime."-prefixed tags, cut to Android's 23-character limit.
 */
object TransportLog {
    private const val PREFIX = "TRuntime."
    private const val MAX_TAG_LENGTH = 23

    /**
     * "ZslControlImpl" gives "TRuntime.ZslControlImpl", exactly 23 characters; anything longer is
     * cut.
     */
    fun tag(name: String): String = (PREFIX + name).take(MAX_TAG_LENGTH)

    fun error(name: String, message: String, throwable: Throwable) {
        Log.e(tag(name), message, throwable)
    }

    fun debug(name: String, format: String, arg: Any?) {
        val tag = tag(name)
        // Formatting runs only when debug logging is enabled for the tag.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg))
        }
    }
}
