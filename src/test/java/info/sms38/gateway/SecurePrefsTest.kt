/*
 * Tests SecurePrefs on a device set up by prepareDevice, which installs the keystore provider and
 * clears the SecurePrefs cache before each use. One test checks a put, get and remove round trip
 * and that the backing preferences file shows neither the key name nor the value in plain text.
 * The other checks that migrateLegacy moves Flutter's plain preferences into SecurePrefs and
 * empties them.
 */
package info.sms38.gateway

import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurePrefsTest {
    private val context = prepareDevice()

    @Test
    fun putGetRemoveRoundTripEncrypted() {
        SecurePrefs.putString(context, "api_key", "secret-1")
        assertEquals("secret-1", SecurePrefs.getString(context, "api_key"))
        val stored = context.getSharedPreferences("sms38_secure_prefs", Context.MODE_PRIVATE).all
        // Searches both stored names and stored values, so neither may leak the original key or
        // secret.
        assertFalse(stored.any { (key, value) -> "api_key" in key || "secret-1" in value.toString() })

        SecurePrefs.remove(context, "api_key")
        assertNull(SecurePrefs.getString(context, "api_key"))
    }

    @Test
    fun migrateLegacyPrefersTheDeviceKeyAndClearsThePlainEntries() {
        val legacy = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // With both a generic and a device key present, the device key is the one that must win.
        legacy.edit().putString("flutter.api_key", "generic").putString("flutter.device_api_key", "device")
            .putString("flutter.server_url", "https://gateway.test").commit()

        SecurePrefs.migrateLegacy(context)

        assertEquals("device", SecurePrefs.getString(context, SecurePrefs.KEY_API_KEY))
        assertEquals("https://gateway.test", SecurePrefs.getString(context, SecurePrefs.KEY_SERVER_URL))
        // Every legacy entry, migrated or not, is removed.
        assertEquals(emptySet<String>(), legacy.all.keys)
    }
}
