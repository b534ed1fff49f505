/*
 * Feeds FCM data messages to SmsFcmService.onMessageReceived and checks their effects: rows in
 * pending_sms, a start of SmsForegroundService, the preferred SIM slot and the token. The activity
 * is launched first, which also runs prepareDevice, so the app's database already exists when
 * pushes arrive. The device id and SIM slot live in FlutterSharedPreferences under keys with the
 * flutter. prefix.
 */
package info.sms38.gateway

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.google.firebase.messaging.RemoteMessage

import io.flutter.plugins.firebase.messaging.FlutterFirebaseTokenLiveData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsFcmServiceTest {
    private val activity = launchApp()
    private val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val service = Robolectric.buildService(SmsFcmService::class.java).create().get()

    /**
     * Wraps the given pairs as the data map of a RemoteMessage and delivers it straight to the
     * service.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("gateway@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * Opens the database read-only each time so the count reflects what the service committed.
     */
    private fun pendingRows(): Long =
        SQLiteDatabase.openDatabase(activity.getDatabasePath("sms38_gateway.db").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { DatabaseUtils.queryNumEntries(it, "pending_sms") }

    @Test
    fun sendSmsPushStoresOnlyValidCommandsForThisDevice() {
        prefs.edit().putString("flutter.device_id", "dev-1").commit()
        val send = arrayOf("action" to "send_sms", "message_id" to "m1", "message" to "Hello")

        // A different device id is rejected, and the next push is rejected for a phone number
        // without a leading plus; neither stores a row or starts a service.
        push(*send, "device_id" to "dev-2", "phone_number" to "+38761111222")
        push(*send, "device_id" to "dev-1", "phone_number" to "38761111222")
        assertEquals(0, pendingRows())
        assertNull(shadowOf(activity.application).nextStartedService)

        // A valid command stores one row and starts SmsForegroundService to send it.
        push(*send, "device_id" to "dev-1", "phone_number" to "+38761111222", "sim_slot" to "1")
        assertEquals(1, pendingRows())
        assertEquals(SmsForegroundService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun simSlotPushAndNewToken() {
        push("action" to "set_sim_slot", "sim_slot" to "1")
        // A negative slot and a non-numeric slot are both ignored, leaving the earlier value 1.
        push("action" to "set_sim_slot", "sim_slot" to "-1")
        push("action" to "set_sim_slot", "sim_slot" to "abc")
        assertEquals(1, prefs.getInt("flutter.preferred_sim_slot", -1))

        service.onNewToken("token-42")
        // The new token is handed on to the Flutter messaging plugin's live data.
        assertEquals("token-42", FlutterFirebaseTokenLiveData.getInstance().latestToken)
    }
}
