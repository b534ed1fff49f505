package info.sms38.gateway

import android.database.sqlite.SQLiteDatabase

import app.transport.CallbackAdapter

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchCreatesPendingTableAndRegistersChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val db = SQLiteDatabase.openDatabase(
            activity.getDatabasePath("sms38_gateway.db").path, null, SQLiteDatabase.OPEN_READONLY,
        )
        val columns = db.use { d ->
            d.rawQuery("PRAGMA table_info(pending_sms)", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
            }
        }
        assertEquals(listOf("message_id", "phone", "message", "timestamp", "retry_count"), columns)

        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        assertTrue(messenger.handlers[MainActivity.CHANNEL] is CallbackAdapter)
        var answer = ""
        messenger.callFromDart(MainActivity.CHANNEL, MethodCall("unknown", null), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        assertEquals("notImplemented", answer)
    }
}
