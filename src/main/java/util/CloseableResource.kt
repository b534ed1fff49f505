/*
 * Single-method interface for something that has a close action.
 */
package util

fun interface CloseableResource {
    fun close()
}
