/*
 * Stopwatch page and its notification. The page collects running state, counting time and laps
 * from ClockViewModel and builds StopwatchButtons and StopwatchContent from them. Separately,
 * updateNotification reads the stopwatch state stored in ClockPrefs shared preferences and posts,
 * updates or cancels the stopwatch notification to match.
 */
package com.calrivik.clock.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import com.calrivik.clock.R
import com.calrivik.clock.Route
import com.calrivik.clock.mainPages
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.clock.util.createNotificationChannels
import com.calrivik.library.util.BottomBar
import com.calrivik.library.util.NavBackStack
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun StopwatchScreen(backStack: NavBackStack<Route>, vm: ClockViewModel) {
    val isRunning by vm._stopwatchRunning.collectAsState()
    // Kept as State, not unwrapped, since StopwatchContent also receives the State itself.
    val countingTime = vm.stopwatchCountingTime.collectAsState()
    val laps by vm._lapTimes.collectAsState()
    Scaffold(
        bottomBar = { BottomBar(backStack, mainPages()) },
        // The page's classes are called, not handed on: the compiler gives no bridge for a class of a composable type
        floatingActionButton = { StopwatchButtons(isRunning, vm, countingTime.value)() },
        content = { StopwatchContent(countingTime.value, laps, countingTime)(it) },
    )
}

/** Minutes, seconds and hundredths. */
fun Duration.format() = "%02d:%02d.%02d".format(inWholeMinutes, inWholeSeconds % 60, inWholeMilliseconds / 10 % 100)

@Composable
fun LapRow(index: Int, lapTime: Duration, splitTime: Duration, totalTime: Duration) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), Arrangement.SpaceBetween) {
        Text("#$index")
        // Duration.format: 75,340 ms is 1 whole minute, 75 % 60 = 15 s and 7534 % 100 = 34
        // hundredths, so 01:15.34; minutes are not wrapped into hours.
        Text(lapTime.format())
        Text(splitTime.format())
    }
}

/** Shows the stopwatch as saved by persistStopwatchState while it has time on it, and removes it after a reset. */
fun updateNotification(app: Application) {
    val prefs = app.getSharedPreferences("ClockPrefs", Context.MODE_PRIVATE)
    val manager = app.getSystemService(NotificationManager::class.java)
    val running = prefs.getBoolean("stopwatch_running", false)
    val total = prefs.getLong("stopwatch_total", 0)
    // Stopped at zero means reset: cancel under the same tag and id that notify uses below.
    if (!running && total == 0L) return manager.cancel("stopwatch", 0)
    createNotificationChannels(app)
    val builder = NotificationCompat.Builder(app, "STOPWATCH_CHANNEL_ID")
        .setSmallIcon(R.drawable.baseline_access_time_24)
        .setContentTitle(app.getString(R.string.label_stopwatch))
        .setOngoing(running)
        .setSilent(true)
    if (running) {
        // The chronometer counts up from when: with start 10000 and total 4000, when is 6000, so
        // at 13000 it shows 7 s, the earlier total plus the time since start.
        builder.setUsesChronometer(true).setWhen(prefs.getLong("stopwatch_start", 0) - total)
    } else {
        // Paused: a fixed reading of total, with no timestamp.
        builder.setShowWhen(false).setContentText(total.milliseconds.format())
    }
    manager.notify("stopwatch", 0, builder.build())
}
