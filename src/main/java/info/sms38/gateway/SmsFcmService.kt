/*
 * Handles Firebase Cloud Messaging data messages for the gateway. A send_sms message must carry a
 * device_id equal to the one Flutter stored and must pass the phone, id and length checks. It is
 * then inserted into the pending_sms table of sms38_gateway.db, and SmsForegroundService is asked
 * to start. A set_sim_slot message stores a non-negative slot number in Flutter's preferences, and
 * any other action is ignored. New tokens are handed to the Firebase Messaging plugin so the
 * Flutter side receives them.
 */
package info.sms38.gateway

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import compat.ChannelDefaults

import io.flutter.plugins.firebase.messaging.FlutterFirebaseTokenLiveData

/**
 * FCM service that handles send_sms commands natively: the payload is
 * validated, saved to the pending_sms SQLite table and SmsForegroundService
 * is started. Also handles set_sim_slot and forwards new tokens to Flutter.
 */
class SmsFcmService : FirebaseMessagingService() {
    companion object {
        private const val MAX_MESSAGE_LENGTH = 1600

        const val TAG = "SMS38-FcmService"
        /**
         * A plus sign, a non-zero first digit, then 6 to 14 more digits: +38761123456 passes,
         * while 0038761123456 and +0123456 fail.
         */
        private val PHONE_REGEX = Regex("^\\+[1-9]\\d{6,14}$")
        /**
         * Letters, digits, underscore and hyphen, 1 to 255 characters; the generated
         * local_<millis> id also matches.
         */
        private val MESSAGE_ID_REGEX = Regex("^[A-Za-z0-9_-]{1,255}$")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O, so on older releases nothing is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            val channel = NotificationChannels.build()
            ChannelDefaults.applyTo(channel)
            NotificationChannels.configure(channel)

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "FCM Service created")
        createNotificationChannel()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing action becomes the empty string, which matches neither branch, so the message
        // is dropped.
        val action = data["action"] ?: ""
        Log.i(TAG, "onMessageReceived: action=$action")
        if (action == "set_sim_slot") {
            val simSlot = data["sim_slot"]?.toIntOrNull()
            // Non-numeric or negative slots are rejected: 1 is stored, while -1 or x is only
            // logged.
            if (simSlot != null && simSlot >= 0) {
                val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                prefs.edit().putInt("flutter.preferred_sim_slot", simSlot).apply()
                Log.i(TAG, "Preferred SIM slot set to $simSlot via FCM")
            } else {
                Log.w(TAG, "Ignoring set_sim_slot with invalid slot: ${data["sim_slot"]}")
            }
        } else if (action == "send_sms") {
            handleSendSms(data)
        }
    }

    override fun onNewToken(token: String) {
        // The token is posted to the Firebase Messaging plugin's token holder, from which the
        // Flutter side picks it up.
        FlutterFirebaseTokenLiveData.getInstance().postToken(token)
        Log.i(TAG, "New FCM token forwarded to Flutter")
    }

    private fun handleSendSms(data: Map<String, String>) {
        // Without a message_id, an id made of local_ plus the current millis is used, so two ids
        // made in the same millisecond are equal.
        val messageId = data["message_id"] ?: "local_${System.currentTimeMillis()}"
        val phoneNumber = data["phone_number"]
        val message = data["message"]

        if (phoneNumber == null || message == null) {
            Log.w(TAG, "Missing phone_number or message in FCM data")
            return
        }

        // Validate device_id from FCM matches stored device_id
        val fcmDeviceId = data["device_id"]
        if (fcmDeviceId.isNullOrEmpty()) {
            Log.w(TAG, "FCM message rejected: missing device_id")
            return
        }
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val storedDeviceId = prefs.getString("flutter.device_id", null)
        // If no device_id has been stored yet, every send_sms is rejected.
        if (storedDeviceId == null || storedDeviceId != fcmDeviceId) {
            Log.w(TAG, "FCM message rejected: device_id mismatch")
            return
        }

        // Validate message_id, phone_number, and message
        if (!PHONE_REGEX.matches(phoneNumber)
            || !MESSAGE_ID_REGEX.matches(messageId)
            || message.isEmpty()
            || message.length > MAX_MESSAGE_LENGTH
            || message.isBlank()
        ) {
            Log.w(TAG, "FCM message rejected: invalid payload for $messageId")
            return
        }

        Log.i(TAG, "Handling send_sms natively: $messageId -> ${maskPhone(phoneNumber)}")

        // A non-numeric or negative sim_slot becomes null, and the column is then left unset.
        val simSlot = data["sim_slot"]?.toIntOrNull()?.takeIf { it >= 0 }

        // Save to SQLite via parameterized insert
        saveToPendingDb(messageId, phoneNumber, message, simSlot)

        // saveToPendingDb swallows its own errors, so the service is started even when the insert
        // failed; a false return leaves the saved row in place.
        if (!SmsForegroundService.startProcessing(this)) {
            Log.w(TAG, "Foreground service start blocked; SMS will be retried on next app launch")
        }
    }

    /**
     * Mask phone number for safe logging - show only first 4 and last 2 digits.
     */
    private fun maskPhone(phone: String): String {
        // Validated numbers are longer than 6 chars, so +38761123456 becomes +387***56; the ***
        // branch covers shorter input.
        if (phone.length <= 6) return "***"
        return phone.take(4) + "***" + phone.takeLast(2)
    }

    /**
     * Ensure the pending_sms table has a sim_slot column, adding it if missing.
     */
    private fun ensureSimSlotColumn(db: SQLiteDatabase) {
        try {
            // table_info yields one row per column, with the column's name in the name field.
            val cursor =
                db.rawQuery("PRAGMA table_info(pending_sms)", null)
            var hasColumn = false
            cursor.use {
                val nameIndex = it.getColumnIndexOrThrow("name")
                while (it.moveToNext()) {
                    if ("sim_slot" == it.getString(nameIndex)) {
                        hasColumn = true
                        break
                    }
                }
            }
            if (!hasColumn) {
                // Existing rows get NULL in the new column, and this check runs on every save.
                db.execSQL("ALTER TABLE pending_sms ADD COLUMN sim_slot INTEGER")
                Log.i(TAG, "Added sim_slot column to pending_sms")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring sim_slot column", e)
        }
    }

    /**
     * Save message directly to SQLite pending_sms table.
     */
    private fun saveToPendingDb(
        messageId: String,
        phoneNumber: String,
        message: String,
        simSlot: Int?,
    ) {
        try {
            // OPEN_READWRITE without CREATE_IF_NECESSARY makes the open throw if the file does not
            // exist, so the message is then only logged and not saved.
            val dbPath = getDatabasePath("sms38_gateway.db").absolutePath
            val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)

            try {
                ensureSimSlotColumn(db)
                val values =
                    ContentValues().apply {
                        put("message_id", messageId)
                        put("phone", phoneNumber)
                        put("message", message)
                        put("timestamp", System.currentTimeMillis())
                        // Each save starts with the current time as timestamp and a retry_count of
                        // 0.
                        put("retry_count", 0)
                        if (simSlot != null) {
                            put("sim_slot", simSlot)
                        }
                    }
                // CONFLICT_REPLACE deletes any row that violates a unique or primary key and
                // inserts this one, so a repeated id under such a constraint resets retry_count.
                db.insertWithOnConflict("pending_sms", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                Log.i(TAG, "Saved to pending DB: $messageId (sim_slot=$simSlot)")
            } finally {
                // Closed in finally so that an insert error still releases the database handle.
                db.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving to pending DB", e)
        }
    }
}
