/*
 * Shows a short, hard-coded toast confirming the gallery save.
 */
package com.brinorel.lifecompanion.android.ui

import android.widget.Toast

fun showSavedToast(context: android.content.Context) {
    Toast.makeText(context, "Saved to Gallery", Toast.LENGTH_SHORT).show()
}
