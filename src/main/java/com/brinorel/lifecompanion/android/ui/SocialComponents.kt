/*
 * Compose building blocks for the social screens: an image picker that shrinks and re-encodes
 * picked photos, an image view that loads from bytes, local files, cached copies or storage URLs,
 * circular avatars, a participants dropdown, and helpers that write images to app storage or the
 * gallery. Picked photos go from the picker launcher through compressImageFromUri as JPEG bytes to
 * the caller's callback. SocialAsyncImage chooses one source, renders it with Coil, and hands
 * successful network loads to saveAsyncImageBitmap and LocalImageManager. A second load of the
 * same image can then come from the local file. Tapping an image opens FullScreenImageDialog.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.utils.LocalImageManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A centralized image picker logic for the social feature.
 */
@Composable
fun rememberImagePicker(
    onImagePicked: (ByteArray) -> Unit
): androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?> {
    // The context is captured here because compressImageFromUri and the error toast need a context
    // inside the result callback, which runs outside composition.
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    
    // The launcher must be started with a PickVisualMediaRequest. The result callback gets a null
    // Uri when the user closes the picker without choosing, and in that case nothing happens.
    return androidx.activity.compose.rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let {
            // Decoding and compressing run on the IO dispatcher, so onImagePicked is called off
            // the main thread. Callers that touch UI state must allow for that.
            scope.launch(Dispatchers.IO) {
                // A null result means the image could not be opened or decoded, because
                // compressImageFromUri turns every exception into null.
                val compressedBytes = compressImageFromUri(context, it)
                if (compressedBytes != null) {
                    onImagePicked(compressedBytes)
                } else withContext(Dispatchers.Main) {
                    // The picked image could not be opened or decoded
                    android.widget.Toast.makeText(context, "Could not open the image", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * Decodes the image in two passes. The first pass reads only its dimensions. The second pass
 * decodes it at a power-of-two reduction and re-encodes it as JPEG bytes. Any failure returns
 * null.
 */
internal fun compressImageFromUri(context: android.content.Context, uri: android.net.Uri): ByteArray? {
    return try {
        val inputStream = context.contentResolver.openInputStream(uri)
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixel memory. The
        // returned bitmap is null and is ignored.
        val originalOptions = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeStream(inputStream, null, originalOptions)
        inputStream?.close()

        val targetSize = 1200 // Max dimension for social posts
        var scale = 1
        // Example: a 4000x3000 photo gives halves of 1500 and 2000. At scale 1 both halves are at
        // least 1200, so scale becomes 2. At scale 2 the height gives 750, so the loop stops and
        // the decode yields about 2000x1500. Because both halves must pass, a 5000x1300 image
        // keeps scale 1.
        if (originalOptions.outHeight > targetSize || originalOptions.outWidth > targetSize) {
            val halfHeight = originalOptions.outHeight / 2
            val halfWidth = originalOptions.outWidth / 2
            while (halfHeight / scale >= targetSize && halfWidth / scale >= targetSize) {
                scale *= 2
            }
        }

        val decodeOptions = android.graphics.BitmapFactory.Options().apply { inSampleSize = scale }
        // The first stream was consumed by the bounds pass, so the content is opened a second time
        // for the real decode.
        val finalInputStream = context.contentResolver.openInputStream(uri)
        val bitmap = android.graphics.BitmapFactory.decodeStream(finalInputStream, null, decodeOptions)
        finalInputStream?.close()

        if (bitmap != null) {
            val outputStream = java.io.ByteArrayOutputStream()
            // Quality 80 JPEG. Any alpha channel in the source is lost in this format.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream)
            val bytes = outputStream.toByteArray()
            // Recycling frees the pixel memory once the bytes have been copied out. The bitmap
            // must not be used after this.
            bitmap.recycle()
            bytes
        } else null
    } catch (e: Exception) {
        null
    }
}

/**
 * A centralized asynchronous image component for social posts.
 */
@Composable
fun SocialAsyncImage(
    imageUrl: String?,
    localPath: String? = null,
    imageBytes: ByteArray? = null,
    bucket: String = "chat-images",
    userId: String? = null,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    maxWidth: Dp = 280.dp,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(12.dp),
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    
    var showFullScreen by remember { mutableStateOf(false) }

    // Pick the source: raw bytes, local file, cached copy, or the expanded storage URL
    val imageSource = remember(imageBytes, localPath, imageUrl, bucket, userId) {
        when {
            imageBytes != null -> imageBytes
            // A localPath whose file no longer exists is ignored, and the lookup falls through to
            // the URL.
            !localPath.isNullOrBlank() && java.io.File(localPath).exists() -> java.io.File(localPath)
            else -> {
                // Prefer a locally cached copy, otherwise expand to the full storage URL
                val shrunk = ServerConfig.shrinkStorageUrl(imageUrl)
                // The shrunk URL is the cache key. The same key is used below when a network load
                // is stored, so both lookups must shrink the URL the same way.
                val cached = if (!shrunk.isNullOrBlank()) LocalImageManager.getImagePath(shrunk) else null
                if (cached != null) {
                    java.io.File(cached)
                } else {
                    ServerConfig.expandStorageUrl(imageUrl, bucket, userId)
                }
            }
        }
    }

    // When no source resolves, for example a null imageUrl that does not expand, nothing is drawn
    // at all, not even a placeholder.
    if (imageSource != null) {
        val request = ImageRequest.Builder(context)
            .data(imageSource)
            .crossfade(true)
            .allowHardware(false)
            .build()

        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = modifier
                .widthIn(max = maxWidth)
                .wrapContentHeight()
                .clip(shape)
                .combinedClickable(
                    onClick = { showFullScreen = true },
                    onLongClick = {
                        if (imageSource is String && imageSource.startsWith("http")) {
                            scope.launch {
                                saveSocialAsyncImage(context, imageSource)
                            }
                        }
                    }
                ),
            onSuccess = { state ->
                if (imageSource is String && imageSource.startsWith("http")) {
                    val shrunk = ServerConfig.shrinkStorageUrl(imageUrl)
                    if (shrunk != null) {
                        scope.launch {
                            val size = try { (state.painter?.intrinsicSize?.height ?: 0f).toInt().toLong() } catch(e: Exception) { 0L }
                            // saveAsyncImageBitmap runs before updateImageTracking inside the same
                            // coroutine, so the tracking update comes after the save call returns.
                            saveAsyncImageBitmap(state, shrunk)
                            LocalImageManager.updateImageTracking(shrunk, size)
                        }
                    }
                }
            },
            contentScale = contentScale
        )
        
        // The dialog opens only for images laid out narrower than 1000dp. Wider instances set the
        // flag on tap but show nothing.
        if (showFullScreen && maxWidth < 1000.dp) {
            FullScreenImageDialog(imageSource) { showFullScreen = false }
        }
    }
}

/**
 * A reusable circular avatar component for social features.
 */
@Composable
fun SocialAvatar(
    imageUrl: String?,
    name: String,
    userId: String? = null,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    isBot: Boolean = false
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (isBot) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // The bot icon takes priority over any imageUrl that is passed in.
        if (isBot) {
            Icon(
                imageVector = Icons.Default.SmartToy,
                contentDescription = null,
                modifier = Modifier.size(size * 0.6f),
                tint = MaterialTheme.colorScheme.primary
            )
        } else if (!imageUrl.isNullOrBlank() && imageUrl != "null") {
            // Expand the stored avatar reference; data URIs are decoded to raw bytes
            val model = remember(imageUrl, userId) {
                // Avatar references are expanded against the "avatars" bucket, scoped by userId
                // when one is given.
                var expanded = ServerConfig.expandStorageUrl(imageUrl, "avatars", userId)
                
                // DEBUG: Log the actual state of the variable
                println("DEBUG_AVATAR: imageUrl length=${imageUrl.length}, expanded type=${if (expanded?.startsWith("data:") == true) "BASE64" else "URL"}")
                
                // For a data URI, everything after "base64," is taken, whitespace is removed, and
                // the result is decoded into bytes that Coil can render. If decoding throws, the
                // original string is used as the model.
                if (expanded != null && expanded.startsWith("data:")) {
                    try {
                        val base64Part = expanded.substringAfter("base64,").replace(Regex("\\s+"), "").trim()
                        android.util.Base64.decode(base64Part, android.util.Base64.DEFAULT)
                    } catch (e: Exception) {
                        println("DEBUG_AVATAR: Decode failed: ${e.message}")
                        expanded
                    }
                } else {
                    expanded
                }
            }

            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(model)
                    .crossfade(true)
                    .allowHardware(false)
                    .listener(
                        onSuccess = { _, _ -> println("DEBUG_AVATAR: Coil Success") },
                        onError = { _, result -> println("DEBUG_AVATAR: Coil Error: ${result.throwable.message}") }
                    )
                    .build(),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // The fallback shows the uppercase first character of the name, which is empty when
            // the name is empty. The font is 40% of the avatar size, so a 40dp avatar uses 16sp.
            Text(
                text = name.take(1).uppercase(),
                style = MaterialTheme.typography.titleMedium.copy(fontSize = (size.value * 0.4f).sp),
                fontWeight = FontWeight.Bold,
                color = if (isBot) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Shows the image in a black, edge-to-edge dialog. usePlatformDefaultWidth = false lets the dialog
 * use the full screen width instead of the platform's dialog width. Dismissing it through the
 * system or the close button calls onDismiss.
 */
@Composable
fun FullScreenImageDialog(
    imageSource: Any,
    onDismiss: () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Scaffold(
            containerColor = Color.Black,
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                    
                    // The download button appears only for http sources. Local files and byte
                    // arrays are shown but cannot be saved from here.
                    if (imageSource is String && imageSource.startsWith("http")) {
                        IconButton(onClick = {
                            scope.launch {
                                saveFullScreenImage(context, imageSource)
                            }
                        }) {
                            Icon(Icons.Default.Download, contentDescription = null)
                        }
                    }
                }
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                // The raw source goes straight to Coil without the software-bitmap setting used in
                // the inline view.
                AsyncImage(
                    model = imageSource,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * Participants menu with a member count; owners can remove members who have not commented and add new ones.
 */
@Composable
fun ParticipantsMenu(
    participants: List<Profile>,
    commenters: Set<String>,
    isOwner: Boolean,
    onIconClick: () -> Unit,
    onRemove: (String) -> Unit,
    onAddClick: () -> Unit,
    displayCount: Int? = null
) {
    // Menu visibility is local to this composable. Each action below closes the menu by resetting
    // it.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.clickable { 
                // onIconClick fires before the menu opens. Until participants arrives non-empty,
                // the menu shows only the loading entry.
                onIconClick()
                expanded = true 
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.People,
                contentDescription = stringResource(R.string.discussion_members),
                modifier = Modifier.size(24.dp),
                tint = LocalContentColor.current.copy(alpha = 0.6f)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "${displayCount ?: if (participants.isEmpty()) 1 else participants.size}",
                style = MaterialTheme.typography.bodySmall
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            if (participants.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.discussion_loading_members)) },
                    onClick = { }
                )
            }
            participants.forEach { participant ->
                val hasCommented = commenters.contains(participant.id)
                DropdownMenuItem(
                    text = { 
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SocialAvatar(
                                imageUrl = participant.avatarUrl,
                                name = participant.displayName,
                                userId = participant.id,
                                size = 24.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(participant.displayName, modifier = Modifier.weight(1f))
                            // The remove button appears only when all three hold: the viewer owns
                            // the discussion, the member has not commented, and the member is not
                            // the signed-in user.
                            if (isOwner && !hasCommented && participant.id != SupabaseConfig.currentUserId) {
                                IconButton(
                                    onClick = { 
                                        onRemove(participant.id)
                                        expanded = false
                                    },
                                    modifier = Modifier.size(24.dp)
                                ) {
                                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.discussion_remove_member))
                                }
                            }
                        }
                    },
                    onClick = { }
                )
            }
            
            // Only owners see the divider and the add entry. The menu closes before onAddClick
            // runs.
            if (isOwner) {
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.discussion_add_member)) },
                    onClick = {
                        expanded = false
                        onAddClick()
                    }
                )
            }
        }
    }
}

/**
 * Writes the bytes unchanged into filesDir/social_media under a millisecond-timestamp name. It
 * returns the absolute path, which suits the localPath parameter of SocialAsyncImage, or null if
 * anything throws.
 */
fun saveImageToPersistentStorage(context: android.content.Context, bytes: ByteArray): String? {
    return try {
        val directory = java.io.File(context.filesDir, "social_media")
        if (!directory.exists()) directory.mkdirs()
        val file = java.io.File(directory, "social_img_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { it.write(bytes) }
        file.absolutePath
    } catch (e: Exception) {
        null
    }
}

/**
 * Downloads the URL with a fresh Coil loader on the IO dispatcher and writes it to MediaStore as a
 * JPEG. It returns silently when the result is not a BitmapDrawable or the insert gives no Uri. A
 * failed load that does not throw shows no message.
 */
suspend fun saveImageToGallery(context: android.content.Context, url: String) {
    withContext(Dispatchers.IO) {
        try {
            val loader = coil.ImageLoader(context)
            val request = ImageRequest.Builder(context).data(url).build()
            val result = loader.execute(request)
            if (result is SuccessResult) {
                val bitmap = (result.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap ?: return@withContext
                val filename = "LC_IMG_${System.currentTimeMillis()}.jpg"
                val contentValues = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH exists only from Android Q onward. On older versions the image
                    // lands wherever MediaStore places it by default.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/LifeCompanion")
                    }
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: return@withContext
                // The decoded bitmap is re-encoded at quality 95, not copied byte for byte from
                // the download.
                resolver.openOutputStream(uri)?.use { outputStream ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, outputStream)
                }
                // Toasts need the main thread, so both the success and error messages switch back
                // to Main.
                withContext(Dispatchers.Main) {
                    showSavedToast(context)
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                showSaveError(context, e)
            }
        }
    }
}

/**
 * Encodes the whole bitmap as quality 90 JPEG with no scaling, unlike compressImageFromUri, which
 * downsamples first.
 */
internal fun bitmapToByteArray(bitmap: android.graphics.Bitmap): ByteArray {
    val stream = java.io.ByteArrayOutputStream()
    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream)
    return stream.toByteArray()
}
