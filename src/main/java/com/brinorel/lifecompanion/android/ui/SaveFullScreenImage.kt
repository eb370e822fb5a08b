/*
 * Forwards a full-screen image source and context unchanged to saveImageToGallery.
 */
package com.brinorel.lifecompanion.android.ui

suspend fun saveFullScreenImage(context: android.content.Context, imageSource: String) {
    saveImageToGallery(context, imageSource)
}
