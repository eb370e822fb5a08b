package com.brinorel.lifecompanion.android.ui

import android.graphics.drawable.BitmapDrawable

import coil.compose.AsyncImagePainter

import com.brinorel.lifecompanion.utils.LocalImageManager

// Stores the loaded image locally under storageKey; non-bitmap drawables are skipped
suspend fun saveAsyncImageBitmap(state: AsyncImagePainter.State.Success, storageKey: String) {
    // A null bitmap falls through the let, so nothing is written and no error is raised.
    val bitmap = (state.result.drawable as? BitmapDrawable)?.bitmap
    bitmap?.let { bmp ->
        LocalImageManager.saveImage(bitmapToByteArray(bmp), storageKey)
    }
}
