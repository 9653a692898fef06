/*
 * Draws a 6 dp stroked circle centred in the area, its radius half the shorter side minus half the
 * stroke, so the outer edge touches that side.
 */
package com.calrivik.clock.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Draws the stopwatch's background ring in color. */
class StopwatchRing(private val color: Color) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        val width = 6.dp.toPx()
        drawCircle(color, size.minDimension / 2 - width / 2, style = Stroke(width))
    }
}
