package app.transport

/**
 * Work that runs inside one database transaction; the result is handed back to the caller.
 */
interface TransactionTask {
    /**
     * Whatever this returns, null included, is what the caller receives.
     */
    fun execute(): Any?
}
