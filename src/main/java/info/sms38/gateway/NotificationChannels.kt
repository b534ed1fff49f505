package info.sms38.gateway

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Makes the FCM service's notification channel in three steps: prepare starts a fresh channel,
 * build hands it out, and configure describes it once the shared defaults are applied.
 */
object NotificationChannels {
    const val FCM_CHANNEL_ID = "sms38_fcm"

    /**
     * Holds the channel between prepare() and build(). build() clears it, so each prepared channel
     * is handed out once.
     */
    private var pending: NotificationChannel? = null

    fun prepare() {
        pending = NotificationChannel(FCM_CHANNEL_ID, "SMS Gateway Push", NotificationManager.IMPORTANCE_DEFAULT)
    }

    fun build(): NotificationChannel {
        // Calling build() without a fresh prepare() throws IllegalStateException.
        val channel = checkNotNull(pending) { "prepare() must run before build()" }
        pending = null
        return channel
    }

    fun configure(channel: NotificationChannel) {
        channel.description = "Commands pushed by the SMS gateway server"
    }
}
