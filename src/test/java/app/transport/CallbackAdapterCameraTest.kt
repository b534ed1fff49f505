/*
 * Checks CallbackAdapter against camera-side targets: rotation outputs, a zero-shutter-lag
 * controller, and several future-holding objects chosen by the kind number. Robolectric supplies
 * Android classes and ShadowLog, which records log output. Fakes are built as dynamic proxies, so
 * no mocking library is needed.
 */
package app.transport

import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import androidx.concurrent.futures.CallbackToFutureAdapter

import camera.SessionController
import camera.ZslController

import dev.fluttercommunity.workmanager.BackgroundWorker

import futures.Promise

import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import pipeline.OutputConfig
import pipeline.RotationTarget
import pipeline.SettableHandle
import pipeline.SurfaceOutput

import requests.RepeatingStartWaiter

import util.CaptureSessionState
import util.RotationInfo

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterCameraTest {
    /**
     * Every call on the fake is answered by method name alone, and its arguments are ignored.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun updateRotationsIsRelativeToEachOutputAndTurnsBackWhenMirrored() {
        val got = HashMap<Boolean, Pair<Int, Int>>()
        val outputs = listOf(false, true).associate { mirrored ->
            OutputConfig(180, mirrored) to RotationTarget { degrees, target -> got[mirrored] = degrees to target }
        }
        CallbackAdapter(outputs, 0).updateRotations(RotationInfo(90))
        assertEquals(mapOf(false to (270 to -1), true to (90 to -1)), got)
    }

    @Test
    fun availableImagesFillTheZslBufferSkippingNullAndLoggingIllegalState() {
        val closed = ArrayList<Int>()
        // A fake image records its id when closed and answers every other call with null.
        fun image(id: Int): ImageProxy = fake { if (it == "close") closed += id; null }
        // In order: image 1, no image, image 2, a reader failure, then images 3, 4 and 5.
        val acquired = ArrayDeque(listOf(image(1), null, image(2), IllegalStateException("reader closed"), image(3), image(4), image(5)))
        val reader: ImageReaderProxy = fake { acquired.removeFirst().also { if (it is IllegalStateException) throw it } }
        val listener = CallbackAdapter(ZslController(3), 0)

        // Six calls take images 1 and 2, the null, the failure, then 3 and 4; the fourth image
        // exceeds capacity 3 and pushes out image 1.
        repeat(6) { listener.onImageAvailable(reader) }
        assertEquals(listOf(1), closed)
        // The seventh call takes image 5, which pushes out image 2.
        listener.onImageAvailable(reader)
        assertEquals(listOf(1, 2), closed)
        // The tag has the "TRuntime." prefix, and the null image leaves no log entry.
        assertEquals(
            listOf("Failed to acquire latest image IllegalStateException = reader closed"),
            ShadowLog.getLogsForTag("TRuntime.ZslControlImpl").map { it.msg },
        )
    }

    @Test
    fun attachCompleterTiesEachKindsFutureToItsTarget() {
        lateinit var source: CallbackToFutureAdapter.Completer<Any?>
        val settable = CallbackToFutureAdapter.getFuture<Any?> { source = it; "source" }
        // Delegates Future to the settable future and forwards addListener, which Promise adds
        // through ListenableFuture.
        val promise = object : Promise, Future<Any?> by settable {
            override fun addListener(listener: Runnable, executor: Executor) = settable.addListener(listener, executor)
        }
        // With kind 0 and a Promise target, the new future finishes with the promise's value once
        // the source is set.
        val passedOn = CallbackToFutureAdapter.getFuture(CallbackAdapter(promise, 0))
        assertFalse(passedOn.isDone)
        source.set("value")
        assertEquals("value", passedOn.get(1, SECONDS))

        val handle = SettableHandle()
        val surface = SurfaceOutput()
        val waiter = RepeatingStartWaiter()
        val worker = BackgroundWorker()
        // Kinds 1, 2, 99 and 5 each store their completer in the target's field; setting completer
        // i finishes future i with i.
        val futures = listOf(handle to 1, surface to 2, waiter to 99, worker to 5)
            .map { (target, kind) -> CallbackToFutureAdapter.getFuture(CallbackAdapter(target, kind)) }
        listOf(handle.completer, surface.closeCompleter, waiter.completer, worker.completer).forEachIndexed { i, c -> c!!.set(i) }
        assertEquals(listOf(0, 1, 2, 3), futures.map { it.get(1, SECONDS) })

        val queued = ArrayList<Runnable>()
        var applied: Any? = null
        // The executor only queues its tasks, so the test can check that the update waits until
        // the task is run.
        val controller = SessionController(Executor { queued.add(it) }) { applied = it }
        controller.sessionConfig = "config"
        // Kind 25 queues the config update on the controller's executor and finishes with null
        // after it has run.
        val update = CallbackToFutureAdapter.getFuture(CallbackAdapter(controller, 25))
        assertFalse(update.isDone)
        queued.single().run()
        assertEquals("config", applied)
        assertEquals(null, update.get(1, SECONDS))

        // Kind 0 apply on a CaptureSessionState returns that state's repeatingFuture itself,
        // whatever the input.
        assertSame(promise, CallbackAdapter(CaptureSessionState(promise), 0).apply("ignored"))
    }
}
