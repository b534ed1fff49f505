package app.transport

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object FutureUtils {
    /**
     * Completes [completer] with the outcome of [future] once it is done: its value, its failure's
     * cause, or its cancellation. With [propagateCancellation], cancelling the completer's future
     * also cancels [future].
     */
    fun propagate(
        propagateCancellation: Boolean,
        future: ListenableFuture<*>,
        completer: CallbackToFutureAdapter.Completer<Any?>,
        executor: Executor,
    ) {
        // Cancellation reaches [future] only when asked for; otherwise [future] keeps running
        // after the completer's future is cancelled.
        if (propagateCancellation) {
            completer.addCancellationListener({ future.cancel(true) }, executor)
        }
        future.addListener({
            try {
                // The listener runs only after [future] is done, so get() returns at once.
                completer.set(future.get())
            } catch (e: CancellationException) {
                completer.setCancelled()
            } catch (e: ExecutionException) {
                // Callers see the original failure; an ExecutionException without a cause is
                // passed on as is.
                completer.setException(e.cause ?: e)
            }
        }, executor)
    }
}
