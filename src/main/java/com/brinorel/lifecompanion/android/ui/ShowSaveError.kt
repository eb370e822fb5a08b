/*
 * Shows a short toast with the exception's localized message; a null message prints as "null".
 */
package com.brinorel.lifecompanion.android.ui

import android.widget.Toast

fun showSaveError(context: android.content.Context, e: Exception) {
    Toast.makeText(context, "Error saving: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
}
