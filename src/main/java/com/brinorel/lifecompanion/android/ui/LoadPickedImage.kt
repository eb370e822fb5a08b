package com.brinorel.lifecompanion.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPickedImage(context: android.content.Context, uri: android.net.Uri, onImagePicked: (ByteArray) -> Unit) {
    try {

        val compressedBytes = compressImageFromUri(context, uri)

        // A null or empty result means onImagePicked is never called.
        if (compressedBytes != null && compressedBytes.isNotEmpty()) {

            // The callback runs on the main thread, so it can touch UI state.
            withContext(Dispatchers.Main) {

                onImagePicked(compressedBytes)
            }
        }
    } catch (e: Exception) {
        // Cancellation goes on to the caller. Other failures are only printed, and the caller gets
        // no signal.
        if (e is kotlinx.coroutines.CancellationException) throw e
        println("DEBUG_SOCIAL: Image processing error: ${e.message}")
    }
}
