/*
 * Start/stop handler. Starting records the current instant, and stopping adds the time since that
 * instant to the running total. Both paths then persist state and refresh the notification.
 */
package com.calrivik.clock.ui

import android.app.Application
import com.calrivik.clock.util.ClockViewModel
import kotlin.time.Clock

class ToggleStopwatchAction(private val model: ClockViewModel) : () -> Unit {
    override fun invoke() {
        val stopwatchStart = model._stopwatchStart
        val app = model.getApplication<Application>()
        if (model._stopwatchRunning.value) {
            // For example, a 5-second run adds 5s to the total.
            model._stopwatchTotal.value += Clock.System.now() - stopwatchStart.value
            model._stopwatchRunning.value = false
        } else {
            stopwatchStart.value = Clock.System.now()
            model._stopwatchRunning.value = true
        }
        model.persistStopwatchState()
        updateNotification(app)
    }
}
