/*
 * Checks CallbackAdapter's listener methods against many target types. onComplete, onSuccess and
 * onFailure pass results to resources and callbacks, and then releases a latch or reports whether
 * a report was sent. handle, transform and run are checked after that. Completed Tasks stand in
 * for real asynchronous work, so every call returns at once.
 */
package app.transport

import android.view.View
import android.widget.TextView

import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.encoders.DataEncoder
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent

import handlers.ErrorCallback
import handlers.ResultCallback
import handlers.ValueCallback

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore

import java.io.Writer
import java.util.concurrent.CountDownLatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import resources.ManagedResource

import util.CloseableResource

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterListenersTest {
    /**
     * Both tasks are already complete: one with "done", one with an IllegalStateException("boom").
     */
    private val ok = Tasks.forResult<Any?>("done")
    private val failed = Tasks.forException<Any?>(IllegalStateException("boom"))

    @Test
    fun taskListenersCloseResourcesAnswerFlutterAndReleaseWaiters() {
        val seen = ArrayList<Any?>()
        CallbackAdapter(ManagedResource { seen += "closed 6" }, 6).onComplete(ok)
        CallbackAdapter(CloseableResource { seen += "closed 8" }, 8).onComplete(failed)
        // Kind 23 passes a successful result to a Firebase core Result as "done".
        CallbackAdapter(object : GeneratedAndroidFirebaseCore.Result<Any?> {
            override fun success(result: Any?) { seen += "core $result" }
            override fun error(error: Throwable) { seen += "core error" }
        }, 23).onComplete(ok)
        // A failed task reaches this Result as an error with code "firebase_crashlytics" and the
        // exception's message.
        CallbackAdapter(object : MethodChannel.Result {
            override fun success(result: Any?) { seen += "crashlytics $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { seen += "$errorCode: $errorMessage" }
            override fun notImplemented() { seen += "notImplemented" }
        }, 0).onComplete(failed)
        CallbackAdapter(ResultCallback { seen += "result $it" }, 7).onSuccess(ok.result)
        CallbackAdapter(ValueCallback { seen += "value $it" }, 0).onSuccess(ok.result)
        val errors = CallbackAdapter(ErrorCallback { seen += it }, 0)
        errors.onFailure(failed.exception!!)
        // With no message, the callback gets the exception's toString,
        // "java.lang.IllegalStateException".
        errors.onFailure(Tasks.forException<Any?>(IllegalStateException()).exception!!)
        assertEquals(
            listOf("closed 6", "closed 8", "core done", "firebase_crashlytics: boom", "result done", "value done", "boom",
                "java.lang.IllegalStateException"),
            seen,
        )

        val latch = CountDownLatch(1)
        // then on a latch counts it down once, to 0.
        CallbackAdapter(latch, 0).then(ok)
        assertEquals(0L, latch.count)
        val coordinator = SessionReportingCoordinator()
        // Kind 19 returns false for a failed task and leaves lastReportSent false.
        assertEquals(false, CallbackAdapter(coordinator, 19).then(failed))
        assertEquals(false, coordinator.lastReportSent)
    }

    @Test
    fun handleTransformAndRunReachTheirTargets() {
        val proxy = CrashlyticsNativeComponentDeferredProxy()
        // Kind 17 stores the provider's value in the proxy's component.
        CallbackAdapter(proxy, 17).handle(Provider<Any?> { "native" })
        assertEquals("native", proxy.component)
        var component: Any? = null
        // Kind 0 hands the provided value to the remote-config listener.
        CallbackAdapter(CrashlyticsRemoteConfigListener { component = it }, 0).handle(Provider<Any?> { "remote config" })
        assertEquals("remote config", component)

        val encoder = object : DataEncoder {
            override fun encode(o: Any, writer: Writer) = writer.write(encode(o))
            // Encodes an event as "type/session/timestamp"; transform is expected to return these
            // characters as UTF-8 bytes.
            override fun encode(o: Any) = (o as SessionEvent).run { "$eventType/$sessionId/$timestampUs" }
        }
        val encoded = CallbackAdapter(EventGDTLogger(encoder), 0).transform(SessionEvent("SESSION_START", "s1", 42L))
        assertEquals("SESSION_START/s1/42", String(encoded as ByteArray, Charsets.UTF_8))

        val context = RuntimeEnvironment.getApplication()
        // run is true only for a view that is an instance of a listed class; a plain View is not a
        // TextView.
        val visitor = CallbackAdapter(arrayOf<Class<*>>(TextView::class.java), 0)
        assertTrue(visitor.run(TextView(context)))
        assertFalse(visitor.run(View(context)))
    }
}
