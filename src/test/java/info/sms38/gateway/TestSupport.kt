package info.sms38.gateway

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import keystore.AndroidKeyStoreProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** The device facts a phone gives the app: SMS, its keystore, and a fresh SecurePrefs store. */
fun prepareDevice(): Context {
    AndroidKeyStoreProvider.install()
    // Clears SecurePrefs' private "cached" field by reflection so a store from an earlier test is
    // not reused. Renaming that field breaks this line.
    SecurePrefs::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(SecurePrefs, null)
    val context = RuntimeEnvironment.getApplication()
    // Declares SMS messaging support on the device.
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    return context
}

fun launchApp(): MainActivity {
    prepareDevice()
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Plays the Dart side: calls the app's channel and keeps every answer. */
class RecordingResult : MethodChannel.Result {
    val answers = mutableListOf<String>()
    override fun success(result: Any?) { answers += "success:$result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error:$errorCode" }
    override fun notImplemented() { answers += "notImplemented" }
}

/**
 * The result comes back empty. Answers are recorded as the app replies, possibly only after the
 * looper is idled.
 */
fun MainActivity.callFromDart(method: String, arguments: Map<String, Any?>): RecordingResult =
    RecordingResult().also {
        flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(MainActivity.CHANNEL, MethodCall(method, arguments), it)
    }

/** The last method native code invoked on the Flutter side, with its arguments. */
fun MainActivity.lastSentToDart(): Pair<String, Any?> =
    flutterEngine!!.dartExecutor.binaryMessenger.invokedByNative.last().second.let { it.method to it.arguments }

/**
 * The device's part of SmsManager.divideMessage, which Robolectric does not shadow; robolectric.properties
 * gives it to every test, since SmsManager's default instance outlives a single test.
 */
@Implements(SmsManager::class)
class DividingSmsManager : ShadowSmsManager() {
    /**
     * Splits into 153-character chunks, so 200 characters become 153 + 47.
     */
    @Implementation
    protected fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(153))
}
