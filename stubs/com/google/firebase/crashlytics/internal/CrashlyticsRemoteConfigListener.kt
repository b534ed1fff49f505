// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), written from its
// caller app.transport.CallbackAdapter (through RemoteConfigDeferredProxy).
package com.google.firebase.crashlytics.internal

fun interface CrashlyticsRemoteConfigListener {
    fun onComponentAvailable(component: Any?)
}
