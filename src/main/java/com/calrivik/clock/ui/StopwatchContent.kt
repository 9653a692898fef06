/*
 * Lays out the stopwatch screen as a 320dp dial above a rounded panel that holds the lap list. The
 * dial stacks three layers: a background ring, an arc for progress through the current minute, and
 * the elapsed time as text. Elapsed time and laps arrive as constructor values, so the screen
 * changes only when a new instance is composed with fresh values. The lap list also receives the
 * duration state.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrivik.clock.R
import kotlin.time.Duration

class StopwatchContent(private val elapsed: Duration, private val laps: List<Duration>, private val state: State<Duration>) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        Column(
            Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            // The colors are read from the theme here so that the remember keys below pick up
            // theme changes.
            val ringColor = MaterialTheme.colorScheme.surfaceVariant
            val arcColor = MaterialTheme.colorScheme.primary
            Box(
                Modifier
                    .padding(top = 40.dp, bottom = 40.dp)
                    .size(320.dp),
                Alignment.Center
            ) {
                Canvas(Modifier.fillMaxSize(), remember(ringColor) {
                    StopwatchRing(ringColor)
                })
                // The arc makes one full sweep per minute. Elapsed milliseconds modulo 60000 give
                // the position within the current minute, scaled to degrees. For example, 75000 ms
                // leaves 15000, a quarter of a minute, so 90 degrees. Because progress is a
                // remember key, the arc painter is rebuilt whenever it changes.
                val progress = ((elapsed.inWholeMilliseconds % 60000) / 60000f) * 360f
                Canvas(Modifier.fillMaxSize(), remember(
                    arcColor,
                    progress
                ) {
                    StopwatchProgressArc(arcColor, progress)
                })
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This overload gives whole minutes, not capped at 59, then seconds from 0 to
                    // 59 and the sub-second remainder in nanoseconds.
                    elapsed.toComponents { minutes, secondsComponent, nanoseconds ->
                        val hundredths = nanoseconds / 10000000
                        Text(
                            text = stringResource(
                                R.string.stopwatch_time_format,
                                minutes,
                                secondsComponent
                            ),
                            style = MaterialTheme.typography.displayLarge.copy(fontSize = 84.sp, fontWeight = FontWeight.Normal),
                        )
                        // Hundredths are the nanoseconds divided by 10,000,000, ranging from 0 to
                        // 99. For example, 456,000,000 ns gives 45.
                        Text(
                            text = stringResource(
                                R.string.duration_ms_format,
                                0,
                                hundredths
                            ),
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.Light,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            ),
                        )
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceContainer,
                shape = RoundedCornerShape(12.dp),
                content = { LapList(laps, state)() }
            )
        }
    }
}
