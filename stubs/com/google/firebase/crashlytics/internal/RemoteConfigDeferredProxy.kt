// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), written from its
// caller app.transport.CallbackAdapter: only the deferred-provider callback it uses.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class RemoteConfigDeferredProxy {
    companion object {
        @JvmStatic
        fun notifyListener(listener: CrashlyticsRemoteConfigListener, provider: Provider<Any?>) {
            listener.onComponentAvailable(provider.get())
        }
    }
}
