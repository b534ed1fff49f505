// Stand-in for the Flutter firebase_core plugin (io.flutter.plugins.firebase.core), written from its
// caller app.transport.CallbackAdapter: only the result callback type it uses.
package io.flutter.plugins.firebase.core

class GeneratedAndroidFirebaseCore {
    interface Result<T> {
        fun success(result: T)

        fun error(error: Throwable)
    }
}
