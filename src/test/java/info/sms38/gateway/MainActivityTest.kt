/*
 * Drives MainActivity under Robolectric through its Flutter method channel, using launchApp and
 * callFromDart from the shared test support. It checks the pending_sms schema, the USSD balance
 * check and its timeout, SMS sent reports with their wake lock, and doze notifications. Delayed
 * behaviour is forced with ShadowLooper.idleMainLooper and a duration, which runs the main-thread
 * callbacks due within that span. Answers to Dart calls collect in RecordingResult.answers, and
 * calls the app makes toward Flutter are read with lastSentToDart.
 */
package info.sms38.gateway

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import app.transport.CallbackAdapter

import kotlin.jvm.internal.Ref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchCreatesPendingTableAndRegistersChannel() {
        val activity = launchApp()

        val db = SQLiteDatabase.openDatabase(
            activity.getDatabasePath("sms38_gateway.db").path, null, SQLiteDatabase.OPEN_READONLY,
        )
        val columns = db.use { d ->
            d.rawQuery("PRAGMA table_info(pending_sms)", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
            }
        }
        assertEquals(listOf("message_id", "phone", "message", "timestamp", "retry_count"), columns)
        assertTrue(activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[MainActivity.CHANNEL] is CallbackAdapter)
        // A method the channel does not know is answered with notImplemented.
        assertEquals(listOf("notImplemented"), activity.callFromDart("unknown", emptyMap()).answers)
    }

    @Test
    fun checkBalanceDialsTheCodeWhenUssdTimesOut() {
        val activity = launchApp()
        // One active SIM, subscription 7 in slot 0, lets sim_slot 0 resolve to subscription 7; the
        // next lines make that subscription's TelephonyManager the shadowed instance.
        shadowOf(activity.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo(),
        )
        val telephony = activity.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(7, telephony)

        val result = activity.callFromDart("checkBalance", mapOf("ussd_code" to "*100#", "sim_slot" to 0))
        // No USSD reply ever comes, so after 15 seconds the timeout dials the code as a call
        // instead.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        // The hash sign is encoded as %23 inside the tel URI.
        assertEquals("tel:*100%23", dial.dataString)
        // The answer is not given when dialing starts; it arrives three seconds later.
        assertTrue(result.answers.isEmpty())
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf("success:Balance check initiated via USSD"), result.answers)

        // A missing ussd_code is rejected before any dialing.
        assertEquals(listOf("error:INVALID_ARGUMENT"), activity.callFromDart("checkBalance", mapOf("sim_slot" to 0)).answers)
    }

    @Test
    fun ussdResponseAnswersOnceAndCancelsTheTimeout() {
        val activity = launchApp()
        val sub = SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo()
        val result = RecordingResult()
        // The shared flag lets whichever of the callback and the timeout runs first answer, and
        // silences the other.
        val responded = Ref.BooleanRef()
        val handler = Handler(Looper.getMainLooper())
        val timeout = CheckBalanceTimeoutRunnable(responded, "*100#", activity, result, sub)
        val callback = CheckBalanceCallback(responded, handler, timeout, activity, result, sub, "*100#")
        handler.postDelayed(timeout, 15_000)
        val telephony = activity.getSystemService(TelephonyManager::class.java)

        callback.onReceiveUssdResponse(telephony, "*100#", "Stanje: 5 KM")
        // The failure arriving after a response must not add a second answer.
        callback.onReceiveUssdResponseFailed(telephony, "*100#", TelephonyManager.USSD_RETURN_FAILURE)
        // Idling past the 15-second timeout shows it no longer dials once a response has been
        // recorded.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)

        assertEquals(listOf("success:Stanje: 5 KM"), result.answers)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sendSmsReportsItsOutcomeOrTheTimeout() {
        val activity = launchApp()
        // Preset to 2 so the test can see success reset the counter to 0 and the later timeout
        // raise it to 1.
        activity.consecutiveFailures = 2
        val sms = shadowOf(SmsManager.getDefault())

        val sent = activity.callFromDart("sendSms", mapOf("phone_number" to "+38761111222", "message" to "Hi", "message_id" to "m1"))
        // success:true only acknowledges the request; the sent outcome arrives later through
        // sentIntent.
        assertEquals(listOf("success:true"), sent.answers)
        assertEquals("Hi", sms.lastSentTextMessageParams.text)
        // Fires the sent intent with RESULT_OK, as the radio would.
        sms.lastSentTextMessageParams.sentIntent.send(activity, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertEquals(report("m1", "sent", null), activity.lastSentToDart())
        assertEquals(0, activity.consecutiveFailures)

        activity.callFromDart("sendSms", mapOf("phone_number" to "+38761111222", "message" to "Hi", "message_id" to "m2"))
        // The second message's sent intent is never fired, so a wake lock is held until the
        // 30-second timeout reports it, drops it from pendingMessages and releases the lock.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals("timeout_no_funds", (activity.lastSentToDart().second as Map<*, *>)["status"])
        assertFalse(lock.isHeld)
        assertFalse(activity.pendingMessages.containsKey("m2"))
        assertEquals(1, activity.consecutiveFailures)
    }

    @Test
    fun dozeChangeReachesFlutter() {
        val activity = launchApp()
        // Switching idle mode is expected to reach Flutter once the main looper runs.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsDeviceIdleMode(true)
        ShadowLooper.idleMainLooper()
        assertEquals("onDozeStateChanged" to mapOf("doze_active" to true), activity.lastSentToDart())
    }

    /**
     * Expected onDeliveryReport payload; the phone number is always the one the sends use.
     */
    private fun report(id: String, status: String, error: String?) = "onDeliveryReport" to
        mapOf("message_id" to id, "phone_number" to "+38761111222", "status" to status, "error" to error)
}
