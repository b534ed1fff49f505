package compat

import android.app.NotificationChannel

/**
 * Defaults shared by the app's notification channels: the gateway's notifications are status
 * notices, so none shows a launcher badge.
 */
object ChannelDefaults {
    fun applyTo(channel: NotificationChannel) {
        // Status notices should not mark the launcher icon, so badges are turned off.
        channel.setShowBadge(false)
    }
}
