/*
 * Composable wrapper that draws one lap row by passing its index and its lap, split and total
 * durations straight to LapRow.
 */
package com.calrivik.clock.ui

import androidx.compose.runtime.Composable
import kotlin.time.Duration

class LapListItem(private val index: Int, private val lapTime: Duration, private val splitTime: Duration, private val totalTime: Duration) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LapRow(index, lapTime, splitTime, totalTime)
    }
}
