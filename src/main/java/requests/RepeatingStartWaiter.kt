package requests

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Waits for a repeating request to start; [completer] is completed when it does.
 */
class RepeatingStartWaiter {
    /**
     * Null until a future is attached; completing it marks the repeating request as started.
     */
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}
