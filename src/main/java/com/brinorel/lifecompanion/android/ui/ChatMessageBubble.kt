/*
 * Draws one chat message as a padded column: an optional image, then the message text, then a
 * right-aligned HH:mm send time in the device's time zone. Text and time colors follow the same
 * three-way rule: the current user's messages, then bot messages, then everyone else.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.data.models.ChatMessage
import kotlin.Unit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalTime::class)
internal class ChatMessageBubble(
  val msg: ChatMessage,
  val isMe: Boolean,
  val isBotSender: Boolean,
) : Function2<Composer?, Int, Unit> {
  private val content: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
      // An image is shown when imageUrl holds real text other than the literal "null", or when a
      // local path is set. A local path alone is enough even if imageUrl is "null".
      val hasImage = (!msg.imageUrl.isNullOrBlank() && msg.imageUrl != "null") || !msg.localPath.isNullOrBlank()
      if (hasImage) {
        SocialAsyncImage(
          msg.imageUrl,
          msg.localPath,
          contentDescription = stringResource(R.string.tab_chat),
          modifier = Modifier.clip(RoundedCornerShape(8.dp)).padding(bottom = 4.dp),
        )
      }
      // Blank text, such as an image-only message, draws no Text at all.
      if (msg.message.isNotBlank()) {
        // isMe is checked before isBotSender, so it wins when both are true.
        val textColor = when {
          isMe -> MaterialTheme.colorScheme.onPrimary
          isBotSender -> MaterialTheme.colorScheme.onPrimaryContainer
          else -> MaterialTheme.colorScheme.onSecondaryContainer
        }
        Text(
          text = msg.message,
          color = textColor,
          fontSize = 15.sp,
        )
      }
      // Timestamps without an offset are treated as UTC.
      val time = try {
        // Only the part after 'T' is searched for + or -, so the date's hyphens don't count as an
        // offset. A value shaped like yyyy-MM-ddTHH:mm:ss gets Z appended, while one ending in
        // +02:00 or Z is kept. With no 'T', substringAfter returns the whole string, so the
        // hyphens count as an offset and nothing is appended.
        val createdAt = if (!msg.createdAt.substringAfter('T').contains(Regex("[+-]")) && !msg.createdAt.endsWith("Z")) {
          msg.createdAt + "Z"
        } else {
          msg.createdAt
        }
        // A parse failure falls into the catch, which yields an empty string and hides the time
        // row.
        val local = Instant.parse(createdAt).toLocalDateTime(TimeZone.currentSystemDefault())
        // Zero-pads to 24-hour time, so hour 9 and minute 5 become 09:05.
        local.hour.toString().padStart(2, '0') + ":" + local.minute.toString().padStart(2, '0')
      } catch (e: Exception) {
        ""
      }
      if (time.isNotEmpty()) {
        // Same color rule as textColor, drawn at 60% alpha below.
        val timeColor = when {
          isMe -> MaterialTheme.colorScheme.onPrimary
          isBotSender -> MaterialTheme.colorScheme.onPrimaryContainer
          else -> MaterialTheme.colorScheme.onSecondaryContainer
        }
        Text(
          text = time,
          modifier = Modifier.align(Alignment.End),
          color = timeColor.copy(alpha = 0.6f),
          fontSize = 10.sp,
        )
      }
    }
  }

  // A composable lambda is compiled to a (Composer, Int) function, so it can be invoked directly.
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(composer: Composer?, changed: Int) {
    (content as (Composer, Int) -> Unit)(composer!!, changed)
  }
}
