/*
 * Adapts one object to many callback interfaces: each override casts target to the type it expects
 * and forwards the call to it, and where one interface serves several uses, kind picks the branch.
 * The larger bodies are the execute database jobs, each run inside a transaction, and send, which
 * posts a gzip-compressed request and turns the reply into an HttpResponse. The only state is the
 * two constructor fields, which never change. The caller must pair each kind with a target of the
 * matching type, or the cast throws ClassCastException.
 */
package app.transport

import android.util.Base64
import android.util.Log
import android.view.View

import androidx.camera.core.impl.ImageReaderProxy
import androidx.concurrent.futures.CallbackToFutureAdapter

import backend.BatchRequest
import backend.ServerResponse

import camera.SessionController
import camera.ZslController

import chains.FutureTransform

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.encoders.EncodingException
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent

import dev.fluttercommunity.workmanager.BackgroundWorker

import encoding.EventTransformer

import futures.Promise

import handlers.ErrorCallback
import handlers.ResultCallback
import handlers.ValueCallback

import info.sms38.gateway.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.util.ViewUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import metrics.ClientMetricsBuilder

import persistence.EventDatabase

import pipeline.OutputConfig
import pipeline.RotationTarget
import pipeline.SettableHandle
import pipeline.SurfaceOutput
import pipeline.TaskRunnable

import priority.PriorityCodes

import queries.CursorCallback

import reports.DropReason
import reports.MetricsReport

import requests.RepeatingStartWaiter

import resources.ManagedResource

import runtime.DeliveryContext

import scheduling.StartupRescheduler
import scheduling.UploadRunner

import support.Helpers
import support.ValueBundle

import transport.HttpBackend
import transport.HttpResponse

import util.CaptureSessionState
import util.CloseableResource
import util.RotationInfo
import util.TransportLog

/**
 * Single callback object whose behaviour is selected by [kind].
 */
class CallbackAdapter(val target: Any?, val kind: Int) :
    CallbackToFutureAdapter.Resolver<Any?>,
    TransactionTask,
    OnCompleteListener<Any?>,
    OnSuccessListener<Any?>,
    OnFailureListener,
    ViewUtils.ViewVisitor,
    FutureTransform,
    Deferred.DeferredHandler<Any?>,
    Continuation<Any?, Any?>,
    EventTransformer,
    MethodChannel.MethodCallHandler,
    ImageReaderProxy.OnImageAvailableListener
{
    // Each of the four jobs opens a transaction, marks it successful only after all its statements
    // finish, and ends it in finally. An exception before setTransactionSuccessful therefore rolls
    // back the whole job.
    override fun execute(): Any? {
        when (kind) {
            13 -> {
                // Clears every dropped-event counter and stamps the upload time in one
                // transaction, so both change together or neither does.
                val store = (target as UploadRunner).metricsStore as EventDatabase
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The clock reading is joined into the SQL text, not bound as an argument; a
                    // reading of 5000 gives "...last_metrics_upload_ms=5000".
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            14 -> {
                val store = target as EventDatabase
                // The builder starts with an empty source list, a null window, null global metrics
                // and an empty namespace; the cursor callback gets it together with the store and
                // map, and its result is taken as the report.
                val builder = ClientMetricsBuilder()
                builder.window = null
                builder.logSourceMetrics = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val map = HashMap<Any?, Any?>()
                val database = store.getDatabase()
                database.beginTransaction()
                val report: MetricsReport
                try {
                    report = EventDatabase.withCursor(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        CursorCallback(store, map, builder, 3)
                    ) as MetricsReport
                    // Running the read inside a transaction makes the report come from one
                    // consistent view of log_event_dropped.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return report
            }
            15 -> {
                val store = target as EventDatabase
                // Events older than maxAgeMs are stale; with a clock of 100000 and a max age of
                // 30000, the cutoff is 70000.
                val cutoff = store.clock.getTime() - store.config.maxAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                val deletedCount: Int
                try {
                    val args = arrayOf(cutoff.toString())
                    // Counts stale rows per transport_name before deleting them, so each one is
                    // recorded as dropped with MESSAGE_TOO_OLD. The same args bind both the count
                    // and the delete, so inside the transaction the counted rows are the deleted
                    // rows.
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The number of deleted rows is what execute returns for this kind.
                    deletedCount = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deletedCount
            }
            else -> {
                // Any kind other than 13, 14 or 15 lands here. It gathers each transport context
                // that still has events stored and schedules it again.
                val rescheduler = target as StartupRescheduler
                val database = (rescheduler.store as EventDatabase).getDatabase()
                database.beginTransaction()
                val list: ArrayList<DeliveryContext>
                try {
                    // The join keeps only contexts with at least one event row, and distinct gives
                    // each such context one row however many events it has.
                    val cursor = database.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf<String>()
                    )
                    try {
                        list = ArrayList()
                        while (cursor.moveToNext()) {
                            val builder = DeliveryContext.builder()
                            builder.setName(cursor.getString(1))
                            // Priority is stored as an integer code and turned back into a
                            // priority value here.
                            builder.priority = PriorityCodes.fromCode(cursor.getInt(2))
                            val extras = cursor.getString(3)
                            // Extras are stored as Base64 text; a null column stays null instead
                            // of being decoded.
                            builder.extras = if (extras == null) null else Base64.decode(extras, Base64.DEFAULT)
                            list.add(builder.build())
                        }
                    } finally {
                        cursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling runs after endTransaction, so the scheduler is never called while the
                // transaction is open; every context is passed with 1 and false.
                for (context in list) {
                    rescheduler.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    override fun transform(input: Any?): Any? {
        // Hands encoding of the session event to the logger's static encode helper.
        return EventGDTLogger.encode(target as EventGDTLogger, input as SessionEvent)
    }

    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        val control = target as ZslController
        try {
            // acquireLatestImage returns the newest image and discards older ones waiting in the
            // reader; it gives null when none is ready, and then nothing is queued.
            val image = imageReader.acquireLatestImage()
            if (image != null) {
                control.imageBuffer.enqueue(image)
            }
        } catch (e: IllegalStateException) {
            // The IllegalStateException is logged and not rethrown, so the listener never throws
            // back into the reader.
            Helpers.logError("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.message)
        }
    }

    /**
     * Posts the gzip-compressed request body and maps the outcome to a response;
     * connection failures give 500 and encoding failures give 400.
     */
    @Throws(IOException::class)
    fun send(request: ValueBundle): HttpResponse {
        val backend = target as HttpBackend
        val tag = TransportLog.tag("CctTransportBackend")
        val loggable = Log.isLoggable(tag, Log.INFO)
        val url = request.primary as URL
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeoutMs)
        connection.setDoOutput(true)
        // Redirects are not followed, so a 301, 302 or 307 reaches the Location branch below and
        // goes back to the caller.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        // Accepting gzip means the reply may arrive compressed, which the Content-Encoding check
        // below handles.
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when the bundle's extra is non-null.
        val apiKey = request.extra as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Nested use blocks close the writer, then the gzip stream, then the connection
            // stream. Closing the gzip stream writes its trailer, so the body is complete before
            // getResponseCode reads the reply.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    BufferedWriter(OutputStreamWriter(stream)).use { backend.encoder.encode(request.payload as BatchRequest, it) }
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are IOExceptions, so they must be caught
            // before the general IOException clause; otherwise they would be reported as 400
            // instead of 500.
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: EncodingException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        }
        val responseCode = connection.getResponseCode()
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Redirect codes skip straight to the Location branch; any other status except 200 returns
        // that code with no URL and a zero delay.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return HttpResponse(responseCode, null, 0L)
            }
            connection.getInputStream().use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    // The server's nextRequestDelayMs becomes the third field of the response, so
                    // a 200 is the only status that carries a delay.
                    val delay = ServerResponse.parse(BufferedReader(InputStreamReader(it))).nextRequestDelayMs
                    return HttpResponse(responseCode, null, delay)
                }
            }
        }
        val location = connection.getHeaderField("Location")
        // A missing Location header makes the URL constructor throw MalformedURLException, an
        // IOException that propagates from send.
        return HttpResponse(responseCode, URL(location), 0L)
    }

    fun updateRotations(rotation: RotationInfo) {
        for (entry in (target as Map<*, *>).entries) {
            // Gives each output its rotation relative to its own config; a mirrored output turns
            // the angle the other way.
            var degrees = rotation.degrees - (entry.key as OutputConfig).rotationDegrees
            if ((entry.key as OutputConfig).mirrored) {
                degrees = -degrees
            }
            // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any
            // result into 0 to 359. For example, 90 minus 270 gives -180, and (-180 % 360 + 360) %
            // 360 is 180.
            val normalized = (degrees % 360 + 360) % 360
            (entry.value as RotationTarget).updateRotation(normalized, -1)
        }
    }

    override fun handle(provider: Provider<Any?>) {
        // Kind 17 stores the provider in the native-component proxy; every other kind notifies the
        // remote-config listener with it.
        when (kind) {
            17 -> {
                CrashlyticsNativeComponentDeferredProxy.storeComponent(target as CrashlyticsNativeComponentDeferredProxy, provider)
            }
            else -> {
                RemoteConfigDeferredProxy.notifyListener(target as CrashlyticsRemoteConfigListener, provider)
            }
        }
    }

    override fun onComplete(task: Task<Any?>) {
        // Kinds 6 and 8 close their resource whether the task succeeded or failed; 23 answers the
        // core plugin's result from the task, and every other kind answers a method-channel
        // result.
        when (kind) {
            6 -> {
                (target as ManagedResource).close()
            }
            8 -> {
                (target as CloseableResource).close()
            }
            23 -> {
                FlutterFirebaseCorePlugin.answerWithTask(target as GeneratedAndroidFirebaseCore.Result<*>, task)
            }
            else -> {
                FlutterFirebaseCrashlyticsPlugin.answerWithTask(target as MethodChannel.Result, task)
            }
        }
    }

    override fun onFailure(e: java.lang.Exception) {
        // getLocalizedMessage may be null; toString is then used, which still names the exception
        // class.
        val errorMessage = e.getLocalizedMessage() ?: e.toString()
        (target as ErrorCallback).invoke(errorMessage)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method-channel call goes to the activity's static handler, with the call and its
        // result object.
        MainActivity.handleMethodCall(target as MainActivity, call, result)
    }

    override fun onSuccess(result: Any?) {
        // Kind 7 passes the value to a ResultCallback; every other kind passes it to a
        // ValueCallback.
        when (kind) {
            7 -> {
                (target as ResultCallback).invoke(result)
            }
            else -> {
                (target as ValueCallback).invoke(result)
            }
        }
    }

    override fun run(view: View): Boolean {
        // Returns whatever ViewUtils.isAnyOf gives for the view and the target's class array.
        return ViewUtils.isAnyOf(target as Array<Class<*>>, view)
    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // Each branch wires the completer to its target and returns a string that
        // CallbackToFutureAdapter uses only to describe the future.
        when (kind) {
            0 -> {
                val future = target as Promise
                // Links the completer to the given future on the direct executor, passing false,
                // and labels the result with that future.
                FutureUtils.propagate(false, future, completer, Helpers.directExecutor())
                return "nonCancellationPropagating[$future]"
            }
            1 -> {
                val handle = target as SettableHandle
                // The handle keeps the completer so it can complete the future later; its hashCode
                // appears only in the label.
                handle.completer = completer
                return "SettableFuture hashCode: " + handle.hashCode()
            }
            2 -> {
                (target as SurfaceOutput).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            5 -> return BackgroundWorker.attachCompleter(target as BackgroundWorker, completer)
            25 -> {
                val controller = target as SessionController
                // The work is handed to the controller's executor along with the completer, so the
                // runnable, not this call, completes the future.
                val runnable = TaskRunnable(20, controller, completer)
                controller.executor.execute(runnable)
                return "updateSessionConfigAsync"
            }
            else -> {
                val waiter = target as RepeatingStartWaiter
                // The waiter keeps the completer and completes the future itself later.
                waiter.completer = completer
                return "WaitForRepeatingRequestStart[$waiter]"
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            19 -> {
                // Kind 19 hands the task to the coordinator's recordReportSent; every other kind
                // passes it, with the latch, to Utils.countDown.
                return SessionReportingCoordinator.recordReportSent(target as SessionReportingCoordinator, task)
            }
            else -> {
                return Utils.countDown(target as CountDownLatch, task)
            }
        }
    }

    override fun apply(input: Any?): Promise {
        // The input is ignored; the result is always the state's current repeatingFuture.
        return (target as CaptureSessionState).repeatingFuture
    }
}
