package info.sms38.gateway

import android.util.Log

/**
 * Runs when the OS never reported the send result for a message. The
 * message is reported as `timeout_no_funds`, its wakelock is released and
 * the failure is counted.
 */
class SendSmsTimeoutRunnable(
    private val messageId: String,
    private val phoneNumber: String,
    private val activity: MainActivity,
) : Runnable {

    override fun run() {
        Log.w("SMS38",
            "Native timeout fired for $messageId → $phoneNumber " +
                "(consecutive failures: ${activity.consecutiveFailures})")

        // The entry may already be gone if a send result arrived first; then the lock release is
        // skipped and only the counters and report run.
        val messageData = activity.pendingMessages[messageId]
        messageData?.wakeLock?.let { lock ->
            if (lock.isHeld) lock.release()
        }
        activity.pendingMessages.remove(messageId)

        // consecutiveFailures is read in the log line above before this increment, so the log
        // shows the count before this failure.
        activity.consecutiveFailures++
        activity.lastFailureTime = System.currentTimeMillis()

        activity.sendDeliveryReport(
            messageId,
            phoneNumber,
            "timeout_no_funds",
            "SMS nije poslan - vjerovatno nema sredstava na računu",
        )
    }
}
