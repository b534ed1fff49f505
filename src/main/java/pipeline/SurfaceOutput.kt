package pipeline

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * A surface handed to a consumer; [closeCompleter] completes the future that signals its close.
 */
class SurfaceOutput {
    /**
     * Null until a close future exists; completing it signals the close.
     */
    var closeCompleter: CallbackToFutureAdapter.Completer<Any?>? = null
}
