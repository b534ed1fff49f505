package pipeline

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Holds the completer of a future that is completed later from outside.
 */
class SettableHandle {
    /**
     * Null until a future is attached; completing this completes that future.
     */
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}
