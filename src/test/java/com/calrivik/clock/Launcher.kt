package com.calrivik.clock

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Launches a test's activities and closes them after it, so that none of them runs on into the next test. */
class Launcher : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    fun <A : Activity> launch(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { scenarios += it }

    override fun after() = scenarios.forEach { it.close() }
}

/**
 * Lets real time pass, and the app's clock with it, frame by frame: a page that ticks (a running
 * stopwatch or timer) never lets Compose idle, so its tests drive the clock by hand.
 */
fun ComposeTestRule.advance(millis: Long) {
    Thread.sleep(millis)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    mainClock.advanceTimeByFrame()
}
