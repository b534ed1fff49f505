package info.sms38.gateway

import android.telephony.SubscriptionInfo
import android.util.Log

import io.flutter.plugin.common.MethodChannel

import kotlin.jvm.internal.Ref

/**
 * Timeout fallback: if sendUssdRequest hasn't delivered a result callback
 * by the time this runs, fall back to fallbackCheckBalance.
 */
class CheckBalanceTimeoutRunnable(
    private val responded: Ref.BooleanRef,
    private val ussdCode: String,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
    private val sub: SubscriptionInfo,
) : Runnable {
    override fun run() {
        // The shared flag lets only one of this runnable and the USSD callback answer the result;
        // setting it before falling back stops a late callback from replying a second time.
        if (!responded.element) {
            responded.element = true
            Log.w("SMS38", "sendUssdRequest timed out for $ussdCode - falling back")
            activity.fallbackCheckBalance(result, sub, ussdCode)
        }
    }
}
