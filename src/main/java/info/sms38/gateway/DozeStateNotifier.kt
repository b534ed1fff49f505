/*
 * Sends the doze flag to Flutter, and does nothing while methodChannel is null.
 */
package info.sms38.gateway

fun MainActivity.notifyDozeState(isDoze: Boolean) {
    methodChannel?.invokeMethod("onDozeStateChanged", mapOf("doze_active" to isDoze))
}
