package com.brinorel.lifecompanion.android.ui

suspend fun saveFullScreenImage(context: android.content.Context, imageSource: Any) {
    // Throws ClassCastException when imageSource is not a String.
    saveImageToGallery(context, imageSource as String)
}
