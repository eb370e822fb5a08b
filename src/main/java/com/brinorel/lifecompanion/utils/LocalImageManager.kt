package com.brinorel.lifecompanion.utils

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LocalImageManager {
    private var appContext: android.content.Context? = null
    const val FOLDER_NAME = "social_media"
    
    fun initialize(context: android.content.Context) {
        // Stores the application context, so this object does not hold on to a shorter-lived
        // context passed in.
        appContext = context.applicationContext
    }
    
    fun initialize() {}
    
    /**
     * Every file operation needs initialize(context) first; the no-argument initialize() leaves
     * this unset.
     */
    private fun getAppContext(): android.content.Context {
        return appContext ?: throw IllegalStateException("LocalImageManager not initialized. Call initialize(context) first.")
    }

    private suspend fun getMediaDir(): File = withContext(Dispatchers.IO) {
        val mediaDir = File(getAppContext().filesDir, FOLDER_NAME)
        if (!mediaDir.exists()) mediaDir.mkdirs()
        mediaDir
    }

    suspend fun saveImage(url: String, key: String): String? {
        return try {
            // Download the bytes, then store them under the given key; use closes the client on
            // failure too
            val bytes = HttpClient().use { client -> client.get(url).body<ByteArray>() }
            saveImage(bytes, key)
        } catch (e: Exception) {
            println("DEBUG_IMG: Failed to download from $url: ${e.message}")
            null
        }
    }

    /**
     * Save image bytes directly to local storage.
     */
    suspend fun saveImage(bytes: ByteArray, key: String): String? = withContext(Dispatchers.IO) {
        try {
            val mediaDir = getMediaDir()
            // The key is used directly as the file name, and an existing file with the same key is
            // overwritten.
            val file = File(mediaDir, key)
            file.writeBytes(bytes)
            println("DEBUG_IMG: Saved ${bytes.size} bytes to ${file.absolutePath}")
            file.absolutePath
        } catch (e: Exception) {
            println("DEBUG_IMG: Failed to save bytes to $key: ${e.message}")
            null
        }
    }

    /**
     * Only checks that the file exists, and never creates the folder.
     */
    fun getImagePath(key: String): String? {
        if (key.isBlank()) return null
        val mediaDir = File(getAppContext().filesDir, FOLDER_NAME)
        val f = File(mediaDir, key)
        return if (f.exists()) f.absolutePath else null
    }
    
    private val imageSizes = mutableMapOf<String, Long>()

    /**
     * Records the size last shown for a remote image, by its storage key.
     */
    fun updateImageTracking(key: String, size: Long) {
        imageSizes[key] = size
    }

    /**
     * Removes the whole folder; getMediaDir recreates it on the next save.
     */
    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) {
        try {
            val mediaDir = File(getAppContext().filesDir, FOLDER_NAME)
            if (mediaDir.exists()) {
                mediaDir.deleteRecursively()
                println("DEBUG_IMG: Cleared all local media files")
            }
        } catch (e: Exception) {
            println("DEBUG_IMG: Failed to clear media: ${e.message}")
        }
    }

    /**
     * Compresses an image byte array.
     * Resizes to max 1280px on the longest side, JPEG quality 80.
     */
    suspend fun compressImage(bytes: ByteArray): ByteArray = withContext(Dispatchers.Default) {
        compressImageInternal(bytes, maxSize = 1280, quality = 80)
    }

    /**
     * Compresses an avatar image.
     * Resizes to max 64px on the longest side, JPEG quality 75.
     */
    suspend fun compressAvatar(bytes: ByteArray): ByteArray = withContext(Dispatchers.Default) {
        compressImageInternal(bytes, maxSize = 64, quality = 75)
    }

    /**
     * Internal compression using Android's Bitmap APIs.
     * Scales the image so the longest edge is at most [maxSize] pixels,
     * then compresses to JPEG at [quality]%.
     */
    private fun compressImageInternal(bytes: ByteArray, maxSize: Int, quality: Int): ByteArray {
        return try {
            // Undecodable input comes back unchanged, so the result is not always JPEG.
            val original = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: return bytes // Return original if decode fails

            val width = original.width
            val height = original.height
            // Keeps the aspect ratio by capping the longer edge at maxSize; a square image takes
            // the height branch. Integer division truncates: 4000x3000 with maxSize 1280 becomes
            // 1280x(3000*1280/4000) = 1280x960.
            val (newWidth, newHeight) = if (width > height) {
                if (width > maxSize) {
                    maxSize to height * maxSize / width
                } else width to height // Already small enough
            } else {
                if (height > maxSize) {
                    width * maxSize / height to maxSize
                } else width to height // Already small enough
            }

            // When neither edge exceeds maxSize, the decoded bitmap is re-encoded as is, so only
            // the JPEG quality changes.
            val scaled = if (newWidth == width && newHeight == height) {
                original // No resize needed
            } else {
                android.graphics.Bitmap.createScaledBitmap(original, newWidth, newHeight, true)
            }

            val baos = ByteArrayOutputStream()
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, baos)
            val compressed = baos.toByteArray()

            println("DEBUG_IMG: Compressed from ${bytes.size} to ${compressed.size} bytes (maxSize=$maxSize, quality=$quality)")
            compressed
        } catch (e: Exception) {
            println("DEBUG_IMG: Compression failed: ${e.message}")
            bytes // Return original on failure
        }
    }
}
