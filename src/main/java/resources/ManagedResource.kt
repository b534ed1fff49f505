/*
 * Single-method interface for something that has a close action.
 */
package resources

fun interface ManagedResource {
    fun close()
}
