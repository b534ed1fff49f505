/*
 * Stores string credentials in an encrypted SharedPreferences file that is built lazily once and
 * then reused by every call. Reads, writes and removals catch all exceptions and log them, then
 * return null or do nothing, so callers never see key or file errors. migrateLegacy copies the API
 * key and server URL from Flutter's plaintext preferences file into this store and deletes them
 * there.
 */
package info.sms38.gateway

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme
import androidx.security.crypto.MasterKeys

import java.io.IOException
import java.security.GeneralSecurityException

object SecurePrefs {
    private const val FILE_NAME = "sms38_secure_prefs"
    private const val TAG = "SMS38-SecurePrefs"

    /**
     * Volatile so that the unlocked check in prefs sees an instance fully published by another
     * thread.
     */
    @Volatile
    private var cached: SharedPreferences? = null

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that two threads racing past the first check do not
            // both create the store.
            cached?.let { return it }
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            val prefs = EncryptedSharedPreferences.create(
                FILE_NAME,
                masterKeyAlias,
                context.applicationContext,
                PrefKeyEncryptionScheme.AES256_SIV,
                PrefValueEncryptionScheme.AES256_GCM,
            )
            // Set only after create succeeds; if create throws, cached stays null and the next
            // call tries again.
            cached = prefs
            return prefs
        }
    }

    fun getString(context: Context, key: String): String? = try {
        prefs(context).getString(key, null)
    } catch (e: Exception) {
        Log.e(TAG, "Unable to read secure preference $key", e)
        null
    }

    fun putString(context: Context, key: String, value: String?) {
        try {
            prefs(context).edit().putString(key, value).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Unable to write secure preference $key", e)
        }
    }

    fun remove(context: Context, key: String) {
        try {
            prefs(context).edit().remove(key).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Unable to remove secure preference $key", e)
        }
    }

    /**
     * Migration: move credentials out of the plaintext Flutter
     * SharedPreferences file (FlutterSharedPreferences) into the encrypted
     * store and delete them from the legacy location.
     */
    fun migrateLegacy(context: Context) {
        // Flutter's shared_preferences plugin keeps its values in this file under a flutter. key
        // prefix.
        val legacy = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val legacyApiKey = legacy.getString("flutter.api_key", null)
        val legacyDeviceKey = legacy.getString("flutter.device_api_key", null)
        val legacyServerUrl = legacy.getString("flutter.server_url", null)

        // The device key wins over the plain API key, and empty strings count as absent: an empty
        // device key with an API key of abc gives abc.
        val apiKey = (legacyDeviceKey?.takeIf { it.isNotEmpty() }
            ?: legacyApiKey?.takeIf { it.isNotEmpty() })
        val serverUrl = legacyServerUrl?.takeIf { it.isNotEmpty() }

        apiKey?.let { putString(context, KEY_API_KEY, it) }
        serverUrl?.let { putString(context, KEY_SERVER_URL, it) }

        // Runs when any legacy key exists, even one holding an empty string that was not copied.
        if (legacyApiKey != null || legacyDeviceKey != null || legacyServerUrl != null) {
            legacy.edit()
                .remove("flutter.api_key")
                .remove("flutter.device_api_key")
                .remove("flutter.server_url")
                .apply()
            Log.i(TAG, "Migrated legacy plaintext credentials to encrypted storage")
        }
    }

    const val KEY_API_KEY = "api_key"
    const val KEY_SERVER_URL = "server_url"
}
