// Stand-in for the Flutter workmanager plugin (dev.fluttercommunity.workmanager), written from its
// caller app.transport.CallbackAdapter: only the start-work resolver it uses.
package dev.fluttercommunity.workmanager

import androidx.concurrent.futures.CallbackToFutureAdapter

class BackgroundWorker {
    /** Completes the work's future once the background Dart task reports its result. */
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null

    companion object {
        @JvmStatic
        fun attachCompleter(worker: BackgroundWorker, completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
            worker.completer = completer
            return "BackgroundWorker startWork"
        }
    }
}
