// Stand-in for the Flutter firebase_core plugin (io.flutter.plugins.firebase.core), written from its
// caller app.transport.CallbackAdapter: only the task-completion callback it uses.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task

import java.util.concurrent.CancellationException

class FlutterFirebaseCorePlugin {
    companion object {
        /** Answers [result] with the task's value, or with its failure. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun answerWithTask(result: GeneratedAndroidFirebaseCore.Result<*>, task: Task<Any?>) {
            if (task.isSuccessful) {
                (result as GeneratedAndroidFirebaseCore.Result<Any?>).success(task.result)
            } else {
                result.error(task.exception ?: CancellationException("Task was cancelled"))
            }
        }
    }
}
