/*
 * Draws a list of numbers as a thin polyline on a Canvas, stretched across the full width and
 * height.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A small line of [data] in order, scaled to the lowest and highest value; fewer than two points draw nothing. */
@Composable
fun Sparkline(data: List<Double>, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    if (data.size < 2) return
    val min = data.min()
    // Flat data would divide by zero, so the range becomes 1.0 and every point sits on the bottom
    // edge.
    val range = if (data.max() - min > 0) data.max() - min else 1.0
    Canvas(modifier) {
        val path = Path()
        data.forEachIndexed { index, value ->
            val x = index * size.width / (data.size - 1)
            // The y value is flipped, so the lowest value touches the bottom and the highest the
            // top.
            val y = size.height - ((value - min) / range).toFloat() * size.height
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 1.5.dp.toPx()))
    }
}
