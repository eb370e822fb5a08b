/*
 * Obscures text by XORing its UTF-8 bytes with the repeating characters of KEY and Base64-encoding
 * the result; decrypt applies the same XOR to the decoded bytes, so the two calls undo each other.
 */
package com.brinorel.lifecompanion.utils

import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64

object EncryptionUtils {

    private const val KEY = "BrinoRelLifeCompanionKey"

    fun encrypt(text: String): String {
        // Empty input comes back unchanged rather than encoded.
        if (text.isEmpty()) return text
        val inputBytes = text.encodeToByteArray()
        val outputBytes = ByteArray(inputBytes.size)
        for (i in inputBytes.indices) {
            // Byte i pairs with KEY[i % KEY.length], so the key repeats every KEY.length bytes;
            // decrypt must index the key the same way.
            outputBytes[i] = (inputBytes[i].toInt() xor KEY[i % KEY.length].code).toByte()
        }
        return outputBytes.encodeBase64()
    }

    fun decrypt(base64: String): String {
        if (base64.isEmpty()) return base64
        val inputBytes = base64.decodeBase64Bytes()
        val outputBytes = ByteArray(inputBytes.size)
        for (i in inputBytes.indices) {
            outputBytes[i] = (inputBytes[i].toInt() xor KEY[i % KEY.length].code).toByte()
        }
        return outputBytes.decodeToString()
    }
}
