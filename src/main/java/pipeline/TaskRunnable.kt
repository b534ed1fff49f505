package pipeline

import androidx.concurrent.futures.CallbackToFutureAdapter

import camera.SessionController

/**
 * Runs the work chosen by [kind] on [target] and completes [completer] when it ends;
 * kind 20 updates a [SessionController]'s session config.
 */
class TaskRunnable(
    private val kind: Int,
    private val target: Any?,
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
) : Runnable {
    override fun run() {
        try {
            when (kind) {
                20 -> (target as SessionController).updateSessionConfig()
                else -> throw IllegalArgumentException("Unknown task kind: $kind")
            }
            // Completes with null on success. Any exception, an unknown kind included, fails the
            // future and does not escape into the executor.
            completer.set(null)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
