package info.sms38.gateway

import io.flutter.plugin.common.MethodChannel

/**
 * Reports to Flutter, after a short delay, that the balance check was
 * initiated.
 */
suspend fun notifyFallbackInitiated(result: MethodChannel.Result) {
    // The reply waits three seconds after the fallback begins; the caller's coroutine stays
    // suspended for that time.
    kotlinx.coroutines.delay(3000)
    result.success("Balance check initiated via USSD")
}
