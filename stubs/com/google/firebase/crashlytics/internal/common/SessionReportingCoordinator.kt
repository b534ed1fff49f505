// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), written from its
// caller app.transport.CallbackAdapter: only the report-sent continuation it uses.
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task

class SessionReportingCoordinator {
    /** Whether the last report send succeeded; null before any send has finished. */
    @Volatile
    var lastReportSent: Boolean? = null

    companion object {
        /** Records and returns whether the report send in [task] succeeded. */
        @JvmStatic
        fun recordReportSent(coordinator: SessionReportingCoordinator, task: Task<Any?>): Any? {
            val sent = task.isSuccessful
            coordinator.lastReportSent = sent
            return sent
        }
    }
}
