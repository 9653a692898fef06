/*
 * Click handler that appends the current counting time as a new lap, saves the stopwatch state and
 * refreshes the notification.
 */
package com.calrivik.clock.ui

import android.app.Application
import com.calrivik.clock.util.ClockViewModel
import kotlinx.coroutines.flow.update

class AddLapAction(private val model: ClockViewModel) : () -> Unit {
    override fun invoke() {
        val app = model.getApplication<Application>()
        // Appending to the end keeps laps in the order they were taken.
        model._lapTimes.update { it + model.stopwatchCountingTime.value }
        model.persistStopwatchState()
        updateNotification(app)
    }
}
