package com.calrivik.clock.util

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrivik.clock.R
import com.calrivik.clock.data.Alarm
import com.calrivik.clock.data.ClockDatabase
import com.calrivik.library.util.buildDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

/** Marks what drives the stopwatch; it declares no members. */
interface StopwatchActions

/** A running timer: it rings at end. */
data class Timer(val id: Int, val label: String, val end: Instant)

/** The saved alarms, the stopwatch, kept across restarts of the app in ClockPrefs, and the running timers. */
class ClockViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("ClockPrefs", Context.MODE_PRIVATE)
    private val alarmDao by lazy { buildDatabase<ClockDatabase>(app).alarmDao() }

    val alarms by lazy { alarmDao.getAlarms() }

    /** Saves the alarm, then sets its alarm clock when it is on and cancels it when it is off. */
    fun saveAlarm(alarm: Alarm) {
        viewModelScope.launch {
            val id = alarmDao.upsertAlarm(alarm)
            val saved = if (alarm.id == 0L) alarm.copy(id = id) else alarm
            if (saved.enabled) AlarmScheduler.schedule(getApplication(), saved) else AlarmScheduler.cancel(getApplication(), saved)
        }
    }

    val _stopwatchRunning = MutableStateFlow(prefs.getBoolean("stopwatch_running", false))
    val _stopwatchTotal = MutableStateFlow(prefs.getLong("stopwatch_total", 0).milliseconds)
    val _stopwatchStart = MutableStateFlow(Instant.fromEpochMilliseconds(prefs.getLong("stopwatch_start", 0)))
    val _lapTimes = MutableStateFlow(
        prefs.getString("stopwatch_laps", "")!!.split(',').filter { it.isNotEmpty() }.map { it.toLong().milliseconds }
    )

    /** The total plus, while running, the time since the last start, refreshed every 10 ms. */
    val stopwatchCountingTime: StateFlow<Duration> =
        combine(_stopwatchRunning, _stopwatchTotal, _stopwatchStart, ::Triple).transformLatest { (running, total, start) ->
            emit(if (running) total + (Clock.System.now() - start) else total)
            while (running) {
                delay(10)
                emit(total + (Clock.System.now() - start))
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, _stopwatchTotal.value)

    fun persistStopwatchState() {
        prefs.edit()
            .putBoolean("stopwatch_running", _stopwatchRunning.value)
            .putLong("stopwatch_total", _stopwatchTotal.value.inWholeMilliseconds)
            .putLong("stopwatch_start", _stopwatchStart.value.toEpochMilliseconds())
            .putString("stopwatch_laps", _lapTimes.value.joinToString(",") { it.inWholeMilliseconds.toString() })
            .apply()
    }

    /** The time now, ticking while a page shows it. */
    val now = flow {
        while (true) {
            emit(Clock.System.now())
            delay(100)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), Clock.System.now())

    val timers = MutableStateFlow(emptyList<Timer>())
    private var nextTimerId = 1

    /** Starts a timer; at its end it is removed and a notification with its label is posted. */
    fun addTimer(length: Duration, label: String) {
        val timer = Timer(nextTimerId++, label, Clock.System.now() + length)
        timers.update { it + timer }
        viewModelScope.launch {
            delay(length)
            timers.update { it - timer }
            val app = getApplication<Application>()
            createNotificationChannels(app)
            val notification = NotificationCompat.Builder(app, "TIMER_CHANNEL_ID")
                .setSmallIcon(R.drawable.baseline_timer_24)
                .setContentTitle(app.getString(R.string.label_timer))
                .setContentText(label)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .build()
            app.getSystemService(NotificationManager::class.java).notify("timer", timer.id, notification)
        }
    }
}
