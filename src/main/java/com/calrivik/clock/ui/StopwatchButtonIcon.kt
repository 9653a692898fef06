/*
 * Shows the pause icon while the stopwatch runs and the play icon while it is stopped, as the
 * content of the start/stop button.
 */
package com.calrivik.clock.ui

import androidx.compose.runtime.Composable
import com.calrivik.library.ui.IconPause
import com.calrivik.library.ui.IconPlay

class StopwatchButtonIcon(private val isRunning: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (isRunning) {
            IconPause()
        } else {
            IconPlay()
        }
    }
}
