/*
 * Receives the outcome of a USSD balance request and answers the Flutter call once. It shares the
 * responded flag with CheckBalanceTimeoutRunnable, so whichever of response, failure or timeout
 * runs first sets the flag and the others do nothing. A response cancels the timeout and returns
 * the text to Flutter. A failure cancels the timeout and hands the same result object to
 * fallbackCheckBalance.
 */
package info.sms38.gateway

import android.os.Handler
import android.telephony.SubscriptionInfo
import android.telephony.TelephonyManager
import android.util.Log

import io.flutter.plugin.common.MethodChannel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Result callback for TelephonyManager.sendUssdRequest. A received response
 * is passed to Flutter; a failure falls back to fallbackCheckBalance.
 */
class CheckBalanceCallback(
    private val responded: Ref.BooleanRef,
    private val mainHandler: Handler,
    private val timeoutRunnable: Runnable,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
    private val sub: SubscriptionInfo,
    private val ussdCode: String,
) : TelephonyManager.UssdResponseCallback() {
    override fun onReceiveUssdResponse(
        telephonyManager: TelephonyManager,
        request: String,
        response: CharSequence,
    ) {
        // Skips if the timeout runnable or the failure path has already answered, because a
        // MethodChannel result must not be answered twice.
        if (!responded.element) {
            responded.element = true
            // Cancelled so that a later timeout does not also start the fallback.
            mainHandler.removeCallbacks(timeoutRunnable)
            Log.i("SMS38", "USSD response received")
            // The reply is posted on Dispatchers.Main because Flutter expects method channel
            // replies on the main thread.
            activity.activityScope.launch(Dispatchers.Main) {
                result.success(response.toString())
            }
        }
    }

    override fun onReceiveUssdResponseFailed(
        telephonyManager: TelephonyManager,
        request: String,
        failureCode: Int,
    ) {
        if (!responded.element) {
            responded.element = true
            mainHandler.removeCallbacks(timeoutRunnable)
            Log.e(
                "SMS38",
                "USSD sendUssdRequest failed: ${
                    when (failureCode) {
                        TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL -> "USSD_ERROR_SERVICE_UNAVAIL"
                        TelephonyManager.USSD_RETURN_FAILURE -> "USSD_RETURN_FAILURE"
                        else -> "code=$failureCode"
                    }
                } for $request",
            )
            // From here the fallback owns result and must answer it.
            activity.fallbackCheckBalance(result, sub, ussdCode)
        }
    }
}
