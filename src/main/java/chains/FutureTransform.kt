package chains

import futures.Promise

/**
 * Turns the result of one asynchronous step into the future of the next.
 */
interface FutureTransform {
    /**
     * Called with the previous step's result; the returned future is the next step.
     */
    fun apply(input: Any?): Promise
}
