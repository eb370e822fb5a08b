/*
 * Renders a single bold date label in the theme's muted onSurfaceVariant color and labelMedium
 * style. It is a content object that callers invoke directly with a Composer and change flags,
 * like the other content classes in this package.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Unit

/**
 * Callers must pass a non-null Composer, because invoke unwraps it with !! before running content.
 */
internal class ChatDateHeaderText(val headerDate: String) : Function2<Composer?, Int, Unit> {
  private val content: @Composable () -> Unit = {
    Text(
      text = headerDate,
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelMedium,
    )
  }

  // A composable lambda is compiled to a (Composer, Int) function, so it can be invoked directly.
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(composer: Composer?, changed: Int) {
    (content as (Composer, Int) -> Unit)(composer!!, changed)
  }
}
