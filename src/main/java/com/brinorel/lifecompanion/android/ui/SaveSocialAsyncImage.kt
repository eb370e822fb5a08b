/*
 * Passes the image source string straight through to saveImageToGallery.
 */
package com.brinorel.lifecompanion.android.ui

suspend fun saveSocialAsyncImage(context: android.content.Context, imageSource: String) {
    saveImageToGallery(context, imageSource)
}
