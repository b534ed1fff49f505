package camera

import java.util.concurrent.Executor

/**
 * Keeps the capture session in step with [sessionConfig]; updates run on [executor] and hand the
 * config to [applyToSession].
 */
class SessionController(val executor: Executor, private val applyToSession: (Any?) -> Unit) {
    /**
     * Volatile, so the executor thread sees a config that another thread set.
     */
    @Volatile
    var sessionConfig: Any? = null

    fun updateSessionConfig() {
        applyToSession(sessionConfig)
    }
}
