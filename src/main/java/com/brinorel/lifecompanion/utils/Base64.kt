/*
 * Wraps ktor's Base64 helpers so text goes to Base64 through its UTF-8 bytes, and back again.
 */
package com.brinorel.lifecompanion.utils

import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64

object Base64 {
    fun encode(text: String): String = text.encodeToByteArray().encodeBase64()
    fun decode(base64: String): String = base64.decodeBase64String()
}
