// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), written from its
// caller app.transport.CallbackAdapter: only the continuation that releases a waiting thread.
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task

import java.util.concurrent.CountDownLatch

object Utils {
    /** Releases the thread waiting on [latch] once the task has finished, whatever its outcome. */
    @JvmStatic
    fun countDown(latch: CountDownLatch, @Suppress("UNUSED_PARAMETER") task: Task<Any?>): Any? {
        latch.countDown()
        return null
    }
}
