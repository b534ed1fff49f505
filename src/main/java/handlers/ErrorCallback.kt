/*
 * Single-method callback that is handed an error message as a string.
 */
package handlers

fun interface ErrorCallback {
    fun invoke(message: String)
}
