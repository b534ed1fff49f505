/*
 * Single-method callback that is handed a result value, which may be null.
 */
package handlers

fun interface ResultCallback {
    fun invoke(result: Any?)
}
