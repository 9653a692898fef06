package com.calrivik.clock.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlin.time.Duration

/**
 * The lap list, newest first. laps holds the cumulative readings taken at each lap; a row shows the
 * lap's own time and its reading, and gets the counting time held in state as the total.
 */
class LapList(private val laps: List<Duration>, private val state: State<Duration>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LazyColumn {
            // Position 0 is the newest lap. With 3 laps it shows lap 3, read from laps[2].
            items(laps.size) { position ->
                val index = laps.size - position
                val reading = laps[index - 1]
                // The first lap has no earlier reading, so its lap time equals its reading.
                // Readings of 10 s then 25 s give a second lap of 15 s.
                val lapTime = reading - (laps.getOrNull(index - 2) ?: Duration.ZERO)
                LapListItem(index, lapTime, reading, state.value)()
            }
        }
    }
}
