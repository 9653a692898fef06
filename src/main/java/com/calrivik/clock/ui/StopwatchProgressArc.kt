/*
 * Draws an arc of progress degrees from 12 o'clock, clockwise, as a 6 dp round-capped stroke; the
 * circle's diameter is the shorter side less the stroke width, centred, so the stroke's sides stay
 * inside the bounds.
 */
package com.calrivik.clock.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Draws the stopwatch's arc of progress degrees, clockwise from the top. */
class StopwatchProgressArc(private val color: Color, private val progress: Float) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        val width = 6.dp.toPx()
        val diameter = size.minDimension - width
        drawArc(
            color, -90f, progress, false,
            Offset((size.width - diameter) / 2, (size.height - diameter) / 2), Size(diameter, diameter),
            style = Stroke(width, cap = StrokeCap.Round),
        )
    }
}
