/*
 * Answers the Flutter channel's checkBalance and sendSms calls, each through the
 * MethodChannel.Result it is given. A balance check sends a USSD request on the SIM in the asked
 * slot and posts a 15-second timeout; the timeout and the callback share one flag. An SMS send
 * stores a PendingMessage under its message id, then waits for the SMS_SENT broadcast or a
 * 30-second timeout; the receiver reports only if the entry is still in the map. onCreate
 * registers the receivers, and reports reach Flutter only once configureFlutterEngine has set
 * methodChannel.
 */
package info.sms38.gateway

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import app.transport.CallbackAdapter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Hosts the Flutter UI and answers its method channel: balance checks by USSD and SMS sent from
 * the foreground, with their outcomes reported back to Flutter.
 */
class MainActivity : FlutterActivity() {
    companion object {
        private const val TAG = "SMS38"
        const val CHANNEL = "info.sms38.gateway/native"
        /**
         * Used both as the sent PendingIntent's action and as the receiver's filter, so the two
         * must stay equal.
         */
        private const val SMS_SENT = "SMS_SENT_ACTIVITY"
        private const val USSD_TIMEOUT_MS = 15_000L
        private const val SEND_TIMEOUT_MS = 30_000L

        /**
         * Routes by method name; any name other than the two known ones is answered with
         * notImplemented.
         */
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "checkBalance" -> activity.checkBalance(call, result)
                "sendSms" -> activity.sendSms(call, result)
                else -> result.notImplemented()
            }
        }
    }

    /** A message sent from the activity whose send result has not come yet. */
    class PendingMessage(val phoneNumber: String, val wakeLock: PowerManager.WakeLock?, val timeout: Runnable)

    /**
     * Null until configureFlutterEngine runs; sendDeliveryReport does nothing while it is null.
     */
    var methodChannel: MethodChannel? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the scope is cancelled in
     * onDestroy.
     */
    val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Reset to 0 by each successful sent result and raised by one for each failed one, so three
     * failures in a row give 3.
     */
    var consecutiveFailures = 0
    var lastFailureTime = 0L
    /**
     * Keyed by message id; an entry lives from just before the send until the sent receiver
     * removes it.
     */
    val pendingMessages = ConcurrentHashMap<String, PendingMessage>()
    /**
     * The USSD callback and both timeouts run on this handler, so removeCallbacks must use this
     * same instance.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val dozeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reads the current idle mode on every change broadcast and passes it to
            // notifyDozeState.
            notifyDozeState(getSystemService(PowerManager::class.java).isDeviceIdleMode)
        }
    }

    private val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a message_id extra are ignored.
            val messageId = intent.getStringExtra("message_id") ?: return
            // No entry means the timeout already reported this message.
            val entry = pendingMessages.remove(messageId) ?: return
            // Stops the pending timeout, because the result has now been reported here.
            mainHandler.removeCallbacks(entry.timeout)
            // The lock was acquired with a time limit and may already have run out; releasing a
            // lock that is not held throws.
            entry.wakeLock?.let { if (it.isHeld) it.release() }
            // RESULT_OK means the message was sent; any other code, say 1, is reported as "SMS
            // error: 1".
            if (resultCode == RESULT_OK) {
                consecutiveFailures = 0
                sendDeliveryReport(messageId, entry.phoneNumber, "sent", null)
            } else {
                consecutiveFailures++
                lastFailureTime = System.currentTimeMillis()
                sendDeliveryReport(messageId, entry.phoneNumber, "failed", "SMS error: $resultCode")
            }
        }
    }

    /**
     * The table is created before startProcessingIfPending runs, so it exists by the time stored
     * messages are processed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createPendingTable()
        // RECEIVER_NOT_EXPORTED stops other apps from sending to these receivers; the sent
        // PendingIntent still arrives because it fires as this app.
        ContextCompat.registerReceiver(
            this, dozeReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(this, sentReceiver, IntentFilter(SMS_SENT), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Messages stored while no service could start are sent now.
        SmsForegroundService.startProcessingIfPending(this)
    }

    /**
     * The channel name must match the Dart side; calls that come in are handed to
     * CallbackAdapter(this, 0).
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(CallbackAdapter(this, 0))
        }
        Log.i(TAG, "Method channel $CHANNEL registered")
    }

    /**
     * Unregisters exactly the two receivers from onCreate and cancels the scope, so queued
     * fallback notices never run after this.
     */
    override fun onDestroy() {
        unregisterReceiver(dozeReceiver)
        unregisterReceiver(sentReceiver)
        activityScope.cancel()
        super.onDestroy()
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes every launch after the first a no-op; errors are logged so
     * the activity still starts.
     */
    private fun createPendingTable() {
        try {
            openOrCreateDatabase("sms38_gateway.db", MODE_PRIVATE, null).use {
                it.execSQL(
                    "CREATE TABLE IF NOT EXISTS pending_sms (message_id TEXT PRIMARY KEY, phone TEXT NOT NULL, " +
                        "message TEXT NOT NULL, timestamp INTEGER NOT NULL, retry_count INTEGER NOT NULL DEFAULT 0)",
                )
            }
            Log.i(TAG, "pending_sms table ready")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot create pending_sms table", e)
        }
    }

    /**
     * Gives null when there is no active subscription list or no SIM in that slot; slots count
     * from 0.
     */
    private fun subscriptionForSlot(slot: Int): SubscriptionInfo? =
        getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList?.firstOrNull { it.simSlotIndex == slot }

    private fun checkBalance(call: MethodCall, result: MethodChannel.Result) {
        val ussdCode = call.argument<String>("ussd_code")
        // Both a null and an empty code are rejected before any telephony call.
        if (ussdCode.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "ussd_code is required", null)
            return
        }
        // A missing sim_slot means slot 0.
        val slot = call.argument<Int>("sim_slot") ?: 0
        try {
            val sub = subscriptionForSlot(slot)
            if (sub == null) {
                result.error("NO_SIM", "No active SIM in slot $slot", null)
                return
            }
            // The same BooleanRef is handed to the timeout and to the callback; both run on
            // mainHandler, so they never run at the same time.
            val responded = Ref.BooleanRef()
            val timeout = CheckBalanceTimeoutRunnable(responded, ussdCode, this, result, sub)
            val callback = CheckBalanceCallback(responded, mainHandler, timeout, this, result, sub, ussdCode)
            // Sends through the chosen SIM's subscription; the callback runs on mainHandler.
            getSystemService(TelephonyManager::class.java).createForSubscriptionId(sub.subscriptionId)
                .sendUssdRequest(ussdCode, callback, mainHandler)
            // Posted only after the request was sent, so a request that throws leaves no timeout
            // behind.
            mainHandler.postDelayed(timeout, USSD_TIMEOUT_MS)
        } catch (e: SecurityException) {
            result.error("PERMISSION_DENIED", e.message, null)
        }
    }

    /** Dials the USSD code on the SIM's slot and tells Flutter that the check was started. */
    fun fallbackCheckBalance(result: MethodChannel.Result, sub: SubscriptionInfo, ussdCode: String) {
        // Uri.encode escapes '#', which would otherwise start a URI fragment, so "*100#" is
        // dialled as "tel:*100%23".
        try {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussdCode)))
                .putExtra("com.android.phone.extra.slot", sub.simSlotIndex)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            // Runs on the main dispatcher and is dropped if the activity is destroyed first.
            activityScope.launch { notifyFallbackInitiated(result) }
        } catch (e: Exception) {
            Log.e(TAG, "USSD fallback dial failed", e)
            result.error("USSD_FAILED", e.message, null)
        }
    }

    private fun sendSms(call: MethodCall, result: MethodChannel.Result) {
        val phone = call.argument<String>("phone_number")
        val message = call.argument<String>("message")
        // Both fields are required and an empty string counts as missing; message_id and sim_slot
        // are optional.
        if (phone.isNullOrEmpty() || message.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "phone_number and message are required", null)
            return
        }
        // Without a message_id, one is made from "local_" and the current epoch milliseconds.
        val messageId = call.argument<String>("message_id") ?: "local_${System.currentTimeMillis()}"
        try {
            // Unlike checkBalance, a missing slot or an empty slot does not fail; the default
            // SmsManager is used then.
            val slot = call.argument<Int>("sim_slot")
            val sub = slot?.let { subscriptionForSlot(it) }
            @Suppress("DEPRECATION")
            val smsManager = if (sub != null) SmsManager.getSmsManagerForSubscriptionId(sub.subscriptionId) else SmsManager.getDefault()
            // The lock's tag carries the message id; it is held for at most 40 s, 10 s more than
            // the send timeout.
            val wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sms38:activity:$messageId")
            // The lock outlives the send timeout, which releases it when no result has come.
            wakeLock.acquire(SEND_TIMEOUT_MS + 10_000L)
            val timeout = SendSmsTimeoutRunnable(messageId, phone, this)
            // Stored before sendTextMessage, so a sent broadcast that arrives at once still finds
            // its entry.
            pendingMessages[messageId] = PendingMessage(phone, wakeLock, timeout)
            val sentIntent = Intent(SMS_SENT).setPackage(packageName)
                .putExtra("message_id", messageId)
                .putExtra("phone_number", phone)
            // Extras do not count when PendingIntents are compared, so the request code
            // messageId.hashCode() keeps the intents of different messages apart; FLAG_IMMUTABLE
            // is required from Android 12.
            val sentPending = PendingIntent.getBroadcast(
                this, messageId.hashCode(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // With no delivery intent, only the sent result is reported, never delivery to the
            // handset.
            smsManager.sendTextMessage(phone, null, message, sentPending, null)
            mainHandler.postDelayed(timeout, SEND_TIMEOUT_MS)
            // true only means the message was handed to the radio; the final status comes later
            // through onDeliveryReport.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "sendSms failed for $messageId", e)
            // The timeout was not posted yet, so dropping the entry and releasing the lock leaves
            // nothing pending for this id.
            pendingMessages.remove(messageId)?.wakeLock?.let { if (it.isHeld) it.release() }
            result.error("SEND_FAILED", e.message, null)
        }
    }

    /** Tells Flutter the outcome of a message sent from the activity. */
    fun sendDeliveryReport(messageId: String, phoneNumber: String, status: String, error: String?) {
        // Keys match what Flutter reads; status is "sent" or "failed" from the receiver, and error
        // is null on success.
        methodChannel?.invokeMethod(
            "onDeliveryReport",
            mapOf("message_id" to messageId, "phone_number" to phoneNumber, "status" to status, "error" to error),
        )
    }
}
