/*
 * Keeps app settings in a private preferences file, resolves the server URL, and stores secrets as
 * AES-GCM ciphertext under a key held in the Android Keystore. A secret write encrypts the value
 * with a fresh IV, Base64-encodes the IV plus ciphertext, and adds the prefix. A secret read
 * strips the prefix and decrypts, falling back to a default if anything fails. Migration sends a
 * stored value that lacks the prefix back through the encrypting write. The key is created on
 * first use and found again by alias afterwards.
 */
package info.telmelio.app.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import info.telmelio.app.network.normalizeServerUrl
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal const val OPENAI_API_KEY_PREF = "openai_api_key"
internal const val SERVER_URL_PREF = "server_url"
internal const val SERVER_ACCESS_TOKEN_PREF = "server_access_token"
internal const val DEFAULT_SERVER_URL = "https://api.service.example"

private const val SECRET_VALUE_PREFIX = ""
private const val ANDROID_KEYSTORE = "AndroidKeyStore"
private const val SECRET_KEY_ALIAS = "ai_dictaphone_secure_preferences"

internal fun Context.openAiPreferences(): SharedPreferences {
    return getSharedPreferences("openai", Context.MODE_PRIVATE)
}

/**
 * A missing value reads as empty; when normalization leaves it blank or it points at a legacy
 * host, DEFAULT_SERVER_URL is used. Any resolved value that differs from the stored string is
 * written back with blocking commit(), so later reads skip this rewrite.
 */
internal fun SharedPreferences.getServerUrl(): String {
    val storedValue = getString(SERVER_URL_PREF, null).orEmpty()
    val normalizedValue = normalizeServerUrl(storedValue)
    val resolvedValue = when {
        normalizedValue.isBlank() -> DEFAULT_SERVER_URL
        normalizedValue.isLegacyServerUrl() -> DEFAULT_SERVER_URL
        else -> normalizedValue
    }

    if (storedValue != resolvedValue) {
        edit().putString(SERVER_URL_PREF, resolvedValue).commit()
    }

    return resolvedValue
}

private fun String.isLegacyServerUrl(): Boolean {
    val normalizedValue = trim().lowercase(Locale.US)

    return normalizedValue.contains("")
        || normalizedValue.contains("localhost")
        || normalizedValue.contains("0.0.0.0")
        || normalizedValue.contains("api.legacy.example")
        || normalizedValue.contains("^https?://(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[0-1])\\.)".toRegex())
}

/**
 * Returns defaultValue when the key is absent or decryption throws, such as on bad Base64, a short
 * payload or a changed key; a value without the prefix is returned unchanged.
 */
internal fun SharedPreferences.getSecretString(key: String, defaultValue: String = ""): String {
    val storedValue = getString(key, null) ?: return defaultValue

    if (!storedValue.startsWith(SECRET_VALUE_PREFIX)) {
        return storedValue
    }

    return runCatching {
        decryptSecretValue(storedValue.removePrefix(SECRET_VALUE_PREFIX))
    }.getOrElse {
        defaultValue
    }
}

/**
 * A blank value removes the key instead of storing ciphertext. False comes only from an exception
 * during encryption or editing, since apply() writes asynchronously and reports no disk errors.
 */
internal fun SharedPreferences.saveSecretString(key: String, value: String): Boolean {
    return runCatching {
        edit().apply {
            if (value.isBlank()) {
                remove(key)
            } else {
                putString(key, "$SECRET_VALUE_PREFIX${encryptSecretValue(value)}")
            }
        }.apply()
        true
    }.getOrDefault(false)
}

/**
 * Absent, blank or already-prefixed values are skipped, so repeated calls never encrypt a value
 * twice.
 */
internal fun SharedPreferences.migrateSecretPreference(key: String) {
    val storedValue = getString(key, null)
    if (storedValue.isNullOrBlank()) return
    if (storedValue.startsWith(SECRET_VALUE_PREFIX)) return

    saveSecretString(key, storedValue)
}

/**
 * The cipher picks a random IV itself because the key demands randomized encryption, so the IV
 * must be stored with the ciphertext.
 */
private fun encryptSecretValue(value: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())

    val encryptedValue = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    // Stored payload: 12-byte IV followed by the ciphertext.
    val payload = cipher.iv + encryptedValue

    return Base64.encodeToString(payload, Base64.NO_WRAP)
}

private fun decryptSecretValue(encodedValue: String): String {
    val payload = Base64.decode(encodedValue, Base64.NO_WRAP)
    // GCM checks its 128-bit tag in doFinal, which throws if the ciphertext, IV or key does not
    // match.
    require(payload.size > 12) { "Encrypted preference payload is too short." }

    val iv = payload.copyOfRange(0, 12)
    val encryptedValue = payload.copyOfRange(12, payload.size)

    return Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(128, iv))
        String(doFinal(encryptedValue), Charsets.UTF_8)
    }
}

/**
 * Opens the Keystore and returns the key under the alias if one exists; otherwise it generates an
 * AES key restricted to GCM with no padding, for both encryption and decryption.
 */
private fun getOrCreateSecretKey(): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
        load(null)
    }

    (keyStore.getKey(SECRET_KEY_ALIAS, null) as? SecretKey)?.let {
        return it
    }

    val keyGenerator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEYSTORE
    )

    keyGenerator.init(
        KeyGenParameterSpec.Builder(
            SECRET_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
    )

    return keyGenerator.generateKey()
}
