/*
 * Hashes PINs and encrypts passwords under a PIN. encryptPassword always writes the "AES:" form,
 * while decryptPassword reads three stored forms: "AES:" values go to decryptAesGcm, and the two
 * XOR forms, unsalted and "salt:base64", rebuild their keystreams from simpleHash, which hashPin
 * also nests twice.
 */
package com.brinorel.lifecompanion.utils

import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PasswordCryptoUtils {

    fun hashPin(pin: String): String {
        return simpleHash("fms-pin-v2:" + pin + ":" + simpleHash(pin + "salt"))
    }

    /**
     * Mixes each UTF-16 code unit into two 32-bit states with wrapping multiplies, then
     * cross-mixes the states so that each final state depends on both.
     */
    fun simpleHash(str: String): String {
        var h1 = 0xdeadbeef.toInt()
        var h2 = 0x41c6ce57.toInt()
        for (ch in str) {
            h1 = imul(h1 xor ch.code, -0x61c8864f)
            h2 = imul(h2 xor ch.code, 0x5f356495)
        }
        h1 = imul(h1 xor (h1 ushr 16), -0x7a143595)
        h1 = h1 xor imul(h2 xor (h2 ushr 13), -0x3d4d51cb)
        h2 = imul(h2 xor (h2 ushr 16), -0x7a143595)
        h2 = h2 xor imul(h1 xor (h1 ushr 13), -0x3d4d51cb)
        
        // 53-bit value: low 21 bits of h2 above the unsigned 32 bits of h1
        val result = (h2.toLong() and 0x1fffffL) * 4294967296L + (h1.toLong() and 0xffffffffL)
        // The value is below 2^53, so toULong only changes the type; base 36 gives at most 11
        // digits with no leading zeros, so the length varies.
        return result.toULong().toString(36)
    }

    /**
     * Multiplies in Long and keeps the low 32 bits; for example, imul(0x10000, 0x10000) gives 0.
     */
    private fun imul(a: Int, b: Int): Int = (a.toLong() * b.toLong()).toInt()

    /**
     * Makes one key byte per position: it hashes seed, index and a second hash of seed followed by
     * i*7, then parses the first six base-36 digits and masks the value to 0..255.
     */
    private fun deriveXorKey(pin: String, salt: String, length: Int): List<Int> {
        val seed = simpleHash(pin + ":" + salt + ":key-derive")
        val key = mutableListOf<Int>()
        for (i in 0 until length) {
            val block = simpleHash(seed + ":" + i + ":" + simpleHash(seed + (i * 7)))
            key.add(block.substring(0, 6).toInt(36) and 0xff)
        }
        return key
    }

    fun encryptPassword(plaintext: String, pin: String): String {
        // Layout: 16-byte salt, 12-byte IV, then ciphertext with GCM tag
        val random = SecureRandom()
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        
        val keySpec = PBEKeySpec(pin.toCharArray(), salt, 100000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(keySpec).encoded
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        val encrypted = cipher.doFinal(plaintext.encodeToByteArray())
        
        // Salt(16), IV(12) and ciphertext plus a 16-byte tag, so a 5-byte password becomes 49
        // bytes before Base64.
        return "AES:${(salt + iv + encrypted).encodeBase64()}"
    }

    fun decryptPassword(cipher: String, pin: String): String {
        if (cipher.isEmpty()) return ""
        return try {
            if (cipher.startsWith("AES:")) return decryptAesGcm(cipher.substring(4), pin)
            // Without the prefix, the first colon splits salt from Base64, and no colon means the
            // unsalted form.
            val colonIdx = cipher.indexOf(':')
            if (colonIdx == -1) {
                // Unsalted format: key derived from the PIN alone
                val bytes = cipher.decodeBase64Bytes()
                val seed = simpleHash(pin + ":key-derive")
                val key = mutableListOf<Int>()
                for (i in bytes.indices) {
                    val block = simpleHash(seed + ":" + i)
                    key.add(block.substring(0, 4).toInt(36) and 0xff)
                }
                bytes.mapIndexed { i, byte -> (byte.toInt() xor key[i]).toByte() }.toByteArray().decodeToString()
            } else {
                val salt = cipher.substring(0, colonIdx)
                val cipherB64 = cipher.substring(colonIdx + 1)
                val bytes = cipherB64.decodeBase64Bytes()
                val key = deriveXorKey(pin, salt, bytes.size)
                bytes.mapIndexed { i, byte -> (byte.toInt() xor key[i]).toByte() }.toByteArray().decodeToString()
            }
        } catch (e: Exception) {
            "Decryption failed"
        }
    }
}
