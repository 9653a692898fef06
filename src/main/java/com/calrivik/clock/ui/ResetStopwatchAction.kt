/*
 * Click handler that stops the stopwatch and clears its accumulated total and all laps, then
 * persists that state and refreshes the notification.
 */
package com.calrivik.clock.ui

import android.app.Application
import com.calrivik.clock.util.ClockViewModel
import kotlin.time.Duration

class ResetStopwatchAction(private val model: ClockViewModel) : () -> Unit {
    override fun invoke() {
        val app = model.getApplication<Application>()
        model._stopwatchRunning.value = false
        model._stopwatchTotal.value = Duration.ZERO
        model._lapTimes.value = emptyList()
        model.persistStopwatchState()
        updateNotification(app)
    }
}
