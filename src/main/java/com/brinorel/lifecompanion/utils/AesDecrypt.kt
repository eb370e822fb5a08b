/*
 * Reverses the output of PasswordCryptoUtils.encryptPassword once its "AES:" prefix is removed: it
 * Base64-decodes the blob, splits off the salt and IV, derives the key from the PIN with PBKDF2
 * and decrypts with AES-GCM, returning the fixed failure text on any exception.
 */
package com.brinorel.lifecompanion.utils

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

fun decryptAesGcm(cipherBase64: String, pin: String): String {
    return try {
        // Layout: 16-byte salt, 12-byte IV, then ciphertext with GCM tag
        val combined = android.util.Base64.decode(cipherBase64, android.util.Base64.DEFAULT)
        val salt = combined.sliceArray(0 until 16)
        val iv = combined.sliceArray(16 until 28)
        val ciphertext = combined.sliceArray(28 until combined.size)
        // The iteration count and 256-bit key length must match encryptPassword exactly, or the
        // derived key differs and the GCM tag check throws.
        val keySpec = PBEKeySpec(pin.toCharArray(), salt, 100000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(keySpec).encoded
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
        String(cipher.doFinal(ciphertext))
    } catch (e: Exception) {
        "Decryption failed"
    }
}
