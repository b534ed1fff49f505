/*
 * Drains the pending_sms table of the app's SQLite database, sends each row as an SMS, deletes the
 * row and reports each outcome to a server over HTTPS. The companion checks the table and starts
 * the service; onStartCommand enters the foreground and launches one processPendingSms coroutine,
 * guarded by the processing flag. Each send stores a fresh token in messageTokens and attaches it
 * to the sent and delivered PendingIntents; the receivers that onCreate registers accept only
 * callbacks whose token matches. Every reportStatus thread removes its ID from pendingReports, and
 * processPendingSms waits on that set until it is empty or the deadline passes, after which the
 * coroutine stops the service.
 */
package info.sms38.gateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.io.OutputStreamWriter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Foreground service that sends pending SMS stored in the local database.
 */
class SmsForegroundService : Service() {

    companion object {
        const val TAG = "SMS38-Service"
        private const val MAX_MESSAGE_LENGTH = 1600
        /**
         * Accepts a plus sign, a first digit from 1 to 9, then 6 to 14 more digits, so 7 to 15
         * digits in all; "+4412345678" matches, while "4412345678" and "+0123456789" do not.
         */
        private val PHONE_REGEX = Regex("^\\+[1-9]\\d{6,14}$")
        /**
         * One to 255 letters, digits, underscores or hyphens; anything else is rejected by sendSms
         * before it reaches a PendingIntent or a wake lock tag.
         */
        private val MESSAGE_ID_REGEX = Regex("^[A-Za-z0-9_-]{1,255}$")
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "sms38_foreground_service"
        const val ACTION_PROCESS_PENDING = "info.sms38.gateway.PROCESS_PENDING"

        /** Maximum time to process SMS before auto-stopping. */
        private const val SERVICE_TIMEOUT_MS = 75_000L // 75 seconds

        /**
         * Fast DB check: does the pending_sms table contain any rows?
         * This avoids a startForegroundService() call when there is nothing to do.
         */
        private fun hasPendingSms(context: Context): Boolean {
            // moveToFirst is true only when the query returns a row; a missing table or any other
            // exception yields false, so no start is requested.
            return try {
                val dbFile = context.getDatabasePath("sms38_gateway.db")
                if (!dbFile.exists()) return false
                val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbFile.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
                )
                db.use {
                    it.rawQuery("SELECT 1 FROM pending_sms LIMIT 1", null).use { cursor ->
                        cursor.moveToFirst()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Cannot check pending SMS: ${e.message}")
                false
            }
        }

        /** Starts the foreground service only if there are pending SMS in the DB. */
        fun startProcessingIfPending(context: Context): Boolean {
            return if (hasPendingSms(context)) {
                startProcessing(context)
            } else {
                false
            }
        }

        /**
         * Start the foreground service to process pending SMS.
         * Returns true if start was requested, false if it could not be started.
         */
        fun startProcessing(context: Context): Boolean {
            val intent = Intent(context, SmsForegroundService::class.java).apply {
                action = ACTION_PROCESS_PENDING
            }
            return try {
                // After startForegroundService the service must call startForeground promptly,
                // which onStartCommand does before anything else; true only means the request was
                // accepted, and a refused background start is caught and returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Cannot start foreground service", e)
                false
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; onDestroy cancels it,
     * which also cancels a running processPendingSms.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.Default + serviceJob)
    /**
     * Set by compareAndSet in onStartCommand and cleared in the coroutine's finally, so at most
     * one processing run exists per service instance.
     */
    private val processing = AtomicBoolean(false)
    /**
     * A concurrent set because it is touched by the Default-dispatcher coroutine, which may resume
     * on different threads between sends.
     */
    private val handledMessageIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    /** Message IDs whose status report is still outstanding. */
    private val pendingReports = mutableSetOf<String>()
    /**
     * Guards pendingReports, which is a plain set changed both by the processing coroutine and by
     * the reportStatus threads.
     */
    private val pendingReportsLock = Any()
    /**
     * Maps a message ID to the random token of its latest send. The receivers only accept
     * callbacks whose token matches this entry. Concurrent for the same reason as handledMessageIds.
     */
    private val messageTokens: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Actions for the sent and delivered broadcasts; sendSms also sets the package on these
     * intents and registerReceivers listens for exactly these two strings.
     */
    private val SMS_SENT = "SMS_SENT_SERVICE"
    private val SMS_DELIVERED = "SMS_DELIVERED_SERVICE"

    /**
     * Runs in the finally of every report thread, so an ID counts as reported whether the HTTP
     * post succeeded, failed or was never attempted.
     */
    private fun onMessageReported(messageId: String) {
        synchronized(pendingReportsLock) {
            pendingReports.remove(messageId)
            Log.i(TAG, "Message $messageId reported, ${pendingReports.size} remaining")
        }
    }

    /**
     * Tapping the ongoing notification opens MainActivity; the same notification is posted under
     * NOTIFICATION_ID on each start.
     */
    private fun createNotification(): android.app.Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SMS Gateway")
            .setContentText("Processing SMS messages...")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * On API 26 and above startForeground needs this channel to exist, so onCreate creates it
     * before any start command arrives.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "SMS Gateway Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Background SMS processing"
                setShowBadge(false)
            }

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Delete a pending SMS row directly from the database.
     */
    private fun deletePendingSmsFromDb(dbPath: String, messageId: String) {
        // A failed delete is only logged; the row then comes back in the next read, where
        // handledMessageIds makes sendSms skip it.
        try {
            val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                dbPath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
            )
            db.use {
                it.delete("pending_sms", "message_id = ?", arrayOf(messageId))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting pending SMS from DB", e)
        }
    }

    /**
     * The slot comes from the argument if it is 0 or more, otherwise from the stored preference,
     * otherwise -1; for example simSlot null with a stored 1 looks for the active subscription
     * whose simSlotIndex is 1.
     */
    private fun getSmsManagerForSlot(simSlot: Int? = null): android.telephony.SmsManager {
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        val slot = if (simSlot != null && simSlot >= 0) simSlot else prefs.getInt("flutter.preferred_sim_slot", -1)
        Log.i(TAG, "getSmsManagerForSlot: slot=$slot")
        if (slot < 0) {
            Log.i(TAG, "Using default SmsManager (slot=$slot)")
            return android.telephony.SmsManager.getDefault()
        }

        // activeSubscriptionInfoList needs READ_PHONE_STATE, so without it the default manager is
        // used and the requested slot is ignored.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.READ_PHONE_STATE
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "READ_PHONE_STATE not granted, using default SmsManager")
            return android.telephony.SmsManager.getDefault()
        }

        try {
            val sm = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as android.telephony.SubscriptionManager
            val infos = sm.activeSubscriptionInfoList
            val available = infos?.map { "slot=${it.simSlotIndex} subId=${it.subscriptionId} name=${it.displayName}" }
            Log.i(TAG, "getSmsManagerForSlot: slot=$slot, available=$available")
            // A slot with no active subscription, such as an empty tray, falls back to the default
            // manager instead of failing the send.
            val sub = infos?.firstOrNull { it.simSlotIndex == slot }
            return if (sub != null) {
                Log.i(TAG, "Using SIM slot $slot (subId=${sub.subscriptionId})")
                // From API 31 the manager is taken from the system service and then bound to the
                // subscription; older versions use the static factory.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val smsManager = getSystemService(android.telephony.SmsManager::class.java)
                    @Suppress("DEPRECATION")
                    smsManager.createForSubscriptionId(sub.subscriptionId)
                } else {
                    @Suppress("DEPRECATION")
                    android.telephony.SmsManager.getSmsManagerForSubscriptionId(sub.subscriptionId)
                }
            } else {
                Log.w(TAG, "SIM slot $slot not found in service, using default")
                android.telephony.SmsManager.getDefault()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getSmsManagerForSlot error in service", e)
            return android.telephony.SmsManager.getDefault()
        }
    }

    private fun sendSms(phone: String, message: String, messageId: String, simSlot: Int? = null) {
        // add returns false when the ID is already present, so a message read again, for example
        // after a failed delete, is neither sent nor reported a second time.
        if (!handledMessageIds.add(messageId)) {
            Log.i(TAG, "Skipping duplicate message $messageId")
            return
        }

        // Once the set holds more than 1000 IDs it is emptied, so duplicates are only caught among
        // IDs seen since the last clear.
        if (handledMessageIds.size > 1000) {
            handledMessageIds.clear()
        }

        try {
            // Invalid input is reported as failed instead of silently dropped, so its ID still
            // leaves pendingReports and the wait loop can finish.
            if (!PHONE_REGEX.matches(phone) ||
                !MESSAGE_ID_REGEX.matches(messageId) ||
                message.isEmpty() ||
                message.length > MAX_MESSAGE_LENGTH ||
                message.isBlank()
            ) {
                Log.w(TAG, "Refusing to send invalid SMS payload")
                reportStatus(messageId, phone, "failed", "invalid_payload")
                return
            }

            val smsManager = getSmsManagerForSlot(simSlot)
            // A new token per send replaces any earlier one for this ID, so callbacks left from an
            // earlier send of the same ID no longer match.
            val token = java.util.UUID.randomUUID().toString()
            messageTokens[messageId] = token

            val sentIntent = Intent(SMS_SENT).apply {
                setPackage(packageName)
                putExtra("message_id", messageId)
                putExtra("phone_number", phone)
                putExtra("token", token)
            }
            val sentPending = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // The request code is the ID's hash for sent and hash plus one for delivered, so
                // the two intents of one message stay distinct; FLAG_UPDATE_CURRENT overwrites the
                // extras, including the token, of an existing intent with the same code.
                PendingIntent.getBroadcast(this, messageId.hashCode(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                @Suppress("DEPRECATION")
                PendingIntent.getBroadcast(this, messageId.hashCode(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            val deliveredIntent = Intent(SMS_DELIVERED).apply {
                setPackage(packageName)
                putExtra("message_id", messageId)
                putExtra("phone_number", phone)
                putExtra("token", token)
            }
            val deliveredPending = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(this, messageId.hashCode() + 1, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                @Suppress("DEPRECATION")
                PendingIntent.getBroadcast(this, messageId.hashCode() + 1, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // The wake lock is not released explicitly here; the SERVICE_TIMEOUT_MS timeout passed
            // to acquire ends it.
            val wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "sms38:service:$messageId")
            wl.acquire(SERVICE_TIMEOUT_MS)

            // A message of up to 160 characters goes as one part; longer text is split by
            // divideMessage, and every part gets the same sent and delivered intents, so the
            // receivers may fire once per part.
            if (message.length <= 160) {
                smsManager.sendTextMessage(phone, null, message, sentPending, deliveredPending)
            } else {
                val parts = smsManager.divideMessage(message)
                val sentIntents = java.util.ArrayList<PendingIntent>()
                val deliveredIntents = java.util.ArrayList<PendingIntent>()
                for (i in parts.indices) {
                    sentIntents.add(sentPending)
                    deliveredIntents.add(deliveredPending)
                }
                smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, deliveredIntents)
            }

            // Only the hand-off to the SMS manager is logged here; the real result arrives later
            // through sentReceiver.
            Log.i(TAG, "SMS sent from service: $messageId → $phone")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending SMS from service: $messageId", e)
            // Any exception from choosing the manager or sending becomes a failed report carrying
            // the exception message, which may be null and is then left out of the JSON.
            reportStatus(messageId, phone, "failed", e.message)
        }
    }

    private fun reportStatus(messageId: String, phoneNumber: String, status: String, error: String?) {
        Log.i(TAG, "reportStatus: $messageId status=$status")
        // Each report runs on its own thread so that the receivers, which run on the main thread,
        // never wait on the network.
        val thread = Thread {
            try {
                val apiKey = SecurePrefs.getString(this, "api_key") ?: ""
                val serverUrl = SecurePrefs.getString(this, "server_url") ?: ""
                val json = JSONObject().apply {
                    put("message_id", messageId)
                    put("phone_number", phoneNumber)
                    put("status", status)
                    // The timestamp is in whole seconds since the epoch, not milliseconds.
                    put("timestamp", System.currentTimeMillis() / 1000)
                    error?.let { put("error", it) }
                }

                if (serverUrl.isNotEmpty() && apiKey.isNotEmpty()) {
                    // Leaving through return@Thread still runs the outer finally, so a refused URL
                    // also clears the ID from pendingReports.
                    if (!serverUrl.startsWith("https://")) {
                        Log.e(TAG, "Refusing to report over non-HTTPS URL")
                        return@Thread
                    }
                    val url = URL("$serverUrl/api/v1/android/status-update")
                    val conn = url.openConnection() as HttpURLConnection
                    try {
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("X-API-Key", apiKey)
                        conn.doOutput = true
                        conn.connectTimeout = 15000
                        conn.readTimeout = 15000

                        val writer = OutputStreamWriter(conn.outputStream)
                        writer.write(json.toString())
                        writer.flush()
                        writer.close()

                        // Reading responseCode makes the request complete; the code is only
                        // logged, so a server error still counts as reported.
                        val responseCode = conn.responseCode
                        Log.i(TAG, "Status report response: $responseCode for $messageId")
                    } finally {
                        conn.disconnect()
                    }
                } else {
                    Log.w(TAG, "Cannot report status: missing server URL or API key")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reporting status for $messageId", e)
            } finally {
                onMessageReported(messageId)
            }
        }
        thread.name = "sms38-status-$messageId"
        // A daemon thread does not keep the process alive, and these threads are not children of
        // serviceScope, so cancelling the scope does not stop them.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Sends pending SMS from the local SQLite database, then waits for
     * their status reports until the deadline.
     */
    private suspend fun processPendingSms() {
        Log.i(TAG, "Processing pending SMS from database")

        val dbPath = getDatabasePath("sms38_gateway.db").absolutePath
        // The deadline applies to both loops; it is checked only before each batch, so a batch
        // that has started is always finished.
        val deadline = System.currentTimeMillis() + SERVICE_TIMEOUT_MS

        // Send any SMS that still exist in pending_sms until the deadline.
        while (System.currentTimeMillis() < deadline) {
            // Rows are re-read on every pass, so rows inserted while a batch runs are picked up by
            // the next pass; an unreadable database reads as empty and ends sending.
            val pendingSms = readPendingSmsFromDb(dbPath)
            if (pendingSms.isEmpty()) break
            Log.i(TAG, "Found ${pendingSms.size} pending SMS messages")

            for (sms in pendingSms) {
                val messageId = sms["message_id"] as String
                val phone = sms["phone"] as String
                val message = sms["message"] as String
                // The value is missing when the column is absent or NULL, and the safe cast then
                // gives null, which makes getSmsManagerForSlot use the stored preference.
                val simSlot = sms["sim_slot"] as? Int

                Log.i(TAG, "Processing background SMS: $messageId → $phone (sim_slot=$simSlot)")

                // The ID is registered before sendSms, because a fast failure report could
                // otherwise remove it before it is added. An ID that sendSms skips as a duplicate
                // gets no report, so it is not registered.
                synchronized(pendingReportsLock) {
                    if (messageId !in handledMessageIds) pendingReports.add(messageId)
                }

                sendSms(phone, message, messageId, simSlot)

                // The row is deleted right after the hand-off, whatever the outcome; a failure
                // reaches the server through reportStatus instead of staying queued.
                deletePendingSmsFromDb(dbPath, messageId)
                // Spaces sends half a second apart; three rows therefore take at least 1.5
                // seconds.
                delay(500)
            }

            // A second read ends the loop early when the batch emptied the table, instead of
            // starting another pass.
            if (readPendingSmsFromDb(dbPath).isEmpty()) break
        }

        // Wait until every processed SMS has been reported or the deadline is reached.
        while (System.currentTimeMillis() < deadline) {
            // The delay sits outside the lock because a suspension point may not be placed inside
            // a synchronized block.
            synchronized(pendingReportsLock) {
                if (pendingReports.isEmpty()) {
                    Log.i(TAG, "All messages reported, stopping service")
                    return
                }
            }
            // Polls every 500 ms; the first report for an ID removes it, so a sent callback is
            // enough to end the wait for that message.
            delay(500)
        }

        synchronized(pendingReportsLock) {
            if (pendingReports.isNotEmpty()) {
                Log.w(TAG, "Timeout waiting for ${pendingReports.size} message reports")
            }
        }
    }

    /**
     * Read pending SMS directly from native SQLite database.
     */
    private fun readPendingSmsFromDb(dbPath: String): List<Map<String, Any>> {
        // Any error returns the rows read so far, or an empty list, instead of throwing into
        // processPendingSms.
        val result = mutableListOf<Map<String, Any>>()
        try {
            val db = android.database.sqlite.SQLiteDatabase.openDatabase(dbPath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)
            db.use {
                val cursor = it.rawQuery("SELECT * FROM pending_sms ORDER BY timestamp ASC", null)
                // getColumnIndex returns -1 when the table has no sim_slot column, and the check
                // below then leaves the key out of the row.
                val simSlotIdx = cursor.getColumnIndex("sim_slot")
                while (cursor.moveToNext()) {
                    val row = mutableMapOf<String, Any>()
                    row["message_id"] = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
                    row["phone"] = cursor.getString(cursor.getColumnIndexOrThrow("phone"))
                    row["message"] = cursor.getString(cursor.getColumnIndexOrThrow("message"))
                    row["timestamp"] = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                    if (simSlotIdx >= 0 && !cursor.isNull(simSlotIdx)) {
                        row["sim_slot"] = cursor.getInt(simSlotIdx)
                    }
                    result.add(row)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading pending SMS from DB", e)
        }
        return result
    }

    /**
     * The service is only started, never bound, so it has no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service created")
        // Migration runs before any report thread reads the API key and server URL from
        // SecurePrefs.
        SecurePrefs.migrateLegacy(this)
        createNotificationChannel()
        // Receivers are registered once per service instance, before any send, so the sent and
        // delivered callbacks of this instance can be matched.
        registerReceivers()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "Service destroyed")
        // Callbacks that arrive after this point reach no receiver and produce no report; report
        // threads already running continue.
        unregisterReceivers()
        serviceJob.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: ${intent?.action}")
        try {
            // Runs first on every start, which a service started with startForegroundService must
            // do; if the system refuses, only this start is stopped and nothing is processed.
            startForeground(NOTIFICATION_ID, createNotification())
        } catch (e: Exception) {
            Log.e(TAG, "Cannot start foreground service", e)
            // Stop cleanly when the foreground start is not allowed.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // A start with any other action only enters the foreground; stopping is then left to a
        // running job or to onTimeout.
        if (intent?.action == ACTION_PROCESS_PENDING) {
            // A second start while a run is active returns without launching, and the running
            // job's finally stops the service for both starts.
            if (processing.compareAndSet(false, true)) {
                serviceScope.launch {
                    try {
                        processPendingSms()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error processing pending SMS", e)
                    } finally {
                        processing.set(false)
                        // Foreground and service stop calls are made on the main thread; stopSelf
                        // without an ID stops the service even if later starts arrived.
                        withContext(Dispatchers.Main) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                    }
                }
            } else {
                Log.i(TAG, "Already processing pending SMS")
                return START_NOT_STICKY
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Called when the foreground-service time budget for the current FGS type
     * has expired.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground service timeout for type $fgsType, stopping")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    private fun registerReceivers() {
        try {
            // From API 33 the receivers are registered as not exported, so only this app's own
            // broadcasts, which sendSms also addresses by package, can reach them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(sentReceiver, IntentFilter(SMS_SENT), Context.RECEIVER_NOT_EXPORTED)
                registerReceiver(deliveredReceiver, IntentFilter(SMS_DELIVERED), Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(sentReceiver, IntentFilter(SMS_SENT))
                registerReceiver(deliveredReceiver, IntentFilter(SMS_DELIVERED))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error registering receivers", e)
        }
    }

    private fun unregisterReceivers() {
        try {
            // Unregistering a receiver that was never registered throws, which the catch below
            // absorbs.
            unregisterReceiver(sentReceiver)
            unregisterReceiver(deliveredReceiver)
        } catch (e: Exception) {
            // Already unregistered
        }
    }

    private val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras become empty strings, and an empty ID finds no token in
            // messageTokens, so such a callback is ignored.
            val messageId = intent?.getStringExtra("message_id") ?: ""
            val phoneNumber = intent?.getStringExtra("phone_number") ?: ""
            val expectedToken = messageTokens[messageId]
            val receivedToken = intent?.getStringExtra("token") ?: ""
            // Rejects callbacks with no token or an outdated one; tokens stay in the map after a
            // match, so the later delivered callback for the same send still passes.
            if (expectedToken != receivedToken || receivedToken.isEmpty()) {
                Log.w(TAG, "Ignoring sent callback with unknown message/token")
                return
            }
            Log.i(TAG, "sentReceiver.onReceive for $messageId resultCode=$resultCode")

            // RESULT_OK becomes "actually_sent"; each known SmsManager error code gets its own
            // text, and any other code is passed on as a number.
            when (val code = resultCode) {
                android.app.Activity.RESULT_OK ->
                    reportStatus(messageId, phoneNumber, "actually_sent", null)
                android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
                    reportStatus(messageId, phoneNumber, "failed", "Generic failure")
                android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF ->
                    reportStatus(messageId, phoneNumber, "failed", "Radio off")
                android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE ->
                    reportStatus(messageId, phoneNumber, "failed", "No service")
                android.telephony.SmsManager.RESULT_ERROR_LIMIT_EXCEEDED ->
                    reportStatus(messageId, phoneNumber, "failed", "SMS limit exceeded")
                else ->
                    reportStatus(messageId, phoneNumber, "failed", "SMS error: $code")
            }
        }
    }

    private val deliveredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val messageId = intent?.getStringExtra("message_id") ?: ""
            val phoneNumber = intent?.getStringExtra("phone_number") ?: ""
            val expectedToken = messageTokens[messageId]
            val receivedToken = intent?.getStringExtra("token") ?: ""
            if (expectedToken != receivedToken || receivedToken.isEmpty()) {
                Log.w(TAG, "Ignoring delivered callback with unknown message/token")
                return
            }

            // Only RESULT_OK counts as delivered; every other result code is reported as
            // failed_delivery with the same text.
            if (resultCode == android.app.Activity.RESULT_OK) {
                reportStatus(messageId, phoneNumber, "delivered", null)
            } else {
                reportStatus(messageId, phoneNumber, "failed_delivery", "Delivery failed")
            }
        }
    }
}
