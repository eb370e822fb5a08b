package com.brinorel.lifecompanion.android.ui

import java.io.Serializable

suspend fun saveSocialAsyncImage(context: android.content.Context, imageSource: Serializable) {
    // Throws ClassCastException when imageSource is not a String.
    saveImageToGallery(context, imageSource as String)
}
