// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), written from its
// caller app.transport.CallbackAdapter: only the deferred-provider callback it uses.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class CrashlyticsNativeComponentDeferredProxy {
    /** The native component, once its provider has become available. */
    @Volatile
    var component: Any? = null

    companion object {
        @JvmStatic
        fun storeComponent(proxy: CrashlyticsNativeComponentDeferredProxy, provider: Provider<Any?>) {
            proxy.component = provider.get()
        }
    }
}
