/*
 * Keeps a session token, email and optional password in private shared preferences, each value
 * encrypted with an AES-GCM key held in the Android Keystore. save encrypts every field through
 * encrypt, and load reads them back through getEncrypted and decrypt. Both paths call
 * getOrCreateKey, which generates the key under a fixed alias on first use and reuses it
 * afterwards. clear wipes the stored values but leaves the Keystore key in place.
 */
package com.caltevel.nezalab.agakoti.data.local

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("agakoti_secure_session", Context.MODE_PRIVATE)

    fun load(): SavedSession? {
        // A missing, unreadable or blank token means no session at all; email falls back to an
        // empty string and password to null.
        val token = getEncrypted(KEY_TOKEN)?.takeIf(String::isNotBlank) ?: return null
        val email = getEncrypted(KEY_EMAIL)?.takeIf(String::isNotBlank).orEmpty()
        val password = getEncrypted(KEY_PASSWORD)?.takeIf(String::isNotBlank)
        return SavedSession(
            token = token,
            email = email,
            password = password,
        )
    }

    fun save(token: String, email: String, password: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, encrypt(token))
            .putString(KEY_EMAIL, encrypt(email))
            .apply {
                // A null password deletes any previously stored one instead of leaving a stale
                // value behind.
                if (password == null) {
                    remove(KEY_PASSWORD)
                } else {
                    putString(KEY_PASSWORD, encrypt(password))
                }
            }
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun getEncrypted(key: String): String? {
        val encoded = prefs.getString(key, null) ?: return null
        // Any Base64 or decryption failure, including a failed GCM tag check, yields null instead
        // of an exception.
        return runCatching { decrypt(encoded) }.getOrNull()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed: the key requires randomized encryption, so the cipher picks a fresh IV
        // on each call, which is read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.encodeToByteArray())
        // Stored layout: IV followed by ciphertext, Base64-encoded.
        return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(encoded: String): String {
        val data = Base64.decode(encoded, Base64.NO_WRAP)
        // The first 12 bytes are the IV written by encrypt; the rest is ciphertext with the
        // 128-bit tag appended.
        val iv = data.copyOfRange(0, GCM_IV_BYTES)
        val payload = data.copyOfRange(GCM_IV_BYTES, data.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(payload).decodeToString()
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
        const val KEY_PASSWORD = "password"
        const val KEY_ALIAS = "agakoti_secure_session_key"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
