/*
 * Puts the given composable content in a top-start Box and hands it to material3's Decoration with
 * a fixed color and text style. The result fits a (Modifier) -> Unit slot.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.calrivik.clock.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.internal.Decoration
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

// Decoration is internal to material3, hence the suppressed visibility checks.
class DecorationContent(private val color: Color, private val style: TextStyle, private val content: @Composable () -> Unit) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        // The caller's modifier is applied to the Box, not to the decorated content.
        Box(
            modifier,
            Alignment.TopStart
        ) {
            Decoration(
                color,
                style,
                content
            )
        }
    }
}
