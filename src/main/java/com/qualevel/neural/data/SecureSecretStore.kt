package com.qualevel.neural.data

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the secrets that SettingsStore keeps (AES-GCM). The key lives in the app's private
 * storage. decrypt returns "" for "" and passes a legacy plain value through unchanged until
 * migrateLegacySecrets encrypts it; a value that cannot be decrypted reads as "".
 */
class SecureSecretStore(context: Context) {
    private val keyFile = File(context.noBackupFilesDir, "atlas_secret.key")
    private val key by lazy { loadOrCreateKey() }

    fun isEncrypted(value: String): Boolean = value.startsWith(PREFIX)

    fun encrypt(value: String): String {
        if (value.isEmpty()) return ""
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val sealed = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return PREFIX + Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    fun decrypt(value: String): String {
        if (value.isEmpty()) return ""
        if (!isEncrypted(value)) return value
        return runCatching {
            val raw = Base64.decode(value.removePrefix(PREFIX), Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12))
            String(cipher.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
        }.getOrDefault("")
    }

    private fun loadOrCreateKey(): SecretKeySpec = synchronized(lock) {
        val stored = keyFile.takeIf { it.isFile }?.readBytes()
        val bytes = if (stored != null && stored.size == 32) {
            stored
        } else {
            ByteArray(32).also {
                SecureRandom().nextBytes(it)
                keyFile.parentFile?.mkdirs()
                keyFile.writeBytes(it)
            }
        }
        SecretKeySpec(bytes, "AES")
    }

    private companion object {
        const val PREFIX = "enc1:"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        val lock = Any()
    }
}
