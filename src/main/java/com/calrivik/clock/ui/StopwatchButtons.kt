/*
 * Builds the stopwatch's vertical stack of floating buttons from the running flag and the total
 * time. The lap and reset buttons appear only when they apply, and the start/stop button is always
 * last. Each click handler is an action object holding the view model.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.calrivik.clock.util.ClockViewModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class StopwatchButtons(private val isRunning: Boolean, private val model: ClockViewModel, private val totalTime: Duration) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if(isRunning) {
                // Keying remember on the model keeps the same AddLapAction across recompositions
                // until the view model changes.
                FloatingActionButton(
                    onClick = remember(model) { AddLapAction(model) }
                ) {
                    Icon(Icons.AutoMirrored.Filled.List, "Lap")
                }
            }
            // Reset appears once any time has accumulated, whether the stopwatch is running or
            // paused. At exactly zero it is hidden.
            if(totalTime > 0.seconds) {
                FloatingActionButton(
                    onClick = remember(model) { ResetStopwatchAction(model) }
                ) {
                    Icon(Icons.Default.Replay, "Reset")
                }
            }
            // The icon is chosen from isRunning on each composition, so it flips after every
            // toggle.
            FloatingActionButton(
                onClick = remember(model) { ToggleStopwatchAction(model) },
                content = { StopwatchButtonIcon(isRunning)() }
            )
        }
    }
}
