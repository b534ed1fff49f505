/*
 * Exercises SmsForegroundService end to end: commands arrive through SmsFcmService, an invalid row
 * is inserted directly, and the service is started from the intent the push requested. Once it has
 * drained pending_sms, the test fires sent and delivery intents and reads the status reports
 * posted over HTTPS to a MockWebServer. The service works off the main thread, so waitFor polls a
 * condition while idling the main looper. A second test checks that onTimeout makes the service
 * stop itself.
 */
package info.sms38.gateway

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

import com.google.firebase.messaging.RemoteMessage

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmsForegroundServiceTest {
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Polls every 50 ms for up to 15 seconds, idling the main looper each round so posted
     * callbacks can run, and fails with the given label when time runs out.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test
    fun sendsPendingRowsReportsTheirStatusOverHttpsAndStops() {
        // The certificate names the canonical host name so it matches the host in the server's
        // URLs and HTTPS hostname checks pass.
        val localhost = InetAddress.getByName("localhost").canonicalHostName
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(localhost).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Sets the process-wide default for HttpsURLConnection to trust only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        // One empty 200 reply for each of the three status reports expected.
        repeat(3) { server.enqueue(MockResponse()) }
        server.start()

        val activity = launchApp()
        // The trailing slash is stripped before the URL is saved; reports still arrive at
        // /api/v1/android/status-update.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.device_id", "dev-1")
            .putString("flutter.server_url", server.url("/").toString().trimEnd('/'))
            .putString("flutter.device_api_key", "device-key").commit()
        // Two commands pushed by the server, and one row with a phone that no push would pass.
        val fcm = Robolectric.buildService(SmsFcmService::class.java).create().get()
        // 200 characters split into parts of 153 and 47 by DividingSmsManager.
        val longText = "x".repeat(200)
        // The extra pair comes last in mapOf, so for long1 it replaces "Short" with the long text,
        // while sim1 keeps "Short" and adds sim_slot 0.
        for ((id, extra) in listOf("long1" to ("message" to longText), "sim1" to ("sim_slot" to "0"))) {
            fcm.onMessageReceived(RemoteMessage.Builder("gateway@fcm.googleapis.com").setData(mapOf(
                "action" to "send_sms", "device_id" to "dev-1", "message_id" to id, "phone_number" to "+38761111222",
                "message" to "Short", extra,
            )).build())
        }
        val dbPath = activity.getDatabasePath("sms38_gateway.db").path
        // The phone "12345" is one no push would accept, so this row can only be reported as
        // invalid.
        SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.insert("pending_sms", null, ContentValues().apply {
                put("message_id", "bad1"); put("phone", "12345"); put("message", "x")
                put("timestamp", 0L); put("retry_count", 0)
            })
        }

        // The SIM in slot 0, readable by the app.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Subscription 5 in slot 0 is where sim1's sim_slot 0 sends through.
        shadowOf(activity.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo(),
        )

        // Builds the service from the intent the push started, so it gets the same extras the app
        // would send.
        val controller = Robolectric.buildService(SmsForegroundService::class.java, shadowOf(activity.application).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        val sms = shadowOf(SmsManager.getDefault())
        // The per-subscription SmsManager shadow, separate from the default one that sends long1.
        val simSms = shadowOf(service.getSystemService(SmsManager::class.java).createForSubscriptionId(5))
        waitFor("the table emptied") {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).use {
                android.database.DatabaseUtils.queryNumEntries(it, "pending_sms") == 0L
            }
        }
        assertEquals("Short", simSms.lastSentTextMessageParams.text)
        // long1 has no SIM slot, so it goes as a multipart message on the default manager.
        assertEquals(listOf(longText.take(153), longText.drop(153)), sms.lastSentMultipartTextMessageParams.parts)

        // sim1 is marked sent and long1 delivered; bad1 never reached the radio.
        simSms.lastSentTextMessageParams.sentIntent.send(service, Activity.RESULT_OK, null)
        sms.lastSentMultipartTextMessageParams.deliveryIntents[0].send(service, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        // Request order is not fixed, so the three reports are collected into a map by message id.
        val reports = (1..3).associate {
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            assertEquals("/api/v1/android/status-update", request.path)
            assertEquals("device-key", request.getHeader("X-API-Key"))
            val body = JSONObject(request.body.readUtf8())
            body.getString("message_id") to "${body.getString("status")}/${body.optString("error")}"
        }
        assertEquals(mapOf("bad1" to "failed/invalid_payload", "sim1" to "actually_sent/", "long1" to "delivered/"), reports)
        // The service stops itself only after the queue is empty and the reports are handled.
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }

        // Reports carry the API key, so a plain-http server gets none.
        SecurePrefs.putString(service, SecurePrefs.KEY_SERVER_URL, server.url("/").toString().replace("https", "http"))
        // A fresh sent result triggers a report attempt against the http URL, which is refused and
        // logged.
        simSms.lastSentTextMessageParams.sentIntent.send(service, Activity.RESULT_OK, null)
        waitFor("the refusal") { ShadowLog.getLogs().any { it.msg == "Refusing to report over non-HTTPS URL" } }
        // No request reaches the server after the refusal.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun timeoutStopsTheService() {
        prepareDevice()
        val service = Robolectric.buildService(SmsForegroundService::class.java).create().get()
        // A timeout for the data-sync foreground type is enough to make the service stop itself.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
