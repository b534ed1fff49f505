package support

import android.util.Log

import java.util.concurrent.Executor

import util.TransportLog

object Helpers {
    fun logError(tag: String, message: String) {
        // The tag goes through TransportLog, which adds its prefix and applies its length limit.
        Log.e(TransportLog.tag(tag), message)
    }

    /** An executor that runs each task on the calling thread. */
    fun directExecutor(): Executor = Executor { it.run() }
}
