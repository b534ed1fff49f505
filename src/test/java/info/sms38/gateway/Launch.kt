package info.sms38.gateway

import android.content.pm.PackageManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import keystore.AndroidKeyStoreProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: launches the app as Android would on a phone with SMS and its keystore, and prints
 * what the app logs. Run with `mvn -B -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        // Sends the app's log output to stdout, so a run shows what the app logs.
        ShadowLog.stream = System.out
        // Installed before the activity is built, as prepareDevice does for the other tests.
        AndroidKeyStoreProvider.install()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        println("Launched ${activity.javaClass.name}; channels registered: ${messenger.handlers.keys}")

        // The Dart side asks for a method the app does not have.
        messenger.callFromDart(MainActivity.CHANNEL, MethodCall("ping", null), object : MethodChannel.Result {
            // Each outcome is printed. For "ping" the expected line is notImplemented, which
            // MainActivityTest checks for unknown methods.
            override fun success(result: Any?) = println("ping -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("ping -> error $errorCode")
            override fun notImplemented() = println("ping -> notImplemented")
        })
    }
}
