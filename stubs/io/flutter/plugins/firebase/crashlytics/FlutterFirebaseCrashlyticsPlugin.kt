// Stand-in for the Flutter firebase_crashlytics plugin (io.flutter.plugins.firebase.crashlytics),
// written from its caller app.transport.CallbackAdapter: only the task-completion callback it uses.
package io.flutter.plugins.firebase.crashlytics

import com.google.android.gms.tasks.Task

import io.flutter.plugin.common.MethodChannel

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        /** Answers the method call's [result] with the task's value, or with its failure. */
        @JvmStatic
        fun answerWithTask(result: MethodChannel.Result, task: Task<Any?>) {
            if (task.isSuccessful) {
                result.success(task.result)
            } else {
                result.error("firebase_crashlytics", task.exception?.message ?: "An unknown error occurred", null)
            }
        }
    }
}
