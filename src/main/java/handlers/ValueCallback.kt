/*
 * Single-method callback that is handed one value, which may be null.
 */
package handlers

fun interface ValueCallback {
    fun invoke(value: Any?)
}
