// Stand-in for the firebase_messaging Flutter plugin's token holder, which no Maven registry
// serves: one shared instance that keeps the latest token posted to it for the Dart side.
package io.flutter.plugins.firebase.messaging

class FlutterFirebaseTokenLiveData private constructor() {
    @Volatile
    var latestToken: String? = null
        private set

    fun postToken(token: String) {
        latestToken = token
    }

    companion object {
        private val instance = FlutterFirebaseTokenLiveData()

        @JvmStatic
        fun getInstance(): FlutterFirebaseTokenLiveData = instance
    }
}
